/*
 * Groups the callbacks a fingerprint scanner uses to report progress text and its final outcome.
 */
package com.galvanix.openitemsdk.helpers.fingerprints;

public class FingerprintScannerEventListener {

    public interface FingerprintScannedListener {
        void onFingerprintMessage(String message);

        void onFingerprintScanned(FingerEventType eventType, FingerprintTemplate template);
    }
}
