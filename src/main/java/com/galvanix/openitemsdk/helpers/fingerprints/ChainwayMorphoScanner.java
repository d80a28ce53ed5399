/*
 * Adapts a FingerprintWithMorpho device to the scanner interface by registering this object as the
 * device's callback for capture, template verification and enrollment. Each request sets the
 * shared mode flags scanMatch, scanVerify, enroll and toMatch, then starts a device operation, and
 * the callbacks read those flags when results arrive to choose which event to send. Events are
 * posted to a weakly held listener on the main thread. A verify result's index is resolved against
 * the template map's keySet order, so the map must not change between starting a match and its
 * callbacks.
 */
package com.galvanix.openitemsdk.helpers.fingerprints;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.galvanix.openitemsdk.helpers.StringHelper;
import com.rscja.deviceapi.FingerprintWithMorpho;

import java.lang.ref.WeakReference;
import java.util.HashMap;

/**
 * Registers itself as the device's capture, verify and enroll callback, so the device reports
 * results through the methods at the end of this class.
 */
public class ChainwayMorphoScanner implements  IFingerprintScanner, FingerprintWithMorpho.TemplateVerifyCallBack, FingerprintWithMorpho.PtCaptureCallBack, FingerprintWithMorpho.EnrollCallBack {
    /**
     * Static and shared by all instances; only initAPI writes it.
     */
    public static boolean apiInitialized = false;
    public boolean scannerInitialized = false;
    /**
     * Mode flags set by each request and read by the callbacks; they stay null until the first
     * request sets them.
     */
    Boolean scanMatch, scanVerify;
    /**
     * Held weakly, so the scanner does not keep the listener alive; once it is collected, events
     * are dropped.
     */
    WeakReference<FingerprintScannerEventListener.FingerprintScannedListener> listener;
    public FingerprintWithMorpho mFingerprint;
    /**
     * Plain HashMap, so keySet order follows the hashes, and that order is what verify indexes
     * refer to.
     */
    public HashMap<String, FingerprintTemplate> templates = new HashMap<>();
    Boolean enroll;
    String enrollId;
    FingerprintTemplate toMatch;

    @Override
    public void initAPI(Activity activity) {
        try {
            apiInitialized =true;
        } catch(UnsatisfiedLinkError e) {
            Log.e("MainActivity", "Exception in loadLibrary: " + e);
            e.printStackTrace();
            apiInitialized = false;
        }
    }

    @Override
    public boolean initScanner(Activity activity) throws Exception {
        scannerInitialized =false;
        if (mFingerprint!= null){
            stopScanner();
        }
        try {
            mFingerprint= FingerprintWithMorpho.getInstance();
            // With no instance or an empty descriptor the call returns true but leaves
            // scannerInitialized false, so callers must check getScannerInitialized to know the
            // device is ready.
            if (mFingerprint == null || (mFingerprint != null && StringHelper.isNullOrEmpty(mFingerprint.getMorphoDescriptor()))) {
                return true;
            }else {
                if (!mFingerprint.init()) {
                    return false;
                }
                scannerInitialized =true;
            }
        } catch (Exception ex) {
            scannerInitialized =false;
            return false;

        }
        return true;
    }

    @Override
    public void stopScanner() throws Exception {
        // Frees the device and drops the instance; a later initScanner gets a new one.
        mFingerprint.free();
        mFingerprint = null;
        scannerInitialized =false;
    }

    @Override
    public boolean getAPIInitialized() {
        return apiInitialized;
    }

    @Override
    public boolean getScannerInitialized() {
        return scannerInitialized;
    }

    @Override
    public void setFingerEventListener(FingerprintScannerEventListener.FingerprintScannedListener listener) {
        this.listener = new WeakReference<>(listener);
    }

    @Override
    public void scanFingerprint() {
        // Clears all mode flags so the capture callback reports a plain scan.
        this.scanMatch = this.scanVerify = this.enroll = false;
        this.toMatch = null;
        this.scan(false);
    }

    @Override
    public void addFingerprint(FingerprintTemplate fingerprintTemplate) throws Exception {
        // The stored copy is normalized, so getFingerprint returns the normalized template rather
        // than the caller's object.
        FingerprintTemplate normalizedTemplate = normalize(fingerprintTemplate);
        this.templates.put(normalizedTemplate.getID(), normalizedTemplate);
    }

    /**
     * Maps CLIPON_UNKNOWN to ISO_19794_2_CF_CS and keeps every other type; it always builds a new
     * template with the same ID, data and finger type.
     */
    private FingerprintTemplate normalize(FingerprintTemplate fingerprintTemplate){
        FingerTemplateType templateType = fingerprintTemplate.getFingerTemplateType();
        if (templateType == FingerTemplateType.CLIPON_UNKNOWN)
            templateType = FingerTemplateType.ISO_19794_2_CF_CS;

        return new FingerprintTemplate(
                fingerprintTemplate.getID(),
                fingerprintTemplate.getFingerData(),
                fingerprintTemplate.getFingerType(),
                templateType
        );
    }

    @Override
    public void removeFingerprint(String id) {
        this.templates.remove(id);
    }

    @Override
    public void clearFingerprints() {
        this.templates.clear();
    }

    @Override
    public FingerprintTemplate getFingerprint(String id) {
        if (this.templates.containsKey(id))
            return this.templates.get(id);
        else
            return null;
    }

    @Override
    public void enrollFingerprint(String id, FingerTemplateType fingerTemplateType) {
        this.scanVerify = this.scanMatch = false;
        this.enroll = true;
        this.toMatch = null;
        this.enrollId = id;
        // The device is freed and reinitialized before capture, then the same PK comp capture as
        // scanFingerprint runs, with the enroll flag telling the callback to store and report an
        // enrollment.
        mFingerprint.free();
        mFingerprint.init();
        mFingerprint.setPtCaptureCallBack(this);
        mFingerprint.startPtCapturePKComp(false);
    }

    @Override
    public void scanMatchFingerprint(int[] indexes) throws Exception {
        this.scanMatch = true;
        this.scanVerify = this.enroll = false;
        this.toMatch = null;
        this.scan(true);
    }

    @Override
    public void scanAuthFingerprint(int[] indexes, FingerprintTemplate fingerprintTemplate) throws Exception {
        // Any other type throws before the mode flags or toMatch change.
        if (fingerprintTemplate.getFingerTemplateType() != FingerTemplateType.Morpho_PkCompV2)
            throw new Exception("Unsupported Template, please use Morpho_PkCompV2");
        this.scanMatch = false;
        this.scanVerify = true;
        this.enroll = false;
        this.toMatch = fingerprintTemplate;
        // With toMatch set, scan takes the single-template branch and passes index 0.
        this.scan(true);
    }

    private void scan(boolean match){
        if (match){
            if (toMatch != null){
                mFingerprint.setTemplateVerifyCallBack(this);
                mFingerprint.startTemplateVerify(toMatch.getFingerData(), 0);
            }else {
                mFingerprint.setTemplateVerifyCallBack(this);
                // Starts one template verify per stored template, in keySet order, each with its
                // keySet position as the index that onComplete gets back.
                int index = 0;
                for (String id : templates.keySet()) {
                    FingerprintTemplate template = templates.get(id);
                    mFingerprint.startTemplateVerify(template.getFingerData(), index++);
                }
            }
        }else {
            mFingerprint.setPtCaptureCallBack(this);
            mFingerprint.startPtCapturePKComp(false);
        }
    }

    // Morpho Callbacks
    @Override
    public void messageInfo(String message, int code) {
        try {
            if (listener != null) if (listener.get() != null) listener.get().onFingerprintMessage(message);
        } catch(Exception ex){}
    }

    @Override
    public void onComplete(boolean success, int index) {
        if(listener != null) {
            if (listener.get() != null) {
                if (success && toMatch != null)
                    new Handler(Looper.getMainLooper()).post(() -> listener.get().onFingerprintScanned(FingerEventType.FINGER_VALIDATED, toMatch));
                else {
                    if (success) {
                        if (enroll) {
                            new Handler(Looper.getMainLooper()).post(() -> listener.get().onFingerprintScanned(FingerEventType.FINGER_ENROLLED, null));
                        } else {
                            // The key is picked by index in keySet order and its template looked
                            // up when the posted runnable runs: with keys iterating as a then b,
                            // index 1 reports b's template.
                            Object key = templates.keySet().toArray()[index];
                            new Handler(Looper.getMainLooper()).post(() -> listener.get().onFingerprintScanned(FingerEventType.FINGER_VALIDATED, templates.get(key)));
                        }
                    } else new Handler(Looper.getMainLooper()).post(() -> listener.get().onFingerprintScanned(FingerEventType.INVALID_FINGER, null));
                }
            }
        }
    }

    @Override
    public void onComplete(boolean success, byte[] template, int code) {
        // This is to Scan and Enroll
        try {
            if (success) {
                // An enrolled template has enrollId as its ID, a scanned one a null ID. normalize
                // leaves Morpho_PkCompV2 unchanged, so the event and the stored copy carry the same
                // data.
                FingerprintTemplate newTemplate = new FingerprintTemplate(enroll ? enrollId : null, template, FingerType.UNKNOWN_FINGER, FingerTemplateType.Morpho_PkCompV2);
                FingerprintTemplate normalizedTemplate = normalize(newTemplate);
                // Stored under enrollId, listener or not, replacing any template with that ID.
                // HashMap also accepts a null enrollId.
                if (enroll)
                    templates.put(enrollId, newTemplate);
                if(listener != null) {
                    if (listener.get() != null) {
                        if (enroll){
                            new Handler(Looper.getMainLooper()).post(() -> listener.get().onFingerprintScanned(FingerEventType.FINGER_ENROLLED, normalizedTemplate));
                        }else
                            new Handler(Looper.getMainLooper()).post(() -> listener.get().onFingerprintScanned(FingerEventType.FINGER_SCANNED, normalizedTemplate));
                    }
                }
            } else {
                if(listener != null) {
                    if (listener.get() != null) {
                        // A capture that did not succeed, in scan or enroll mode, is reported as
                        // NO_FINGER.
                        new Handler(Looper.getMainLooper()).post(() -> listener.get().onFingerprintScanned(FingerEventType.NO_FINGER, null));
                    }
                }
            }
        } catch (Exception ex){
            // An exception while building or storing the template also reaches the listener as
            // NO_FINGER.
            Log.e("ChainwayMorphoScanner", "Exception in onComplete: " + ex);
            ex.printStackTrace();
            if(listener != null) {
                if (listener.get() != null) {
                    new Handler(Looper.getMainLooper()).post(() -> listener.get().onFingerprintScanned(FingerEventType.NO_FINGER, null));
                }
            }
        }
    }


}
