/*
 * Stand-in for the Chainway handheld vendor SDK (com.rscja), which cannot be had here: the
 * checked exception its device classes throw.
 */
package com.rscja.deviceapi.exception;

public class RFIDReadFailureException extends Exception {

    public RFIDReadFailureException() {
        super();
    }

    public RFIDReadFailureException(String message) {
        super(message);
    }
}
