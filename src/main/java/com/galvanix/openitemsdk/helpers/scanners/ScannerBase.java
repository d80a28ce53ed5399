/*
 * Common base for a device's scanning hardware. A subclass sets the type fields and the activity
 * reference, and the is...Enabled methods derive availability from them. Listeners are stored
 * through the setters and fired by the subclass. Barcode results go through
 * listenerOnBarcodeEvent, which moves delivery onto the main thread. Lifecycle, key, printer and
 * temperature hooks do nothing by default, so a subclass overrides what its hardware supports.
 */
package com.galvanix.openitemsdk.helpers.scanners;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;

import com.galvanix.openitemsdk.helpers.BuildHelper;
import com.galvanix.openitemsdk.helpers.Logger;
import com.galvanix.openitemsdk.helpers.fingerprints.IFingerprintScanner;
import com.galvanix.openitemsdk.helpers.tags.TagScannerEventListener;
import com.rscja.deviceapi.Printer;

import org.json.JSONObject;

import java.lang.ref.WeakReference;

/**
 * A device's scanning hardware (barcode, RFID, NFC, fingerprint, temperature, printer). The
 * subclass opens what the device has; results reach the listeners set here.
 */
public abstract class ScannerBase {

    public enum FingerprintType {
        DEFAULT,
        NONE
    }

    public enum RFIDType {
        NONE,
        UHF,
        ISO14443A
    }

    public enum NfcType {
        NONE,
        DEFAULT
    }

    private static final String TAG = "ScannerBase";

    /**
     * Both type fields default to NONE, so a plain instance reports no RFID or NFC until a
     * subclass assigns a type.
     */
    protected NfcType nfcType = NfcType.NONE;
    protected IFingerprintScanner fingerprintScanner;
    protected RFIDType rfidType = RFIDType.NONE;
    protected boolean isBarcodeEnabled;
    protected boolean isTemperatureEnabled;
    protected boolean isSoftwareScanEnabled;
    protected boolean is1DScanner;
    /**
     * Weak so the scanner never keeps its screen alive; getActivity returns null once the Activity
     * has been collected or was never set.
     */
    protected WeakReference<Activity> _activity;

    protected ScannerEventListener.BarcodeScannedListener listener;
    protected ScannerEventListener.BarcodeReaderOpenedListener openedListener;
    protected ScannerEventListener.BarcodeReaderErrorListener errorListener;
    protected ScannerEventListener.TagReaderSuccessListener tagReaderSuccessListener;
    protected ScannerEventListener.TagReaderFailureListener tagReaderFailureListener;
    protected ScannerEventListener.TagReaderCriticalErrorListener tagReaderCriticalErrorListener;
    protected float lastTemperature = -1;

    /**
     * Private, so subclasses reach these two listeners only through the getters below.
     */
    private TagScannerEventListener.TagScannedListener tagScannedListener;
    private ScannerEventListener.TemperatureListener temperatureListener;

    public ScannerBase(ScannerEventListener.BarcodeScannedListener listener) {
        this.listener = listener;
    }

    public Activity getActivity() {
        if (_activity == null)
            return null;
        return _activity.get();
    }

    public boolean isRFIDEnabled() {
        // A null type counts as disabled, the same as NONE. The NFC check follows the same rule.
        return rfidType != null && rfidType != RFIDType.NONE;
    }

    public boolean isFingerprintEnabled() {
        return fingerprintScanner != null;
    }

    public boolean isNfcEnabled() {
        return nfcType != null && nfcType != NfcType.NONE;
    }

    /**
     * Delivered on the main thread.
     */
    protected void listenerOnBarcodeEvent(ScannerBaseEventArgs args) {
        // Copied to a local so that clearing or replacing the listener meanwhile cannot change
        // which receiver gets this result, including inside the posted lambda.
        final ScannerEventListener.BarcodeScannedListener receiver = listener;
        if (receiver == null)
            return;

        // On the main thread the callback runs synchronously. From any other thread it is posted
        // and runs later, in main-queue order.
        if (Looper.myLooper() == Looper.getMainLooper())
            receiver.onBarcodeScanned(args);
        else
            new Handler(Looper.getMainLooper()).post(() -> receiver.onBarcodeScanned(args));
    }

    public void playScanBeep() {
        playTone(ToneGenerator.TONE_PROP_BEEP);
    }

    public void playScanFailedBeep() {
        playTone(ToneGenerator.TONE_PROP_NACK);
    }

    /**
     * Creates a new generator for each beep: the tone lasts 150 ms, and release is posted at 300
     * ms so it happens after the tone ends. A generator that cannot be created is only logged, so
     * a failed beep never interrupts a scan.
     */
    private void playTone(int tone) {
        try {
            ToneGenerator toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, BuildHelper.defaultSoundVolume());
            toneGenerator.startTone(tone, 150);
            new Handler(Looper.getMainLooper()).postDelayed(toneGenerator::release, 300);
        } catch (Exception ex) {
            Logger.w(TAG, "playTone: " + ex.getMessage());
        }
    }

    /**
     * Both listeners are replaced together; passing null clears one.
     */
    public void setBarcodeOpenedEventListeners(ScannerEventListener.BarcodeReaderOpenedListener openedListener, ScannerEventListener.BarcodeReaderErrorListener errorListener) {
        this.openedListener = openedListener;
        this.errorListener = errorListener;
    }

    /**
     * All three tag-reader listeners are replaced at once, so a caller that sets only one must
     * pass the others again.
     */
    public void setTagReaderListeners(ScannerEventListener.TagReaderSuccessListener successListener, ScannerEventListener.TagReaderFailureListener failureListener, ScannerEventListener.TagReaderCriticalErrorListener criticalErrorListener) {
        this.tagReaderSuccessListener = successListener;
        this.tagReaderFailureListener = failureListener;
        this.tagReaderCriticalErrorListener = criticalErrorListener;
    }

    public TagScannerEventListener.TagScannedListener getTagScannedListener() {
        return tagScannedListener;
    }

    public void setTagScannedListener(TagScannerEventListener.TagScannedListener tagScannedListener) {
        this.tagScannedListener = tagScannedListener;
    }

    public ScannerEventListener.TemperatureListener getTemperatureListener() {
        return temperatureListener;
    }

    public void setTemperatureListener(ScannerEventListener.TemperatureListener temperatureListener) {
        this.temperatureListener = temperatureListener;
    }

    // Lifecycle, forwarded by the screen that owns the scanner.

    public void powerOff() {
    }

    /**
     * Every lifecycle hook is empty here, so a scanner holding no hardware resources needs no
     * override.
     */
    public void onStop() {
    }

    public void onResume(Context context) {
    }

    public void onPause() {
    }

    public void onNewIntent(Intent intent) {
    }

    public void onDestroy() {
    }

    /**
     * Returns nothing, so a scan result reaches callers only through the listeners, such as
     * listenerOnBarcodeEvent for barcodes.
     */
    public abstract void scanBarcode();

    /**
     * True when opening the reader finishes later, so a scan right after creation must wait.
     */
    public boolean delayRequired() {
        // False means the reader is ready as soon as the scanner is created.
        return false;
    }

    /**
     * Tells the caller whether to forward key events at all; by default it should not.
     */
    public boolean isKeyDownSupported() {
        return false;
    }

    /**
     * Returning false reports the key as not handled, in the Android key-event convention; onKeyUp
     * does the same.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return false;
    }

    // Devices without a printer ignore print jobs.

    public void printToPrinter(JSONObject jsonData) {
    }

    public void printToPrinter(String textData) {
    }

    /**
     * Ignored by default, so on devices without a printer no status callback ever arrives.
     */
    public void setPrinterCallback(Printer.PrinterStatusCallBack callback) {
    }

    /**
     * With false here and an empty checkTemperature, the temperature listener is never called from
     * this base.
     */
    public boolean temperatureSupported() {
        return false;
    }

    public void checkTemperature() {
    }
}
