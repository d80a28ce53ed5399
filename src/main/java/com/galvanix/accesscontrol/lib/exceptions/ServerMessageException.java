package com.galvanix.accesscontrol.lib.exceptions;

/**
 * A reply from the server that carries a ReturnCode other than success, with its message.
 */
public class ServerMessageException extends Exception {

    private final int mReturnCode;

    public ServerMessageException(int returnCode, String message) {
        super(message);
        mReturnCode = returnCode;
    }

    public int getReturnCode() {
        return mReturnCode;
    }
}
