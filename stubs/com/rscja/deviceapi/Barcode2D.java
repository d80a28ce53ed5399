/*
 * Stand-in for the Chainway handheld vendor SDK (com.rscja), which cannot be had here: the
 * hardware 2D barcode engine. A run or a test holds barcodes in front of it (putBarcode);
 * scanBarcode() decodes the next one as bytes, or gives null when none shows up within the
 * timeout.
 */
package com.rscja.deviceapi;

import com.rscja.deviceapi.exception.ConfigurationException;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class Barcode2D {

    private static Barcode2D instance;
    private static boolean fitted = true;
    private static final LinkedBlockingQueue<byte[]> inView = new LinkedBlockingQueue<>();

    private boolean open;
    private int timeOut = 1000;

    // Device state, set by a run or a test.

    public static synchronized void setFitted(boolean isFitted) {
        fitted = isFitted;
        if (!isFitted)
            instance = null;
    }

    public static void putBarcode(String barcode) {
        inView.add(barcode.getBytes(StandardCharsets.UTF_8));
    }

    // Vendor API

    public static synchronized Barcode2D getInstance() throws ConfigurationException {
        if (!fitted)
            throw new ConfigurationException("This device has no 2D barcode engine.");
        if (instance == null)
            instance = new Barcode2D();
        return instance;
    }

    public void setTimeOut(int timeOut) {
        this.timeOut = timeOut;
    }

    public boolean open() {
        open = fitted;
        return open;
    }

    public byte[] scanBarcode() {
        if (!open)
            return null;
        try {
            return inView.poll(timeOut, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            return null;
        }
    }

    public void close() {
        open = false;
    }
}
