/*
 * Checked exception for an expired session; the message also goes to a private field, empty for
 * the no-argument form.
 */
package com.galvanix.accesscontrol.api.auth.exceptions;

public class ExpiredSessionException extends Exception {
    private String mMessage;

    public ExpiredSessionException() {
        super();
        mMessage = "";
    }

    public ExpiredSessionException(String message) {
        super(message);
        mMessage = message;
    }
}
