/*
 * Groups the callback interfaces that ScannerBase stores and fires. They cover barcode results,
 * barcode reader open success or failure, tag reader success, failure and critical error, and
 * temperature readings.
 */
package com.galvanix.openitemsdk.helpers.scanners;

import java.util.ArrayList;

public class ScannerEventListener {

    public interface BarcodeScannedListener {
        /**
         * When sent through ScannerBase.listenerOnBarcodeEvent, this runs on the main thread.
         */
        void onBarcodeScanned(ScannerBaseEventArgs args);
    }

    public interface BarcodeReaderOpenedListener {
        void onSuccess();
    }

    public interface BarcodeReaderErrorListener {
        void onFailedToOpen();
    }

    public interface TagReaderSuccessListener {
        void onSuccess(ArrayList<String> tags);
    }

    public interface TagReaderFailureListener {
        void onFailure();
    }

    public interface TagReaderCriticalErrorListener {
        void onCriticalError();
    }

    public interface TemperatureListener {
        void onTemperature(float temperature);
    }
}
