/*
 * Ties a scan input control to an optional hardware scanner. The scanner exists only on a Chainway
 * device: created in onResume, resumed and paused with the fragment, and powered off and dropped
 * in onDestroyView. Barcodes and tags from it go through showScanned, which puts the value in the
 * input and shows a colored valid or invalid line.
 */
package com.galvanix.accesscontrol.modules.scan;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.galvanix.accesscontrol.R;
import com.galvanix.openitemsdk.controls.OpenItemScanControl;
import com.galvanix.openitemsdk.controls.OpenItemScanInputControl;
import com.galvanix.openitemsdk.helpers.BuildHelper;
import com.galvanix.openitemsdk.helpers.scanners.ScannerBase;
import com.galvanix.openitemsdk.helpers.scanners.ScannerBaseEventArgs;
import com.galvanix.openitemsdk.helpers.scanners.ScannerChainway;
import com.galvanix.openitemsdk.helpers.scanners.ScannerEventListener;
import com.galvanix.openitemsdk.helpers.tags.DataTag;
import com.galvanix.openitemsdk.helpers.tags.TagScannerEventListener;

/**
 * The scan tab: a scan input filled by typing, by the device's barcode reader or by an RFID tag.
 * On a Chainway handheld the trigger keys and the control's scan icon start a scan.
 */
public class ScanFragment extends Fragment implements ScannerEventListener.BarcodeScannedListener,
        TagScannerEventListener.TagScannedListener, OpenItemScanControl.OpenItemScanControlListener, View.OnKeyListener {

    /**
     * The scan icon acts as the handheld's main trigger key.
     */
    private static final int TRIGGER_KEY_CODE = 139;

    private View mRootView;
    private OpenItemScanInputControl mScanInput;
    private TextView mScanResult;
    /**
     * Null on other devices, where keys and the scan icon do nothing here.
     */
    private ScannerBase mScanner;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_scan, container, false);
        mScanInput = mRootView.findViewById(R.id.scan_input);
        mScanResult = mRootView.findViewById(R.id.tv_scan_result);

        // The required flag set here feeds the isValid check in showScanned.
        mScanInput.setRequired(true);
        mScanInput.setOpenItemScanControlListener(this);

        // Trigger keys reach whichever of these has focus.
        mRootView.setOnKeyListener(this);
        mScanInput.findViewById(R.id.tv_value).setOnKeyListener(this);
        return mRootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The scanner is built once per view; onDestroyView clears it so a new view builds
        // another.
        if (mScanner == null && BuildHelper.isChainway()) {
            mScanner = new ScannerChainway(this, requireContext(), true, true, ScannerBase.RFIDType.ISO14443A, ScannerBase.NfcType.NONE, null);
            mScanner.setTagScannedListener(this);
        }
        if (mScanner != null)
            mScanner.onResume(requireContext());
        // Focus on the root lets trigger keys reach this fragment's key listener.
        mRootView.requestFocus();
    }

    @Override
    public void onPause() {
        if (mScanner != null)
            mScanner.onPause();
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        if (mScanner != null) {
            // The scanner is powered off before it is destroyed, and the field is nulled so later
            // lifecycle calls see no scanner.
            mScanner.powerOff();
            mScanner.onDestroy();
            mScanner = null;
        }
        super.onDestroyView();
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Returning false leaves the key to normal handling, as on any device without a scanner.
        if (mScanner == null || !mScanner.isKeyDownSupported())
            return false;
        if (event.getAction() == KeyEvent.ACTION_DOWN)
            return mScanner.onKeyDown(keyCode, event);
        if (event.getAction() == KeyEvent.ACTION_UP)
            return mScanner.onKeyUp(keyCode, event);
        // Other actions, such as ACTION_MULTIPLE, are not consumed.
        return false;
    }

    @Override
    public void onOpenItemScanControlScanClicked(OpenItemScanControl control) {
        if (mScanner == null)
            return;
        if (mScanner.isKeyDownSupported()) {
            // A down and an up event for the trigger code are both sent, acting as one full press.
            mScanner.onKeyDown(TRIGGER_KEY_CODE, new KeyEvent(KeyEvent.ACTION_DOWN, TRIGGER_KEY_CODE));
            mScanner.onKeyUp(TRIGGER_KEY_CODE, new KeyEvent(KeyEvent.ACTION_UP, TRIGGER_KEY_CODE));
        } else {
            // A scanner without key handling is asked to scan a barcode directly.
            mScanner.scanBarcode();
        }
    }

    @Override
    public void onOpenItemScanControlDescriptionClicked(OpenItemScanControl control) {
    }

    @Override
    public void onBarcodeScanned(ScannerBaseEventArgs args) {
        showScanned(args.getBarcode());
    }

    @Override
    public void onTagScanned(DataTag tag) {
        // A tag is shown by its toString text.
        showScanned(tag.toString());
    }

    private void showScanned(String value) {
        // Values are ignored if the view was never built or the fragment is no longer added.
        if (mScanInput == null || !isAdded())
            return;
        mScanInput.setValue(value);
        boolean valid = mScanInput.isValid();
        mScanResult.setText(valid ? getString(R.string.scan_result_valid, value) : getString(R.string.scan_result_invalid));
        mScanResult.setTextColor(ContextCompat.getColor(requireContext(), valid ? R.color.scan_valid : R.color.scan_invalid));
    }
}
