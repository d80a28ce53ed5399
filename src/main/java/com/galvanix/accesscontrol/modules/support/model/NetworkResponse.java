/*
 * Holds either a result or an error. The private constructor and its two factories ensure that a
 * failure carries no result.
 */
package com.galvanix.accesscontrol.modules.support.model;

/**
 * The outcome of a request: its result when it succeeded, else the error.
 */
public class NetworkResponse<T> {
    private final T mResult;
    private final Throwable mError;

    private NetworkResponse(T result, Throwable error) {
        mResult = result;
        mError = error;
    }

    public static <T> NetworkResponse<T> success(T result) {
        return new NetworkResponse<>(result, null);
    }

    public static <T> NetworkResponse<T> failure(Throwable error) {
        return new NetworkResponse<>(null, error);
    }

    /**
     * Success means only that no error was given, so success(null) still counts as succeeding.
     */
    public boolean didSucceed() {
        return mError == null;
    }

    /**
     * Null after a failure.
     */
    public T getResult() {
        return mResult;
    }

    public Throwable getError() {
        return mError;
    }
}
