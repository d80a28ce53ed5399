/*
 * Stand-in for the Chainway handheld vendor SDK (com.rscja), which cannot be had here: the
 * checked exception its device classes throw.
 */
package com.rscja.deviceapi.exception;

public class RFIDVerificationException extends Exception {

    public RFIDVerificationException() {
        super();
    }

    public RFIDVerificationException(String message) {
        super(message);
    }
}
