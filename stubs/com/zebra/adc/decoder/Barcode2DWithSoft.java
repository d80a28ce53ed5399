/*
 * Stand-in for the soft 2D barcode decoder of older (before Android 8) Chainway handhelds
 * (com.zebra.adc.decoder, shipped in the vendor's device SDK), which cannot be had here. A run or
 * a test holds barcodes in front of it (putBarcode); scan() decodes the next one and hands it to
 * the scan callback on the main thread; with nothing in view the scan times out without a result.
 */
package com.zebra.adc.decoder;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.concurrent.LinkedBlockingQueue;

public class Barcode2DWithSoft {

    public interface ScanCallback {
        void onScanComplete(int code, int length, byte[] data);
    }

    private static Barcode2DWithSoft instance;
    private static boolean fitted = true;
    private static final LinkedBlockingQueue<byte[]> inView = new LinkedBlockingQueue<>();

    private Context context;
    private boolean powerOn;
    private ScanCallback scanCallback;
    private final HashMap<Integer, Integer> parameters = new HashMap<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Runnable pending;

    // Device state, set by a run or a test.

    public static synchronized void setFitted(boolean isFitted) {
        fitted = isFitted;
    }

    public static void putBarcode(String barcode) {
        inView.add(barcode.getBytes(StandardCharsets.UTF_8));
    }

    // Vendor API

    public static synchronized Barcode2DWithSoft getInstance() {
        if (instance == null)
            instance = new Barcode2DWithSoft();
        return instance;
    }

    public synchronized boolean open(Context context) {
        this.context = context;
        powerOn = fitted && context != null;
        return powerOn;
    }

    public synchronized boolean isPowerOn() {
        return powerOn;
    }

    public synchronized void close() {
        stopScan();
        powerOn = false;
    }

    public void setParameter(int id, int value) {
        parameters.put(id, value);
    }

    public void setScanCallback(ScanCallback scanCallback) {
        this.scanCallback = scanCallback;
    }

    public synchronized void scan() {
        if (!powerOn)
            return;
        stopScan();
        final ScanCallback callback = scanCallback;
        final byte[] data = inView.poll();
        if (data == null)
            return;
        pending = () -> {
            pending = null;
            if (callback != null)
                callback.onScanComplete(1, data.length, data);
        };
        handler.post(pending);
    }

    public synchronized void stopScan() {
        if (pending != null) {
            handler.removeCallbacks(pending);
            pending = null;
        }
    }
}
