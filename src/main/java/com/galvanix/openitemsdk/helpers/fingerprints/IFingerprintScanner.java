/*
 * Common face of a fingerprint sensor. FingerprintEnrollActivity shows the expected order of
 * calls. It checks getAPIInitialized and getScannerInitialized and calls initAPI and initScanner
 * when they are false. It then registers a listener, starts an operation whose result arrives
 * through that listener, and calls stopScanner to release the sensor.
 */
package com.galvanix.openitemsdk.helpers.fingerprints;

import android.app.Activity;

/**
 * A fingerprint sensor: initialise, capture, match against stored templates and enrol.
 */
public interface IFingerprintScanner {
    void initAPI(Activity activity);

    boolean initScanner(Activity activity) throws Exception;

    void stopScanner() throws Exception;

    boolean getAPIInitialized();

    boolean getScannerInitialized();

    void setFingerEventListener(FingerprintScannerEventListener.FingerprintScannedListener listener);

    void scanFingerprint();

    void addFingerprint(FingerprintTemplate fingerprintTemplate) throws Exception;

    void removeFingerprint(String id);

    void clearFingerprints();

    FingerprintTemplate getFingerprint(String id);

    void scanMatchFingerprint(int[] indexes) throws Exception;

    void scanAuthFingerprint(int[] indexes, FingerprintTemplate fingerprintTemplate) throws Exception;

    void enrollFingerprint(String id, FingerTemplateType fingerTemplateType);
}
