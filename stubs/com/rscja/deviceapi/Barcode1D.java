/*
 * Stand-in for the Chainway handheld vendor SDK (com.rscja), which cannot be had here: the 1D
 * barcode engine. A run or a test holds barcodes in front of it (putBarcode); scan() decodes the
 * next one, or gives "" when none shows up within the decode time.
 */
package com.rscja.deviceapi;

import com.rscja.deviceapi.exception.ConfigurationException;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class Barcode1D {

    private static final long DECODE_TIME_MS = 1000;

    private static Barcode1D instance;
    private static boolean fitted = true;
    private static final LinkedBlockingQueue<String> inView = new LinkedBlockingQueue<>();

    private boolean open;

    // Device state, set by a run or a test.

    public static synchronized void setFitted(boolean isFitted) {
        fitted = isFitted;
        if (!isFitted)
            instance = null;
    }

    public static void putBarcode(String barcode) {
        inView.add(barcode);
    }

    // Vendor API

    public static synchronized Barcode1D getInstance() throws ConfigurationException {
        if (!fitted)
            throw new ConfigurationException("This device has no 1D barcode engine.");
        if (instance == null)
            instance = new Barcode1D();
        return instance;
    }

    public boolean open() {
        open = fitted;
        return open;
    }

    public String scan() {
        if (!open)
            return "";
        try {
            String barcode = inView.poll(DECODE_TIME_MS, TimeUnit.MILLISECONDS);
            return barcode == null ? "" : barcode;
        } catch (InterruptedException e) {
            return "";
        }
    }

    public void close() {
        open = false;
    }
}
