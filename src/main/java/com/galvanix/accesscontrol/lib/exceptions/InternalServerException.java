/*
 * Checked exception that carries only a message.
 */
package com.galvanix.accesscontrol.lib.exceptions;

public class InternalServerException extends Exception {

    public InternalServerException(String message) {
        super(message);
    }
}
