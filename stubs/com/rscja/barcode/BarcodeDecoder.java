/*
 * Stand-in for the Chainway handheld vendor SDK (com.rscja), which cannot be had here: the
 * software (camera-engine) barcode decoder of Android 8+ handhelds. A run or a test holds barcodes
 * in front of it (putBarcode); startScan() decodes the next one and hands it to the decode
 * callback on the main thread (null data when nothing is in view). It opens only when the device
 * has the decoder (setFitted).
 */
package com.rscja.barcode;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.rscja.deviceapi.entity.BarcodeEntity;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.concurrent.LinkedBlockingQueue;

public class BarcodeDecoder {

    public interface DecodeCallback {
        void onDecodeComplete(BarcodeEntity barcodeEntity);
    }

    private static boolean fitted = true;
    private static final LinkedBlockingQueue<byte[]> inView = new LinkedBlockingQueue<>();

    private Context context;
    private boolean open;
    private DecodeCallback decodeCallback;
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

    public synchronized boolean open(Context context) {
        this.context = context;
        open = fitted && context != null;
        return open;
    }

    public synchronized boolean isOpen() {
        return open;
    }

    public synchronized void close() {
        stopScan();
        open = false;
    }

    public void setParameter(int id, int value) {
        parameters.put(id, value);
    }

    public void setDecodeCallback(DecodeCallback decodeCallback) {
        this.decodeCallback = decodeCallback;
    }

    public synchronized void startScan() {
        if (!open)
            return;
        stopScan();
        final DecodeCallback callback = decodeCallback;
        final byte[] data = inView.poll();
        pending = () -> {
            pending = null;
            if (callback != null)
                callback.onDecodeComplete(new BarcodeEntity(data));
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
