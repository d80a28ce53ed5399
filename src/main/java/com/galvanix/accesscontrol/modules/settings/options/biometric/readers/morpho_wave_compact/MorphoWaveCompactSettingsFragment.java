/*
 * A screen that asks a Morpho Wave Compact reader over the network to enroll a finger. The button
 * reads the reader address typed into input_ip_address and calls enrollFingerBiometric with it on
 * the io scheduler. It logs either the number of returned templates or the error. The subscription
 * goes into mDisposables, which exists only between onResume and onPause, so pausing disposes any
 * pending request.
 */
package com.galvanix.accesscontrol.modules.settings.options.biometric.readers.morpho_wave_compact;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputLayout;
import com.galvanix.accesscontrol.R;
import com.galvanix.openitemsdk.api.morpho.thirft.MorphoNetworkAPI;
import com.galvanix.openitemsdk.helpers.fingerprints.FingerprintTemplate;

import io.reactivex.rxjava3.annotations.NonNull;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.observers.DisposableSingleObserver;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.HashMap;

public class MorphoWaveCompactSettingsFragment extends Fragment {

    private static final String TAG = "MorphoWaveSetting";

    private View mRootView;
    private Button mReadFingerprintBtn;
    /**
     * Each fragment instance creates its own API client when constructed.
     */
    private MorphoNetworkAPI api = new MorphoNetworkAPI();

    private CompositeDisposable mDisposables;

    @Override
    public void onResume() {
        super.onResume();
        mDisposables = new CompositeDisposable();
    }

    @Override
    public void onPause() {
        super.onPause();
        if(mDisposables != null && !mDisposables.isDisposed()) {
            mDisposables.dispose();
            mDisposables = null;
        }
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.reader_morpho_wave_compact, container, false);
        mReadFingerprintBtn = mRootView.findViewById(R.id.read_fingerprint_btn);
        // The layout is captured by the click lambda. If it is null, the getEditText call throws,
        // and the catch below logs the exception.
        TextInputLayout inputLayout = mRootView.findViewById(R.id.input_ip_address);

        if(mReadFingerprintBtn != null) {
            mReadFingerprintBtn.setOnClickListener(v -> {
                try {
                    if(inputLayout.getEditText() != null) {
                        // The typed text is passed unchecked; an empty field sends an empty
                        // string.
                        String  readerIP = inputLayout.getEditText().getText().toString();
                        Log.d(TAG, "Reader IP: " +readerIP);
                        // The second argument is fixed at 11010. With no observeOn, both callbacks
                        // run on an io thread, which is fine here because they only log.
                        mDisposables.add(api.enrollFingerBiometric(readerIP,11010, null)
                                .subscribeOn(Schedulers.io())
                                .subscribeWith(new DisposableSingleObserver<HashMap<String, FingerprintTemplate>>() {
                                    @Override
                                    public void onSuccess(@NonNull HashMap<String, FingerprintTemplate> templates) {
                                        // Only the count of map keys is logged; the templates
                                        // themselves are not stored.
                                        Log.d(TAG, "Templates: " + templates.keySet().size());
                                    }

                                    @Override
                                    public void onError(@NonNull Throwable e) {
                                        Log.d(TAG, "Error: " + e.toString());
                                    }
                                }));
                    }
                }
                catch (Exception e) {
                    Log.d(TAG, "Exception: " + e.toString());
                }
            });
        }
        return mRootView;
    }
}
