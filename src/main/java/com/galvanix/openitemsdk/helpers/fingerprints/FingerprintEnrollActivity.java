/*
 * Runs a single fingerprint enrolment on the static currentScanner, which the caller must set
 * before starting the activity. onCreate initialises the scanner if needed, registers the activity
 * as listener and starts enrolment. The scanner's callbacks are moved onto the UI thread.
 * finishWith packs the first outcome into the result Intent, whether that is a scan result, the
 * cancel button or a missing scanner. Only FINGER_ENROLLED returns RESULT_OK, but every outcome
 * carries its eventType extra.
 */
package com.galvanix.openitemsdk.helpers.fingerprints;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import com.galvanix.openitemsdk.R;
import com.galvanix.openitemsdk.helpers.Logger;

/**
 * Enrols one finger on currentScanner and returns the result: extras "eventType" (FingerEventType
 * value), and for an enrolled finger "templateType" (FingerTemplateType value) and "templateData"
 * (Base64).
 */
public class FingerprintEnrollActivity extends Activity implements FingerprintScannerEventListener.FingerprintScannedListener {
    private static final String TAG = "FingerprintEnroll";
    /**
     * Every enrolment uses this same template ID.
     */
    private static final String ENROLL_ID = "Enroll";

    public static IFingerprintScanner currentScanner;

    private TextView mMessage;
    private boolean mDone = false;
    private boolean mScanFinished = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fingerprint_enroll);
        mMessage = findViewById(R.id.tv_fingerprint_message);
        Button cancel = findViewById(R.id.btn_fingerprint_cancel);
        // Cancel reports NO_FINGER, the same code as a missing or failed scanner.
        cancel.setOnClickListener(v -> finishWith(FingerEventType.NO_FINGER, null));

        IFingerprintScanner scanner = currentScanner;
        if (scanner == null) {
            finishWith(FingerEventType.NO_FINGER, null);
            return;
        }

        try {
            // Initialisation errors are only logged; the getScannerInitialized check below decides
            // whether to go on.
            if (!scanner.getAPIInitialized())
                scanner.initAPI(this);
            if (!scanner.getScannerInitialized())
                scanner.initScanner(this);
        } catch (Exception ex) {
            Logger.e(TAG, "initScanner", ex);
        }

        if (!scanner.getScannerInitialized()) {
            mMessage.setText(R.string.fingerprint_scanner_unavailable);
            finishWith(FingerEventType.NO_FINGER, null);
            return;
        }

        mMessage.setText(R.string.fingerprint_enroll_prompt);
        scanner.setFingerEventListener(this);
        // The listener is registered first because the outcome reaches this activity only through
        // it.
        scanner.enrollFingerprint(ENROLL_ID, FingerTemplateType.Morpho_PkCompV2);
    }

    @Override
    public void onFingerprintMessage(String message) {
        // Views may only be touched on the UI thread, so the callback posts there; a null or empty
        // message leaves the text unchanged.
        runOnUiThread(() -> {
            if (mMessage != null && message != null && !message.isEmpty())
                mMessage.setText(message);
        });
    }

    @Override
    public void onFingerprintScanned(FingerEventType eventType, FingerprintTemplate template) {
        runOnUiThread(() -> {
            mScanFinished = true;
            finishWith(eventType, template);
        });
    }

    private void finishWith(FingerEventType eventType, FingerprintTemplate template) {
        // Guards against a second finish, e.g. a scan result arriving after Cancel was tapped.
        if (mDone)
            return;
        mDone = true;

        Intent data = new Intent();
        data.putExtra("eventType", eventType.swigValue());
        if (template != null) {
            data.putExtra("templateType", template.getFingerTemplateType().swigValue());
            data.putExtra("templateData", template.getFingerDataBase64());
        }
        setResult(eventType == FingerEventType.FINGER_ENROLLED ? RESULT_OK : RESULT_CANCELED, data);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A cancelled enrolment may still be polling the sensor, so only a finished one releases it.
        IFingerprintScanner scanner = currentScanner;
        // mScanFinished is set only by onFingerprintScanned.
        if (mScanFinished && scanner != null && scanner.getScannerInitialized()) {
            try {
                scanner.stopScanner();
            } catch (Exception ex) {
                Logger.e(TAG, "stopScanner", ex);
            }
        }
    }
}
