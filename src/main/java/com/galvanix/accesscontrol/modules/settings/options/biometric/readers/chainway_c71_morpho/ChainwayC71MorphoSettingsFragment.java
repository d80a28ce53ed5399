/*
 * A screen for running a fingerprint enrollment on the device's built-in scanner. onCreateView
 * detects the scanner once, and the button passes it to FingerprintEnrollActivity through the
 * static currentScanner field. The button then starts that activity with request code 6000.
 * onActivityResult sends that code to onFingerprintResult, which reads the event type from the
 * result extras. For FINGER_ENROLLED it builds a FingerprintTemplate from the extras and logs the
 * template type. mDisposables is created in onResume and disposed in onPause.
 */
package com.galvanix.accesscontrol.modules.settings.options.biometric.readers.chainway_c71_morpho;

import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.galvanix.accesscontrol.R;
import com.galvanix.openitemsdk.helpers.fingerprints.FingerEventType;
import com.galvanix.openitemsdk.helpers.fingerprints.FingerTemplateType;
import com.galvanix.openitemsdk.helpers.fingerprints.FingerType;
import com.galvanix.openitemsdk.helpers.fingerprints.FingerprintEnrollActivity;
import com.galvanix.openitemsdk.helpers.fingerprints.FingerprintTemplate;
import com.galvanix.openitemsdk.helpers.fingerprints.IFingerprintScanner;
import com.galvanix.openitemsdk.helpers.fingerprints.ScannerHelper;
import com.galvanix.openitemsdk.helpers.scanners.ScannerBase;

import io.reactivex.disposables.CompositeDisposable;

public class ChainwayC71MorphoSettingsFragment extends Fragment {
    private static final String TAG = "ChainwayC71Morpho";

    private View mRootView;
    private Button mReadFingerprintBtn;

    private CompositeDisposable mDisposables;

    public ChainwayC71MorphoSettingsFragment() {}

    @Override
    public void onResume() {
        super.onResume();
        mDisposables = new CompositeDisposable();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The field is set to null after disposal, and onResume makes a new one, because a
        // disposed CompositeDisposable cannot be reused.
        if(mDisposables != null && !mDisposables.isDisposed()) {
            mDisposables.dispose();
            mDisposables = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.reader_chainway_c71_morpho, container, false);
        mReadFingerprintBtn = mRootView.findViewById(R.id.read_fingerprint_btn);

        // Detection runs once per view creation, and the click lambda captures the result; if it
        // is null, the button does nothing.
        IFingerprintScanner scanner = ScannerHelper.detectScanner(getActivity(), ScannerBase.FingerprintType.DEFAULT);
        if(mReadFingerprintBtn != null) {
            mReadFingerprintBtn.setOnClickListener((l) -> {
                if(scanner != null) {
                    // The static field must be set before the activity starts, because that is how
                    // the scanner is handed over instead of through the Intent.
                    FingerprintEnrollActivity.currentScanner = scanner;
                    try {
                        // Request code 6000 must match the check in onActivityResult, otherwise
                        // the result is ignored.
                        startActivityForResult(new Intent(getContext(), FingerprintEnrollActivity.class), 6000);
                    }
                    catch (Exception ignored) {}
                }
            });
        }
        return mRootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "(onActivityResult) ResultCode: " + resultCode + " Request Code: " + requestCode);
        if(requestCode == 6000) {
            onFingerprintResult(requestCode, resultCode, data);
        }
    }

    /**
     * Any exception is swallowed here, including a null data Intent, which fails at hasExtra. For
     * example, a result with no eventType extra keeps NO_FINGER and returns at the first check.
     */
    protected void onFingerprintResult(int requestCode, int resultCode, Intent data) {
        try {
            FingerEventType eventType = FingerEventType.NO_FINGER;
            if (data.hasExtra("eventType"))
                eventType = FingerEventType.swigToEnum(data.getIntExtra("eventType", 0));

            if(eventType == FingerEventType.NO_FINGER) {
                return;
            }

            // An invalid finger ends the method, the same as no finger; nothing is logged.
            if(eventType == FingerEventType.INVALID_FINGER) {
                return;
            }

            if(eventType == FingerEventType.FINGER_ENROLLED) {
                FingerTemplateType templateType = FingerTemplateType.NONE;
                if (data.hasExtra("templateType")) {
                    // The default of 0 is never used, because this line runs only when the extra
                    // is present.
                    int templateTypeValue = data.getIntExtra("templateType", 0);
                    templateType = FingerTemplateType.swigToEnum(templateTypeValue);
                }

                byte[] templateData = null;
                if (data.hasExtra("templateType")) {
                    // The templateData extra is Base64 text; without it templateData stays null.
                    String encodedTemplate = data.getStringExtra("templateData");
                    templateData = encodedTemplate != null ? Base64.decode(encodedTemplate, Base64.DEFAULT) : null;
                }

                // The name "Enroll" and UNKNOWN_FINGER are fixed. The template is never kept, and
                // only its type is logged.
                FingerprintTemplate template = new FingerprintTemplate("Enroll", templateData, FingerType.UNKNOWN_FINGER, templateType);
                Log.d(TAG, "Fingerprint Enrollment Successful: " + template.getFingerTemplateType());
            }
        }
        catch (Exception ignored) {

        }
    }
}
