/*
 * Stand-in for the Chainway handheld vendor SDK (com.rscja), which cannot be had here: the Morpho
 * fingerprint module. A run or a test puts a finger on the sensor (its template bytes); a capture
 * returns that template, a template verify compares it with the given template. Results reach the
 * callbacks from the module's own thread, as on the device.
 */
package com.rscja.deviceapi;

import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FingerprintWithMorpho {

    public interface TemplateVerifyCallBack {
        void messageInfo(String message, int code);

        void onComplete(boolean success, int index);
    }

    public interface PtCaptureCallBack {
        void messageInfo(String message, int code);

        void onComplete(boolean success, byte[] template, int code);
    }

    public interface EnrollCallBack {
        void messageInfo(String message, int code);

        void onComplete(boolean success, byte[] template, int code);
    }

    private static final long FINGER_WAIT_MS = 2000;
    private static final int ERROR_TIMEOUT = -19;

    private static FingerprintWithMorpho instance;
    private static String descriptor = "";
    private static byte[] finger;

    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private boolean open;
    private PtCaptureCallBack ptCaptureCallBack;
    private TemplateVerifyCallBack templateVerifyCallBack;

    // Device state, set by a run or a test.

    /**
     * The fitted sensor's descriptor; empty when the device has no Morpho sensor.
     */
    public static synchronized void setMorphoDescriptor(String morphoDescriptor) {
        descriptor = morphoDescriptor == null ? "" : morphoDescriptor;
    }

    public static synchronized void placeFinger(byte[] fingerData) {
        finger = fingerData;
        FingerprintWithMorpho.class.notifyAll();
    }

    // Vendor API

    public static synchronized FingerprintWithMorpho getInstance() {
        if (instance == null)
            instance = new FingerprintWithMorpho();
        return instance;
    }

    public String getMorphoDescriptor() {
        return descriptor;
    }

    public boolean init() {
        open = !descriptor.isEmpty();
        return open;
    }

    public void free() {
        open = false;
    }

    public void setPtCaptureCallBack(PtCaptureCallBack callBack) {
        this.ptCaptureCallBack = callBack;
    }

    public void setTemplateVerifyCallBack(TemplateVerifyCallBack callBack) {
        this.templateVerifyCallBack = callBack;
    }

    public void startPtCapturePKComp(boolean fingerDetect) {
        final PtCaptureCallBack callBack = ptCaptureCallBack;
        worker.execute(() -> {
            if (callBack == null)
                return;
            callBack.messageInfo("Place finger on the sensor", 0);
            byte[] data = open ? waitForFinger() : null;
            if (data == null)
                callBack.onComplete(false, null, ERROR_TIMEOUT);
            else
                callBack.onComplete(true, data.clone(), 0);
        });
    }

    public void startTemplateVerify(byte[] template, int index) {
        final TemplateVerifyCallBack callBack = templateVerifyCallBack;
        worker.execute(() -> {
            if (callBack == null)
                return;
            callBack.messageInfo("Place finger on the sensor", 0);
            byte[] data = open ? waitForFinger() : null;
            callBack.onComplete(data != null && Arrays.equals(data, template), index);
        });
    }

    private static byte[] waitForFinger() {
        synchronized (FingerprintWithMorpho.class) {
            long until = System.currentTimeMillis() + FINGER_WAIT_MS;
            while (finger == null && System.currentTimeMillis() < until) {
                try {
                    FingerprintWithMorpho.class.wait(Math.max(1, until - System.currentTimeMillis()));
                } catch (InterruptedException e) {
                    return null;
                }
            }
            return finger;
        }
    }
}
