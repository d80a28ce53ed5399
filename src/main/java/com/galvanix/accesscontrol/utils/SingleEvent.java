package com.galvanix.accesscontrol.utils;

/**
 * A LiveData value meant to be acted on once. getEvent() marks it handled; peek() reads it
 * without doing so.
 */
public class SingleEvent<T> {

    private final T mEvent;
    private boolean mHandled = false;

    public SingleEvent(T event) {
        mEvent = event;
    }

    public boolean isHandled() {
        return mHandled;
    }

    public T getEvent() {
        mHandled = true;
        return mEvent;
    }

    public T peek() {
        return mEvent;
    }

    @Override
    public String toString() {
        return "SingleEvent{" + mEvent + ", handled=" + mHandled + "}";
    }
}
