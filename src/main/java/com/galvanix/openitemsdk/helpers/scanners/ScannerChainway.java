/*
 * Drives the handheld's built-in hardware for the SDK: barcode imagers (a 1D reader, a 2D reader
 * and a software decoder), UHF and ISO14443A RFID readers, Android NFC for Mifare Classic tags, a
 * fingerprint scanner, a printer and a temperature sensor reached by broadcasts. A constructor
 * records which features are wanted and initActivityScanner opens each one, while powerOff and
 * onDestroy close and drop them. A trigger press in onKeyDown clears isResultReceived and starts a
 * barcode scan and an RFID read together; the first result sets that flag, stops the other reader,
 * and reaches the listeners through main-looper handlers. Readers run on AsyncTasks or plain
 * threads, and tag results come back as Handler messages whose arg1 codes 0, 1 and 2 mean no tag,
 * a sector-data tag and an Ultralight tag. Printer state lives in static fields shared by every
 * instance and by the AutoPrinter thread.
 */
package com.galvanix.openitemsdk.helpers.scanners;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.MifareClassic;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;

import com.annimon.stream.Stream;
import com.galvanix.openitemsdk.OpenItemSDK;
import com.galvanix.openitemsdk.config.OpenItemData;
import com.galvanix.openitemsdk.helpers.BuildHelper;
import com.galvanix.openitemsdk.helpers.DialogHelper;
import com.galvanix.openitemsdk.helpers.Logger;
import com.galvanix.openitemsdk.helpers.StringHelper;
import com.galvanix.openitemsdk.helpers.UIHelper;
import com.galvanix.openitemsdk.helpers.fingerprints.IFingerprintScanner;
import com.galvanix.openitemsdk.helpers.tags.DataTag;
import com.galvanix.openitemsdk.helpers.tags.DataTagHelper;
import com.galvanix.openitemsdk.helpers.tags.TagScannerEventListener;
import com.galvanix.openitemsdk.helpers.tags.UJTag;
import com.galvanix.openitemsdk.utils.Crashlytics;
import com.rscja.barcode.BarcodeDecoder;
import com.rscja.barcode.BarcodeUtility;
import com.rscja.deviceapi.Barcode1D;
import com.rscja.deviceapi.Barcode2D;
import com.rscja.deviceapi.Printer;
import com.rscja.deviceapi.RFIDWithISO14443A;
import com.rscja.deviceapi.RFIDWithUHFUART;
import com.rscja.deviceapi.entity.SimpleRFIDEntity;
import com.rscja.deviceapi.entity.UHFTAGInfo;
import com.rscja.deviceapi.exception.ConfigurationException;
import com.rscja.deviceapi.exception.RFIDReadFailureException;
import com.rscja.deviceapi.exception.RFIDVerificationException;
import com.rscja.team.mtk.barcode.barcode2d.Barcode2DFactory_mtk;
import com.rscja.team.qcom.DeviceConfiguration_qcom;
import com.rscja.utility.StringUtility;
import com.wyobi.openitemcore.lib.storage.StorageManager;
import com.wyobi.openitemcore.lib.utils.SnackbarHelper;
import com.zebra.adc.decoder.Barcode2DWithSoft;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Objects;

import org.apache.commons.lang3.ArrayUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * Imager(1d):
 *          Chainway C4000
 */


public class ScannerChainway extends ScannerBase {
    /**
     * Set true in onResume and false in onPause; openNfcScanner enables NFC detection at once only
     * while this is true, and otherwise leaves it to onResume's delayed task.
     */
    private Boolean _isResumed = false;
    /**
     * True once foreground dispatch has been enabled, which stops onResume from enabling it twice
     * and lets onPause disable it only when it was actually turned on.
     */
    private Boolean _isNfcDetectionEnabled = false;
    /**
     * Whether the current barcode reader opened. scanBarcode reopens when it is false; the
     * software open paths and the init tasks' onPostExecute set it, and closeBarcodeScanner clears
     * it.
     */
    private boolean isOpen = false;
    // RFID readers
    private RFIDWithUHFUART mUHFReader;
    /**
     * Set by openRFIDScanner only when rfidType is ISO14443A, then used by
     * RFIDWithISO14443ARunnable and readRFIDData on the worker thread.
     */
    private RFIDWithISO14443A mRFIDWithISO14443A;

    /**
     * Stays null on a device without NFC, in which case enableNfcDetection and disableNfcDetection
     * do nothing.
     */
    private NfcAdapter mNfcAdapter;

    /**
     * Hardware readers used when neither software decoder reference holds an instance; only one of
     * the 1D or 2D path is opened, chosen in openBarcodeScanner.
     */
    private Barcode1D m1DBarcodeReader;
    private Barcode2D m2DBarcodeReader;
    /**
     * mDefaultReader is used on API 26 and up and mDefaultSoftReader below it, as chosen by
     * isAndroid8orUp; closeBarcodeScanner sets the one in use back to null so the next open builds
     * it again.
     */
    private WeakReference<Barcode2DFactory_mtk> mDefaultReader;
    private WeakReference<Barcode2DWithSoft> mDefaultSoftReader;

    /**
     * Holds the activity when the receiver is one, otherwise the context given to the constructor;
     * when neither was given it stays null and initActivityScanner opens nothing.
     */
    private WeakReference<Context> _context = null;

    /**
     * The fully qualified class name, used as the tag for every log line here.
     */
    protected String TAG = ScannerChainway.class.getName();

    /**
     * Gate for one trigger press. onKeyDown clears it on the first press; the first barcode or tag
     * result sets it, after which further software decoder results only stop the decoder and the
     * scan tasks drop their results.
     */
    private boolean isResultReceived = false;

    /**
     * Callback for the API 26+ BarcodeDecoder; a null or empty payload is dropped before
     * decodeCallback. It is not final because onDestroy sets it to null.
     */
    private BarcodeDecoder.DecodeCallback mDecodeCallback = barcodeEntity -> {
        byte[] data = barcodeEntity.getBarcodeBytesData();
        if (data == null) {
            return;
        }
        int len = data.length;
        if (len < 1) {
            return;
        }

        ScannerChainway.this.decodeCallback(len, data);
    };

    /**
     * len is the payload length and data the payload bytes passed on to decodeCallback. A read
     * without payload (len 0 or less, as after a timeout) is dropped, as in mDecodeCallback.
     */
    private final Barcode2DWithSoft.ScanCallback mScanCallback = (code, len, data) -> {
        if (len > 0)
            ScannerChainway.this.decodeCallback(len, data);
    };

    /**
     * Shared sink for both software decoder callbacks. A repeat result within one press only stops
     * the decoder; the first one also stops a running UHF inventory, beeps, and sends the raw
     * bytes plus a char-per-byte string to the barcode listener.
     */
    private void decodeCallback(int length, byte[] bytes) {
        if (isResultReceived) {
            try {
                if (isAndroid8orUp()) {
                    if (mDefaultReader != null) {
                        mDefaultReader.get().getBarcodeDecoder().stopScan();
                    }
                } else {
                    if (mDefaultSoftReader != null) {
                        mDefaultSoftReader.get().stopScan();
                    }
                }
            }
            catch (Exception ex) {
                Crashlytics.getInstance().log(Log.ERROR, TAG, "ScanCallback: Could not stop scanner.");
            }
        }
        else {
            // Set before the decoder is stopped, so any result that arrives after this one within
            // the same press takes the branch above and is not delivered.
            isResultReceived = true;
            try {
                if (isAndroid8orUp()) {
                    if (mDefaultReader != null) {
                        mDefaultReader.get().getBarcodeDecoder().stopScan();
                    }
                } else {
                    if (mDefaultSoftReader != null) {
                        mDefaultSoftReader.get().stopScan();
                    }
                }
            }
            catch (Exception ex) {
                Crashlytics.getInstance().log(Log.ERROR, TAG, "ScanCallback: Could not stop scanner.");
            }

            // A barcode answer ends the press, so a running UHF inventory is stopped; tags
            // collected so far are not sent from here, though the pending 5 s auto-stop still runs
            // later.
            stopReadingUHFTags();

            playScanBeep();
            byte[] barcodeBytes;
            barcodeBytes = new byte[length];
            // Each byte becomes one char by a plain cast. ASCII bytes keep their value, but bytes
            // from 0x80 up sign-extend, so 0x80 becomes U+FF80. barcodeBytes keeps the raw bytes.
            // length must not exceed bytes.length.
            char[] rawCharArray = new char[length];
            for (int i = 0; i < length; i++) {
                barcodeBytes[i] = bytes[i];
                rawCharArray[i] = (char) bytes[i];
            }

            // Built from rawCharArray rather than decoded as UTF-8, unlike the strings made in
            // ScanBarcode2DTask and ScanBarcode1DTask.
            String barcodeString = new String(rawCharArray);
            this.listenerOnBarcodeEvent(new ScannerBaseEventArgs(barcodeBytes, barcodeString));
        }
    }

    /**
     * True for 6 s after continueReadingUHFTagMultiple starts a read; while it holds, held-key
     * repeats start no new inventory. stopReadingUHFTags clears it early.
     */
    private boolean isDebounceTagReader = false;

    /**
     * Main-looper handler that carries the 5 s auto-stop; onKeyUp removes the pending runnable
     * from it so a released key does not send results a second time.
     */
    private final Handler turnOffUHFReaderHandler = new Handler(Looper.getMainLooper());
    /**
     * Ends a UHF read that the key release did not end: stops the inventory and sends the EPCs
     * collected so far. Unlike onKeyUp, it passes the live list and does not clear it.
     */
    private final Runnable turnOffUHFReaderRunnable = new Runnable() {
        @Override
        public void run() {
            stopReadingUHFTags();
            sendTagReaderResults(tags);
        }
    };

    // RF Card
    private Thread rfidWithISO14443AThread;

    /**
     * Action broadcast to switch temperature measuring on or off with an int extra 'flag' of 1 or
     * 0; TEMPERATURE_FILTER is the action TemperatureReceiver listens for to get readings.
     */
    private static final String TEMPERATURE_FLAG = "com.rscja.android.TemperaturFlag";
    private static final String TEMPERATURE_FILTER = "com.rscja.android.Temperatur";

    /**
     * Worker for the ISO14443A reader. Each pass requests a card, reads it, and sends one message
     * to rfidWithISO14443AHandler: arg1 2 with the id for an Ultra_light card, arg1 1 with sector
     * data, or arg1 0 through nullResponse. In continuous mode it repeats while
     * isRfidWithISO14443AThreadScanning holds, pausing sleepTime after each full read.
     */
    class RFIDWithISO14443ARunnable implements Runnable {
        private boolean isContinuous;
        private long sleepTime = 1000;

        /**
         * Obtained anew at the top of each pass, so every send uses a fresh Message.
         */
        Message msg = null;

        public RFIDWithISO14443ARunnable(boolean isContinuous) {
            this.isContinuous = isContinuous;
        }

        public RFIDWithISO14443ARunnable(boolean isContinuous, int sleepTime) {
            this.isContinuous = isContinuous;
            this.sleepTime = sleepTime;
        }

        /**
         * Sends arg1 0 with an empty String; the handler's case 0 acts only on a DataTag object,
         * so this reply just beeps and logs an empty result.
         */
        private void nullResponse() {
            if (msg != null && rfidWithISO14443AHandler != null) {
                msg.arg1 = 0;
                msg.obj = "";
                rfidWithISO14443AHandler.sendMessage(msg);
            }
        }

        @Override
        public void run() {
            // A do-while, so a non-continuous worker makes exactly one attempt; each continue
            // jumps to the while test, which then ends the loop after a failure as well.
            do {
                msg = rfidWithISO14443AHandler.obtainMessage();
                SimpleRFIDEntity rfidEntity = null;
                try {
                    rfidEntity = mRFIDWithISO14443A.request();
                }
                catch (Exception ex) {
                    Crashlytics.getInstance().log(Log.ERROR, TAG, "RFIDWithISO14443A request: " + ex.getMessage());
                    nullResponse();
                    continue;
                }

                if (rfidEntity == null) {
                    nullResponse();
                    continue;
                }

                try {
                    // Ultra_light cards are sent with only their id and type; no sector is
                    // verified or read for them.
                    if ("Ultra_light".equalsIgnoreCase(rfidEntity.getType())) {
                        DataTag tag = new DataTag(rfidEntity.getId());
                        tag.tagType = rfidEntity.getType();

                        msg.arg1 = 2;
                        msg.obj = tag;
                        rfidWithISO14443AHandler.sendMessage(msg);
                        continue;
                    }
                }
                catch (Exception ex) {
                    Crashlytics.getInstance().log(Log.ERROR, TAG, "RFIDReadFailureException Ultra_light : " + ex.getMessage());
                    nullResponse();
                    continue;
                }

                // Sector cards start a DataTag from the card id and each block read below is
                // stored as hex by sector and block index.
                DataTag tag = new DataTag(rfidEntity.getId());

                // allBlocksRead turns false on any failed verify or read, but the remaining blocks are
                // still tried. The tag is sent with arg1 1 only when all 25 reads succeed: blocks
                // 0 to 2 of sectors 1 to 8, then block 0 of sector 9.
                boolean allBlocksRead = true;
                for (int i = 1; i <= 9; i++) {
                    for (int j = 0; j <= (i < 9 ? 2 : 0); j++) {
                        try {
                            // readRFIDData verifies the sector with UJTag's key and key type
                            // before each block, so a wrong key raises RFIDVerificationException
                            // instead of returning data.
                            String hexData = readRFIDData(UJTag.getKey(), UJTag.getKeyType(), i, j);
                            tag.setHexData(i, j, hexData);
                        } catch (RFIDVerificationException e) {
                            e.printStackTrace();
                            allBlocksRead = false;
                        } catch (RFIDReadFailureException e) {
                            e.printStackTrace();
                            allBlocksRead = false;
                        }
                    }
                }

                // Only a complete read is delivered; a partial read gives the same arg1 0 reply as
                // no card at all.
                if (rfidEntity != null && allBlocksRead) {
                    msg.arg1 = 1;
                    msg.obj = tag;
                    rfidWithISO14443AHandler.sendMessage(msg);
                    if (isContinuous) {
                        try {
                            // The pause follows a successful read only, so in continuous mode
                            // failed attempts loop with no delay between them.
                            Thread.sleep(sleepTime);
                        }
                        catch (InterruptedException e) {
                            Crashlytics.getInstance().log(Log.WARN, TAG, "Continuous RFID scanning interrupted.");
                        }
                    }
                }
                else {
                    nullResponse();
                }
            } while (isContinuous && isRfidWithISO14443AThreadScanning);
        }
    }

    /**
     * API 26 (Oreo) or later selects Barcode2DFactory_mtk's BarcodeDecoder; earlier versions use
     * Barcode2DWithSoft. Each barcode method branches on this same test.
     */
    public boolean isAndroid8orUp() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return true;
        }

        return false;
    }

    /**
     * Tied to the same API 26 test that picks the BarcodeDecoder path.
     */
    @Override
    public boolean delayRequired() {
        return isAndroid8orUp();
    }

    /**
     * Main-looper sink for both the ISO14443A worker and MifareClassicRunnable. Every message
     * beeps first, even a no-card reply. Cases 1 and 2, and case 0 when it carries a DataTag, post
     * the tag to the tag-scanned listener and stop a running software barcode scan, so a tag read
     * ends the press's barcode attempt.
     */
    private final Handler rfidWithISO14443AHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg != null) {
                playScanBeep();

                // Stays empty in case 2 and in case 0 without a DataTag, so the closing log line
                // then carries no detail.
                String operateResult = "";
                switch (msg.arg1) {
                    case 0:
                        // Both workers' nullResponse send an empty String, so this branch does
                        // nothing for them; a DataTag sent with arg1 0 is replaced by a new
                        // DataTag holding the message text.
                        if (msg.obj instanceof DataTag) {
                            if (StringHelper.isNullOrEmpty(operateResult)) {
                                operateResult = "Tag Format Not Implemented";
                            }

                            Crashlytics.getInstance().log(Log.DEBUG, TAG, operateResult);

                            DataTag tag = new DataTag(operateResult);
                            TagScannerEventListener.TagScannedListener onTagScanned = getTagScannedListener();
                            if (onTagScanned != null) {
                                (new Handler(Looper.getMainLooper())).post(() -> onTagScanned.onTagScanned(tag));
                            }

                            if (isAndroid8orUp()) {
                                if (mDefaultReader != null) {
                                    mDefaultReader.get().getBarcodeDecoder().stopScan();
                                }
                            } else {
                                if (mDefaultSoftReader != null) {
                                    mDefaultSoftReader.get().stopScan();
                                }
                            }
                        }
                        break;

                    case 1:
                        // parseTag turns the raw sector hex into a typed tag; when it returns null
                        // nothing is reported and the barcode scan keeps running.
                        DataTag parsedTag = DataTagHelper.parseTag((DataTag) msg.obj);
                        // String.valueOf gives the text 'null' for a null tag rather than
                        // throwing, so the log line still works.
                        operateResult = String.valueOf(parsedTag);
                        if (parsedTag != null) {
                            TagScannerEventListener.TagScannedListener onTagScanned = getTagScannedListener();
                            if (onTagScanned != null) {
                                (new Handler(Looper.getMainLooper())).post(() -> onTagScanned.onTagScanned(parsedTag));
                            }

                            if (isAndroid8orUp()) {
                                if (mDefaultReader != null) {
                                    mDefaultReader.get().getBarcodeDecoder().stopScan();
                                }
                            } else {
                                if (mDefaultSoftReader != null) {
                                    mDefaultSoftReader.get().stopScan();
                                }
                            }
                        }
                        break;
                    case 2:
                        // Ultralight tags skip parsing: the tag with its id and type is passed on
                        // as it was built in the worker.
                        if (msg.obj != null && (msg.obj instanceof DataTag)) {
                            DataTag tag = (DataTag) msg.obj;
                            TagScannerEventListener.TagScannedListener onTagScanned = getTagScannedListener();
                            if (onTagScanned != null) {
                                (new Handler(Looper.getMainLooper())).post(() -> onTagScanned.onTagScanned(tag));
                            }

                            if (isAndroid8orUp()) {
                                if (mDefaultReader != null) {
                                    mDefaultReader.get().getBarcodeDecoder().stopScan();
                                }
                            } else {
                                if (mDefaultSoftReader != null) {
                                    mDefaultSoftReader.get().stopScan();
                                }
                            }
                        }
                    default:
                        break;
                }

                Crashlytics.getInstance().log(Log.DEBUG, TAG, "RfidWithISO14443A: " + operateResult);
            }
        }
    };

    /**
     * Full constructor: it also enables temperature when requested and the device supports it, and
     * creates the scanner-id folder before opening any hardware. On the one model it checks,
     * ISO14443A is swapped for default NFC before the fields are stored.
     */
    public ScannerChainway(ScannerEventListener.BarcodeScannedListener receiver, Context context, boolean hasBarcode, RFIDType rfidType, NfcType nfcType, IFingerprintScanner fingerprintScanner, boolean shouldInitTemperature) {
        super(receiver);

        // On the C70_6735, ISO14443A RFID is replaced by the default NFC reader.
        if (rfidType == RFIDType.ISO14443A && Objects.equals(DeviceConfiguration_qcom.getModel(), "C70_6735")) {
            rfidType = RFIDType.NONE;
            nfcType = NfcType.DEFAULT;
        }
        this.nfcType = nfcType;
        this.fingerprintScanner = fingerprintScanner;
        this.rfidType = rfidType;
        this.isBarcodeEnabled = hasBarcode;
        // Needs both the request and device support; initActivityScanner and powerOff read this to
        // register or remove the temperature receiver.
        this.isTemperatureEnabled = shouldInitTemperature && temperatureSupported();

        // An Activity receiver is kept as _activity and also becomes the context, which NFC
        // detection, the UHF progress dialog and the snackbars need; with only a plain context
        // those UI steps are skipped.
        if (receiver instanceof Activity) {
            this._activity = new WeakReference<>((Activity) receiver);
            this._context = new WeakReference<>(getActivity());
        } else if (context != null) {
            this._context = new WeakReference<>(context);
        }

        // The '.2DScannerId' folder is made before any reader opens; the second constructor skips
        // this step.
        createDir();

        initActivityScanner();
    }

    /**
     * Variant that also takes hasSoftwareScan, which selects the software decoder path in
     * openBarcodeScanner; it never enables temperature and does not create the folder.
     */
    public ScannerChainway(ScannerEventListener.BarcodeScannedListener receiver, Context context, boolean hasBarcode, boolean hasSoftwareScan, RFIDType rfidType, NfcType nfcType, IFingerprintScanner fingerprintScanner) {
        super(receiver);

        // On the C70_6735, ISO14443A RFID is replaced by the default NFC reader.
        if (rfidType == RFIDType.ISO14443A && "C70_6735".equals(DeviceConfiguration_qcom.getModel())) {
            rfidType = RFIDType.NONE;
            nfcType = NfcType.DEFAULT;
        }
        this.nfcType = nfcType;
        this.fingerprintScanner = fingerprintScanner;
        this.rfidType = rfidType;
        this.isBarcodeEnabled = hasBarcode;
        this.isSoftwareScanEnabled = hasSoftwareScan;
        this.isTemperatureEnabled = false;

        if (receiver instanceof Activity) {
            this._activity = new WeakReference<>((Activity) receiver);
            this._context = new WeakReference<>(getActivity());
        } else if (context != null) {
            this._context = new WeakReference<>(context);
        }

        initActivityScanner();
    }

    /**
     * Opens each enabled feature in turn: barcode, RFID, fingerprint, NFC, temperature. Barcode
     * and RFID opening finish on background tasks or retries, so this returns before those readers
     * are ready.
     */
    private void initActivityScanner() {
        if (_context == null)
            return;

        Crashlytics.getInstance().log(Log.INFO, TAG, "initActivityScanner: isBarcodeEnabled = " + (isBarcodeEnabled ? "YES" : "NO") + " isRFIDEnabled = " + (isRFIDEnabled() ? "YES" : "NO") + " isFingerprintEnabled = " + (isFingerprintEnabled() ? "YES" : "NO"));

        // The 1D path is chosen when the model name contains 'C4000' and the manufacturer matches
        // 'alps' without regard to case; once set, the check is not repeated.
        if (!is1DScanner) {
            String model = BuildHelper.getDeviceModel();
            String manufacturer = BuildHelper.getDeviceManufacturer();

            if (model.contains("C4000") && "alps".equalsIgnoreCase(manufacturer))
                is1DScanner = true;
        }

        if (isBarcodeEnabled) {
            // Opening here does not scan; scanBarcode passes onBarcodeScannerOpenedAndScanRequired
            // instead when it must open a reader first.
            openBarcodeScanner(this::onBarcodeScannerOpened, this::onBarcodeScannerFailedToOpen);
        }

        if (isRFIDEnabled()) {
            openRFIDScanner();
        }

        if (isFingerprintEnabled()) {
            openFingerprintScanner();
        }

        // Only the context is needed to get the adapter; enabling detection also needs a resumed
        // activity, done in openNfcScanner or onResume.
        if (isNfcEnabled())
            openNfcScanner(_context.get());

        if (isTemperatureEnabled)
            openTemperatureScanner();
    }

    /**
     * Closes each enabled reader after the base class powers off. NFC is not touched here; onPause
     * disables its detection.
     */
    @Override
    public void powerOff() {
        super.powerOff();
        if (isBarcodeEnabled)
            closeBarcodeScanner();
        if (isRFIDEnabled())
            closeRFIDScanner();
        if (isFingerprintEnabled())
            closeFingerprintScanner();

        // autoPrinter is only set by print, so the printer is closed only after a print job has
        // been started; being static, it may come from another instance.
        if (autoPrinter != null) {
            closePrinter();
            autoPrinter = null;
        }

        if (isTemperatureEnabled)
            closeTemperatureScanner();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * NFC foreground dispatch is turned on 750 ms later rather than at once; the delayed task
     * rechecks that NFC is wanted, not already on, and that an activity exists.
     */
    @Override
    public void onResume(Context context) {
        super.onResume(context);

        _isResumed = true;

        // Enable NFC detection after a short delay.
        (new Handler(Looper.getMainLooper())).postDelayed(() -> {
            try {
                Activity activity = getActivity();
                if (isNfcEnabled() && !_isNfcDetectionEnabled && activity != null)
                    enableNfcDetection(activity);
            } catch (Exception ex) {
                Logger.e(TAG, "enableNfcDetection onResume", ex);
            }
        }, 750);
    }

    /**
     * Foreground dispatch must be disabled before the activity finishes pausing, so this runs
     * before super.onPause.
     */
    @Override
    public void onPause() {
        if (isNfcEnabled() && _isNfcDetectionEnabled)
            disableNfcDetection(getActivity());
        _isResumed = false;

        super.onPause();
    }

    /**
     * enableNfcDetection uses FLAG_ACTIVITY_SINGLE_TOP, so tags reach the running activity as new
     * intents here.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // NFC Tag Handler
        resolveIntent(intent);
    }

    /**
     * Static folder path shared by the folder helper and the retrying software open; created
     * lazily on first use.
     */
    static File dir;

    /**
     * Makes the '.2DScannerId' folder at the root of external storage when it is absent. A failed
     * mkdirs is only logged, so callers carry on without it.
     */
    public static void createDir() {
        if (dir == null)
            dir = new File(Environment.getExternalStorageDirectory() + File.separator + ".2DScannerId");
        if (!dir.exists()) {
            boolean res = dir.mkdirs();
            if (!res) {
                Logger.e("createDir", "Failed to create directory");
            }
        }
    }

    /**
     * Starts one scan on whichever reader is open. Without a software decoder instance it falls
     * back to the 2D reader, then the 1D reader, each on an AsyncTask; otherwise it sets decoder
     * parameters and starts the software scan, whose result arrives through the callbacks. When
     * nothing is open it opens first and scans from the success callback.
     */
    @Override
    public void scanBarcode() {
        try {
            if (isOpen) {
                // Reached when neither software decoder reference holds an instance, as after
                // closeBarcodeScanner or when the 1D or 2D hardware path did the opening.
                if ((mDefaultReader == null || mDefaultReader.get() == null) && (mDefaultSoftReader == null || mDefaultSoftReader.get() == null)) {
                    if (m2DBarcodeReader != null) {
                        if (isOpen)
                            new ScanBarcode2DTask().execute();
                        else
                            new InitBarcode2DTask().execute();
                    } else if (m1DBarcodeReader != null) {
                        new ScanBarcode1DTask().execute();
                    }

                    return;
                }

                if (isAndroid8orUp()) {
                    BarcodeDecoder barcodeDecoder = mDefaultReader.get().getBarcodeDecoder();

                    // The same four parameter numbers and values are applied before every scan on
                    // both decoder types, then the callback is attached and the scan started.
                    barcodeDecoder.setParameter(324, 1);
                    barcodeDecoder.setParameter(300, 0);
                    barcodeDecoder.setParameter(361, 10);
                    barcodeDecoder.setParameter(298, 10);
                    barcodeDecoder.setDecodeCallback(mDecodeCallback);
                    barcodeDecoder.startScan();
                } else {
                    Barcode2DWithSoft softReader = mDefaultSoftReader.get();
                    softReader.setParameter(324, 1);
                    softReader.setParameter(300, 0);
                    softReader.setParameter(361, 10);
                    softReader.setParameter(298, 10);
                    softReader.setScanCallback(mScanCallback);
                    softReader.scan();
                }
            }
            else {
                // Scanner not open. Attempt to open, and when successful, perform scan.
                openBarcodeScanner(this::onBarcodeScannerOpenedAndScanRequired, this::onBarcodeScannerFailedToOpen);
            }
        }
        catch (Exception ex) {
            // Any exception here is recorded and the press produces no barcode.
            Crashlytics.getInstance().recordException(ex);
        }
    }

    private void onBarcodeScannerOpened() {
        Crashlytics.getInstance().log(Log.DEBUG, TAG, "onBarcodeScannerOpened");
    }

    /**
     * Used only when scanBarcode found the reader closed; each open path sets isOpen before
     * posting success, so the second scanBarcode call takes the scan branch.
     */
    private void onBarcodeScannerOpenedAndScanRequired() {
        onBarcodeScannerOpened();
        scanBarcode();
    }

    private void onBarcodeScannerFailedToOpen() {
        Crashlytics.getInstance().log(Log.ERROR, TAG, "Error connecting to barcode service. Parameters and callbacks not set!");
    }

    /**
     * Stores the listeners for this opening, then picks one path: 1D reader, the software decoder
     * when software scan is enabled, or the 2D reader. The 1D and 2D paths report through
     * openedListener or errorListener; the software path reports only success, falling back to the
     * 2D reader on failure.
     */
    private void openBarcodeScanner(ScannerEventListener.BarcodeReaderOpenedListener successListener, ScannerEventListener.BarcodeReaderErrorListener errorListener) {
        setBarcodeOpenedEventListeners(successListener, errorListener);

        if (is1DScanner)
            openBarcode1D();
        else {
            if (isSoftwareScanEnabled) {
                openBarcode2DWithSoft();
            } else
                openBarcode2D();
        }
    }

    /**
     * Retry path for the software decoder. Each failed try reschedules itself 200 ms later with
     * attempt plus one; when attempt 3 also fails, the decoder reference is dropped and the
     * hardware 2D reader is opened. Starting from 0 that is four tries, 0 to 3, with three 200 ms
     * gaps, about 600 ms in total.
     */
    private void openBarcode2DWithSoft(int attempt) {
        // Cleared first so an exception anywhere below leaves the retry check at the end seeing
        // false.
        isOpen = false;
        try {
            BarcodeUtility.getInstance().setBarcodeEncodingFormat(OpenItemSDK.getContext(), 1);
            if (isAndroid8orUp()) {
                // The instance is kept across retries; only the final failure sets the reference
                // to null.
                if (mDefaultReader == null)
                    mDefaultReader = new WeakReference<>(Barcode2DFactory_mtk.getInstance());
            } else {
                if (mDefaultSoftReader == null)
                    mDefaultSoftReader = new WeakReference<>(Barcode2DWithSoft.getInstance());
            }

            try {
                if (dir == null)
                    dir = new File(Environment.getExternalStorageDirectory() + File.separator + ".2DScannerId");
                // createNewFile returns false when the path already exists, and only then is
                // createDir called; when nothing exists yet, a plain file is created at that path
                // instead.
                if (!dir.createNewFile())
                    createDir();
            } catch (IOException ex) {
                Crashlytics.getInstance().log(Log.ERROR, TAG, "ScannerCameraIdFile: " + ex);
            }

            if (isAndroid8orUp()) {
                // On API 26+ a decoder that is already open counts as success without opening
                // again.
                if (!mDefaultReader.get().getBarcodeDecoder().isOpen())
                    isOpen = mDefaultReader.get().getBarcodeDecoder().open(_context.get());
                else
                    isOpen = true;
            } else {
                isOpen = mDefaultSoftReader.get().open(_context.get());
            }

            if (isOpen) {
                BarcodeUtility.getInstance().setBarcodeEncodingFormat(OpenItemSDK.getContext(), 1);
                Crashlytics.getInstance().log(Log.DEBUG, TAG, "Successfully opened Barcode2DWithSoft.");

                // Success is posted to the main looper whichever thread ran the open, since
                // retries run from a main-looper handler.
                if (openedListener != null) {
                    (new Handler(Looper.getMainLooper())).post(openedListener::onSuccess);
                }
            } else {
                Crashlytics.getInstance().log(Log.ERROR, TAG, "Error connecting to Barcode2DWithSoft service. Results will not be delivered!");
            }
        } catch (Exception e) {
            Log.d(TAG, "openBarcode2DWithSoft: ", e);
            Crashlytics.getInstance().log(Log.DEBUG, TAG, "Failed to get Barcode2DWithSoft instance.");
        }

        // The retry is posted rather than called directly, so each attempt runs later on the main
        // looper and this call returns at once.
        if (!isOpen) {
            if (attempt >= 3) {
                if (isAndroid8orUp()) {
                    mDefaultReader = null;
                } else {
                    mDefaultSoftReader = null;
                }

                openBarcode2D();
            }
            else {
                Log.d("Scanner", "Retry Attempt: " + attempt);
                new Handler(Looper.getMainLooper()).postDelayed(() -> openBarcode2DWithSoft(attempt + 1), 200);
            }
        }
    }

    /**
     * First try at the software decoder: it ensures the instance, creates the scanner-id file in
     * two places, opens the decoder with the held context, and on failure hands over to the
     * numbered retries from attempt 0. A failed open is therefore tried five times in all before
     * the 2D reader is used.
     */
    private void openBarcode2DWithSoft() {
        Log.d("Scanner", "Attempt to Initialize Barcode 2D with Soft");
        isOpen = false;
        try {
            if (isAndroid8orUp()) {
                if (mDefaultReader == null) {
                    BarcodeUtility.getInstance().setBarcodeEncodingFormat(OpenItemSDK.getContext(), 1);
                    mDefaultReader = new WeakReference<>(Barcode2DFactory_mtk.getInstance());
                }
            } else {
                if (mDefaultSoftReader == null) {
                    BarcodeUtility.getInstance().setBarcodeEncodingFormat(OpenItemSDK.getContext(), 1);
                    mDefaultSoftReader = new WeakReference<>(Barcode2DWithSoft.getInstance());
                }
            }

            try {
                // This copy is made only when StorageManager has an instance; the fixed path below
                // is tried regardless.
                if (StorageManager.getInstance() != null) {
                    String cameraIdPath = Environment.getExternalStorageDirectory() + File.separator + ".2DScannerId";
                    File file = new File(cameraIdPath);

                    boolean res = file.createNewFile();
                    Crashlytics.getInstance().log(Log.DEBUG, TAG, "ScannerCameraIdFile: " + res);
                }
            } catch (Exception ex) {
                Crashlytics.getInstance().log(Log.ERROR, TAG, "ScannerCameraIdFile: " + ex);
            }

            try {
                boolean res;
                // A second copy at a fixed storage path; any failure, such as that directory being
                // absent, is logged and ignored.
                String cameraIdPath = "/storage/sdcard0/.2DScannerId";
                File file = new File(cameraIdPath);

                res = file.createNewFile();
                Crashlytics.getInstance().log(Log.DEBUG, TAG, "ScannerCameraIdFile: " + res);
            } catch (Exception ex) {
                Crashlytics.getInstance().log(Log.ERROR, TAG, "ScannerCameraIdFile: " + ex);
            }

            if (isAndroid8orUp()) {
                if (!mDefaultReader.get().getBarcodeDecoder().isOpen())
                    isOpen = mDefaultReader.get().getBarcodeDecoder().open(_context.get());
                else
                    isOpen = true;
            }
            else
                isOpen = mDefaultSoftReader.get().open(_context.get());

            if (isOpen) {
                BarcodeUtility.getInstance().setBarcodeEncodingFormat(OpenItemSDK.getContext(), 1);
                Crashlytics.getInstance().log(Log.DEBUG, TAG, "Successfully opened Barcode2DWithSoft.");

                if (openedListener != null) {
                    (new Handler(Looper.getMainLooper())).post(openedListener::onSuccess);
                }
            }
            else {
                Crashlytics.getInstance().log(Log.ERROR, TAG, "Error connecting to Barcode2DWithSoft service. Results will not be delivered!");
            }
        } catch (Exception e) {
            Log.d(TAG, "openBarcode2DWithSoft: ", e);
            Crashlytics.getInstance().log(Log.DEBUG, TAG, "Failed to get Barcode2DWithSoft instance.");
        }

        if (!isOpen) {
            // Retries start at attempt 0 even though this call was already one try.
            openBarcode2DWithSoft(0);
        }
    }

    /**
     * Gets the 1D instance and opens it on InitBarcode1DTask, whose onPostExecute sets isOpen and
     * calls the listeners. A ConfigurationException drops the instance and posts failure.
     */
    private void openBarcode1D() {
        try {
            if (m1DBarcodeReader == null)
                m1DBarcodeReader = Barcode1D.getInstance();

            Crashlytics.getInstance().log(Log.DEBUG, TAG, "Got Barcode1D instance.");
            new InitBarcode1DTask().execute();
        } catch (ConfigurationException ex) {
            Crashlytics.getInstance().log(Log.ERROR, TAG, "Error configuring Barcode1D. Results will not be delivered!");
            m1DBarcodeReader = null;
            if (errorListener != null) {
                (new Handler(Looper.getMainLooper())).post(errorListener::onFailedToOpen);
            }
        }
    }

    /**
     * Hardware 2D path, also the fallback when the software decoder fails. The instance and its
     * setTimeOut(1000) are made only once; the encoding format is set again before and after
     * starting the open task and inside it. A ConfigurationException drops the instance and posts
     * failure.
     */
    private void openBarcode2D() {
        try {
            if (m2DBarcodeReader == null) {
                BarcodeUtility.getInstance().setBarcodeEncodingFormat(OpenItemSDK.getContext(), 1);
                m2DBarcodeReader = Barcode2D.getInstance();
                m2DBarcodeReader.setTimeOut(1000);
            }
            BarcodeUtility.getInstance().setBarcodeEncodingFormat(OpenItemSDK.getContext(), 1);
            Crashlytics.getInstance().log(Log.DEBUG, TAG, "Got Barcode2D instance.");
            new InitBarcode2DTask().execute();

            BarcodeUtility.getInstance().setBarcodeEncodingFormat(OpenItemSDK.getContext(), 1);
        } catch (ConfigurationException ex) {
            Crashlytics.getInstance().log(Log.ERROR, TAG, "Error configuring Barcode2D. Results will not be delivered!");
            m2DBarcodeReader = null;
            if (errorListener != null) {
                (new Handler(Looper.getMainLooper())).post(errorListener::onFailedToOpen);
            }
        }
    }

    /**
     * Runs the blocking 2D scan off the main thread; a closed or missing reader yields null. A
     * null or empty result is only logged, and any result is dropped when another reader has
     * already answered this press.
     */
    public class ScanBarcode2DTask extends AsyncTask<String, Integer, byte[]> {
        @Override
        protected byte[] doInBackground(String... params) {
            if (isOpen && m2DBarcodeReader != null)
                return m2DBarcodeReader.scanBarcode();
            return null;
        }

        @Override
        protected void onPostExecute(byte[] result) {
            super.onPostExecute(result);
            if (isResultReceived)
                return;

            if (result != null && result.length != 0) {
                isResultReceived = true;
                playScanBeep();
                // Decoded as UTF-8 here, unlike decodeCallback's one-char-per-byte string.
                String barcodeString = new String(result, StandardCharsets.UTF_8);
                listenerOnBarcodeEvent(new ScannerBaseEventArgs(result, barcodeString));
                return;
            }

            Crashlytics.getInstance().log(Log.WARN, TAG, "ScanBarcode2DTask got empty result.");
        }
    }

    /**
     * Opens the 2D reader in the background; the outcome sets isOpen on the main thread and posts
     * openedListener or errorListener to match.
     */
    public class InitBarcode2DTask extends AsyncTask<String, Integer, Boolean> {
        @Override
        protected Boolean doInBackground(String... params) {
            BarcodeUtility.getInstance().setBarcodeEncodingFormat(OpenItemSDK.getContext(), 1);
            return m2DBarcodeReader != null && m2DBarcodeReader.open();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            isOpen = result;

            if (isOpen) {
                BarcodeUtility.getInstance().setBarcodeEncodingFormat(OpenItemSDK.getContext(), 1);
                Crashlytics.getInstance().log(Log.DEBUG, TAG, "Successfully opened Barcode2D.");

                if (openedListener != null) {
                    (new Handler(Looper.getMainLooper())).post(openedListener::onSuccess);
                }
            } else {
                Crashlytics.getInstance().log(Log.ERROR, TAG, "Error connecting to Barcode2D service. Results will not be delivered!");
                if (errorListener != null) {
                    (new Handler(Looper.getMainLooper())).post(errorListener::onFailedToOpen);
                }
            }

        }
    }

    /**
     * The 1D reader returns a String; an empty string means no read, and is also returned when the
     * reader is closed or missing.
     */
    public class ScanBarcode1DTask extends AsyncTask<String, Integer, String> {
        @Override
        protected String doInBackground(String... params) {
            if (isOpen && m1DBarcodeReader != null)
                return m1DBarcodeReader.scan();
            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (isResultReceived)
                return;

            if (TextUtils.isEmpty(result)) {
                Crashlytics.getInstance().log(Log.WARN, TAG, "ScanBarcode1DTask got empty result.");
                return;
            }

            isResultReceived = true;
            playScanBeep();
            // The event bytes are the UTF-8 encoding of the result, not the reader's raw bytes.
            byte[] bytes = result.getBytes(StandardCharsets.UTF_8);
            listenerOnBarcodeEvent(new ScannerBaseEventArgs(bytes, result));
        }
    }

    /**
     * Opens the 1D reader in the background; like InitBarcode2DTask, the result sets isOpen and
     * picks the listener on the main thread.
     */
    public class InitBarcode1DTask extends AsyncTask<String, Integer, Boolean> {
        @Override
        protected Boolean doInBackground(String... params) {
            return m1DBarcodeReader != null && m1DBarcodeReader.open();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            isOpen = result;

            if (isOpen) {
                Crashlytics.getInstance().log(Log.DEBUG, TAG, "Successfully opened Barcode1D.");

                if (openedListener != null) {
                    (new Handler(Looper.getMainLooper())).post(openedListener::onSuccess);
                }
            } else {
                Crashlytics.getInstance().log(Log.ERROR, TAG, "Error connecting to Barcode1D service. Results will not be delivered!");
                if (errorListener != null) {
                    (new Handler(Looper.getMainLooper())).post(errorListener::onFailedToOpen);
                }
            }
        }
    }

    /**
     * Stops and closes whichever barcode readers exist. The software decoder is closed in a loop
     * of up to 20 close calls 100 ms apart, ending once it reports closed (or powered off below
     * API 26), its reference is gone, or an exception occurs, so this can block about 2 s on the
     * calling thread.
     */
    private void closeBarcodeScanner() {
        if (isAndroid8orUp()) {
            if (mDefaultReader != null) {
                try {
                    mDefaultReader.get().getBarcodeDecoder().stopScan();
                } catch (Exception ignore) {
                }

                int count = 0;
                while (true) {
                    try {
                        // count is checked before each close, so at most 20 closes and 20 sleeps
                        // run.
                        if (mDefaultReader == null || mDefaultReader.get() == null || !mDefaultReader.get().getBarcodeDecoder().isOpen() || count >= 20)
                            break;

                        try {
                            mDefaultReader.get().getBarcodeDecoder().close();

                            try {
                                // Passes the decoder, the name 'context' and null to
                                // ScanHelper.setInstanceValue after each close; a failure is
                                // recorded and the loop goes on.
                                ScanHelper.setInstanceValue(mDefaultReader.get().getBarcodeDecoder(), "context", null);
                            } catch (Exception ex) {
                                Crashlytics.getInstance().recordException(ex);
                            }
                        } catch (Exception ignore) {
                        }


                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException ignore) {
                            ignore.printStackTrace();
                        }

                        count += 1;
                    } catch (Exception ignore) {
                        break;
                    }
                }

                // The reference is dropped even if the decoder never reported closed, so the next
                // open builds a new instance.
                mDefaultReader = null;
                Crashlytics.getInstance().log(Log.DEBUG, TAG, "Closed default barcode reader.");
            }
        } else {
            if (mDefaultSoftReader != null) {
                try {
                    mDefaultSoftReader.get().stopScan();
                } catch (Exception ignore) {
                }

                int count = 0;
                while (true) {
                    try {
                        if (mDefaultSoftReader == null || mDefaultSoftReader.get() == null || !mDefaultSoftReader.get().isPowerOn() || count >= 20)
                            break;

                        try {
                            mDefaultSoftReader.get().close();

                            try {
                                ScanHelper.setInstanceValue(mDefaultSoftReader.get(), "context", null);
                            } catch (Exception ex) {
                                Crashlytics.getInstance().recordException(ex);
                            }
                        } catch (Exception ignore) {
                        }


                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException ignore) {
                            ignore.printStackTrace();
                        }

                        count += 1;
                    } catch (Exception ignore) {
                        break;
                    }
                }

                mDefaultSoftReader = null;
                Crashlytics.getInstance().log(Log.DEBUG, TAG, "Closed default barcode reader.");
            }
        }

        if (m2DBarcodeReader != null) {
            try {
                m2DBarcodeReader.close();
                m2DBarcodeReader = null;
                Crashlytics.getInstance().log(Log.DEBUG, TAG, "Closed 2DBarcodeReader.");
            } catch (Exception ignore) {
            }
        }

        if (m1DBarcodeReader != null) {
            try {
                m1DBarcodeReader.close();
                m1DBarcodeReader = null;
                Crashlytics.getInstance().log(Log.DEBUG, TAG, "Closed 1DBarcodeReader.");
            } catch (Exception ignore) {
            }
        }

        try {
            Runtime.getRuntime().gc();
        } catch (Exception ignore) {
        }

        // With isOpen false, the next scanBarcode opens a reader before scanning.
        isOpen = false;
    }

    /**
     * Key codes treated as scan triggers; the array is rebuilt on each call. Only these codes
     * start scans in onKeyDown or end a UHF read in onKeyUp.
     */
    private static boolean isSupportedKeyCode(int keyCode) {
        int[] chainwayKeyCodes = new int[] { 139, 136, 137, 280, 291, 293 };
        return ArrayUtils.contains(chainwayKeyCodes, keyCode);
    }

    @Override
    public boolean isKeyDownSupported() {
        return true;
    }

    /**
     * Key 142 checks temperature when supported and then goes on to the trigger test and super.
     * For a trigger, the first press (repeat count 0) clears isResultReceived, starts the barcode
     * and RFID reads together and consumes the event; auto-repeats while held only try to resume
     * UHF reading and are passed to super.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == 142 && temperatureSupported()) {
            checkTemperature();
        }

        if (isSupportedKeyCode(keyCode)) {
            Crashlytics.getInstance().log(Log.VERBOSE, TAG, "onKeyDown: " + event.getRepeatCount());

            if (event.getRepeatCount() == 0) {
                isResultReceived = false;

                if (isBarcodeEnabled) {
                    scanBarcode();
                }

                if (isRFIDEnabled()) {
                    if (rfidType == RFIDType.UHF) {
                        // When an inventory is already running the press goes to
                        // continueReadingUHFTagMultiple, which does nothing while reading.
                        if (!isReadingTags) {
                            readUHFTagMultiple();
                        } else {
                            continueReadingUHFTagMultiple();
                        }
                    } else {
                        // Any RFID type other than UHF goes to the ISO14443A worker.
                        scanRFIDWithISO14443A();
                    }
                }

                return true;
            }
            else {
                // A held trigger can restart UHF reading once the 5 s read has ended, at most once
                // per 6 s debounce window.
                if (isRFIDEnabled() && rfidType == RFIDType.UHF && !isDebounceTagReader) {
                    continueReadingUHFTagMultiple();
                }
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Releasing a trigger ends a UHF read at once: the pending 5 s auto-stop is removed so results
     * are not sent twice, the inventory is stopped, and the EPCs collected so far are sent.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (isSupportedKeyCode(keyCode) && isRFIDEnabled() && rfidType == RFIDType.UHF) {
            turnOffUHFReaderHandler.removeCallbacks(turnOffUHFReaderRunnable);
            stopReadingUHFTags();

            // A copy is sent because the listener runs later from a posted task, after the live
            // list has been emptied below for the next press.
            sendTagReaderResults(new ArrayList<>(tags));
            if(tags != null)
                tags.clear();
            else
                tags = new ArrayList<>();
        }

        return super.onKeyUp(keyCode, event);
    }

    /**
     * Gets the reader for the configured type and runs its init task. For UHF, if getInstance
     * succeeds but setPower throws, the reader is still kept and init still runs; any other type
     * opens nothing.
     */
    private void openRFIDScanner() {
        switch (rfidType) {
            case UHF: {
                try {
                    mUHFReader = RFIDWithUHFUART.getInstance();
                    mUHFReader.setPower(8);
                } catch (Exception ex) {
                    Crashlytics.getInstance().log(Log.ERROR, TAG, "RFIDWithUHF error: " + ex.getMessage());
                }

                if (mUHFReader != null) {
                    new InitUHFTask().execute();
                }
            }
            break;

            case ISO14443A: {
                try {
                    mRFIDWithISO14443A = RFIDWithISO14443A.getInstance();
                } catch (Exception ex) {
                    Crashlytics.getInstance().log(Log.ERROR, TAG, "RFIDWithISO14443A error: " + ex.getMessage());
                }

                if (mRFIDWithISO14443A != null) {
                    new InitRFIDWithISO14443ATask().execute();
                }
            }
            break;

            default:
                break;
        }
    }

    /**
     * Frees both readers when present; the fields stay set until onDestroy clears them.
     */
    private void closeRFIDScanner() {
        if (mUHFReader != null) {
            stopReadingUHFTags();
            mUHFReader.free();
        }

        if (mRFIDWithISO14443A != null) {
            mRFIDWithISO14443A.free();
        }
    }

    /**
     * Printer state is static: one printer, one set of settings and one job flag for the whole
     * process, shared by every instance and by AutoPrinter.
     */
    private static Printer mPrinter;
    /**
     * True while a print job should go on; AutoPrinter's loops stop when it is false, printFeed is
     * skipped when it is false, and closePrinter clears it.
     */
    private static boolean running = false;
    /**
     * Record the last statuses so CallBack can tell a recovery from low paper ('Printing') from a
     * second normal status ('DONE').
     */
    private static boolean isLackofpaper, isNORMAL;
    /**
     * Buffer-ready flag: text chunks are sent only while true. UNLEISURED clears it, LEISURE sets
     * it, and openPrinter's 'IsLeisure' setting can override it.
     */
    private static boolean isLeisure = true;

    /**
     * Defaults used until openPrinter reads matching settings; being static, a value once set
     * persists for later jobs.
     */
    private static int speed = 1;
    private static int gray = 3;
    private static int leftMargin;
    private static int rightMargin;
    /**
     * Restored after feeds and pictures, which change row spacing for their own output.
     */
    private static int rowSpacing = 33;

    /**
     * Last job thread started; powerOff takes a non-null value as the sign a printer was opened.
     */
    private static AutoPrinter autoPrinter;

    /**
     * Opens the printer with an empty settings object, so the stored static settings apply, then
     * starts a job. The job runs on its own thread, so this returns before printing ends; only an
     * exception escaping the start closes the printer.
     */
    @Override
    public synchronized void printToPrinter(JSONObject jsonData) {
        try {
            openPrinter(new JSONObject());
            print(jsonData);
        }
        catch (Exception ex) {
            closePrinter();
            Crashlytics.getInstance().log(Log.ERROR, TAG, "printToPrinter error: " + ex.getMessage());
        }
    }

    /**
     * Wraps the text under 'TextData' so print takes its plain-text path. openPrinter is outside
     * the try, so an exception escaping it reaches the caller.
     */
    @Override
    public synchronized void printToPrinter(String textData) {
        openPrinter(new JSONObject());

        try {
            JSONObject dataObject = new JSONObject();
            dataObject.put("TextData", textData);
            print(dataObject);
        }
        catch (Exception ex) {
            Crashlytics.getInstance().log(Log.ERROR, TAG, "printToPrinter error: " + ex.getMessage());
            closePrinter();
        }
    }

    /**
     * Reads optional settings into the static fields, then gets the printer, installs CallBack for
     * status events, and runs init(0) and initParameters. A bad value stops before the printer is
     * touched, but values read before it stay applied; absent keys keep earlier values.
     */
    public void openPrinter(JSONObject printerSettings) {
        try {
            if (printerSettings.has("IsLeisure"))
                isLeisure = printerSettings.getBoolean("IsLeisure");

            if (printerSettings.has("Speed"))
                speed = printerSettings.getInt("Speed");

            if (printerSettings.has("Gray"))
                gray = printerSettings.getInt("Gray");

            if (printerSettings.has("LeftMargin"))
                leftMargin = printerSettings.getInt("LeftMargin");

            if (printerSettings.has("RightMargin"))
                rightMargin = printerSettings.getInt("RightMargin");

            if (printerSettings.has("RowsSpacing"))
                rowSpacing = printerSettings.getInt("RowsSpacing");
        }
        catch (JSONException ex) {
            Crashlytics.getInstance().log(Log.ERROR, TAG, "openPrinter error: " + ex.getMessage());
            return;
        }

        try {
            mPrinter = Printer.getInstance();
            mPrinter.setPrinterStatusCallBack(new CallBack());
            mPrinter.setPrinterStatusCallBackEnable(true);
            mPrinter.init(0);
        }
        catch (ConfigurationException ex) {
            Crashlytics.getInstance().log(Log.ERROR, TAG, "openPrinter error: " + ex.getMessage());
            return;
        }

        initParameters();
    }

    /**
     * Replaces CallBack with the caller's status callback; a later openPrinter installs CallBack
     * again.
     */
    @Override
    public void setPrinterCallback(Printer.PrinterStatusCallBack callback) {
        try {
            mPrinter = Printer.getInstance();
            mPrinter.setPrinterStatusCallBack(callback);
            mPrinter.setPrinterStatusCallBackEnable(true);
        }
        catch (ConfigurationException ex) {
            Crashlytics.getInstance().log(Log.ERROR, TAG, "setPrinterCallback error: " + ex.getMessage());
        }
    }

    /**
     * Pushes the stored settings to the printer; the gray level goes out as gray + 1, so the
     * default 3 becomes 4. mPrinter must already be set, as openPrinter does first.
     */
    public void initParameters() {
        mPrinter.setPrintRowSpacing(rowSpacing);
        mPrinter.setPrintLeftMargin(leftMargin);
        mPrinter.setPrintRightMargin(rightMargin);
        mPrinter.setPrintGrayLevel(gray + 1);
        mPrinter.setPrintSpeed(speed);
    }

    /**
     * Turns status events into toasts through sendMessage and keeps the static flags. NORMAL after
     * low paper says 'Printing'; NORMAL after another NORMAL says 'DONE'; the first NORMAL, or one
     * after any other fault, shows nothing.
     */
    class CallBack implements Printer.PrinterStatusCallBack {

        @Override
        public void message(Printer.PrinterStatus status) {
            switch (status) {
                case NORMAL:
                    if (isLackofpaper)
                        sendMessage("Printing");
                    else if (isNORMAL)
                        sendMessage("DONE");

                    isLackofpaper = false;
                    isNORMAL = true;
                    break;
                case OVERHEATING:
                    isNORMAL = false;
                    sendMessage("Printer overheated");
                    break;
                case OVERPRESSURE:
                    isNORMAL = false;
                    sendMessage("Overvoltage on Printer");
                    break;
                case PAPERFINISH:
                    isNORMAL = false;
                    sendMessage("Out of paper");
                    break;
                case SLICINGERROR:
                    isNORMAL = false;
                    sendMessage("Slicing Error");
                    break;
                case LACKOFPAPER:
                    isNORMAL = false;
                    isLackofpaper = true;
                    sendMessage("Low on paper");
                    break;
                case PAPERSTUCK:
                    isNORMAL = false;
                    sendMessage("Paperjam");
                    break;
                case CANCELPAPER:
                    isNORMAL = false;
                    sendMessage("User did not feed paper");
                    break;
                // Only UNLEISURED and LEISURE change isLeisure, which pauses and resumes the
                // sending of text chunks in AutoPrinter.
                case UNLEISURED:
                    isNORMAL = false;
                    isLeisure = false;
                    sendMessage("Printer buffer full");
                    break;
                case LEISURE:
                    isLeisure = true;
                    sendMessage("Buffer Online");
                    break;
                case PRESSUREAXISOPEN:
                    isNORMAL = false;
                    sendMessage("Printer shaft open");
                    break;
            }
        }
    }

    /**
     * Print job thread. Plain text is sent in 50-character chunks, with a 100 ms sleep after each
     * try; a JSON array is walked item by item, each with a type of 'feed', 'format', 'text' (the
     * default) or 'image'. With isContinuous the whole job repeats while running holds; afterwards
     * two feeds run and running is cleared.
     */
    class AutoPrinter extends Thread {
        String data;
        JSONArray jData;
        boolean isContinuous;
        int size = 50;

        private AutoPrinter(String data, JSONArray jData, boolean isContinuous) {
            this.isContinuous = isContinuous;
            this.data = data;
            this.jData = jData;
        }

        @Override
        public void run() {
            mPrinter.clearCache();
            do {
                if (jData != null) {
                    for (int i = 0; i < jData.length(); i++) {
                        try {
                            // Null items are skipped; an item that is not a JSONObject fails the
                            // cast and is skipped silently by the outer catch.
                            if (jData.get(i) == null) {
                                continue;
                            }

                            try {
                                JSONObject jObject = (JSONObject) jData.get(i);

                                String type = "text";
                                if (jObject.has("type"))
                                    type = jObject.getString("type");

                                String data = "";
                                if (jObject.has("data"))
                                    data = jObject.getString("data");

                                if (type.equalsIgnoreCase("feed")) {
                                    printFeed();
                                } else if (type.equalsIgnoreCase("format")) {
                                    boolean isItalic = false, isFrame = false, isBold = false,
                                            isDoubleWidth = false, isDoubleHigh = false,
                                            isWhite = false, isUnderline = false;

                                    if (jObject.has("isItalic"))
                                        isItalic = jObject.getBoolean("isItalic");

                                    if (jObject.has("isFrame"))
                                        isFrame = jObject.getBoolean("isFrame");

                                    if (jObject.has("isBold"))
                                        isBold = jObject.getBoolean("isBold");

                                    if (jObject.has("isDoubleWidth"))
                                        isDoubleWidth = jObject.getBoolean("isDoubleWidth");

                                    if (jObject.has("isDoubleHigh"))
                                        isDoubleHigh = jObject.getBoolean("isDoubleHigh");

                                    if (jObject.has("isWhite"))
                                        isWhite = jObject.getBoolean("isWhite");

                                    if (jObject.has("isUnderline"))
                                        isUnderline = jObject.getBoolean("isUnderline");

                                    mPrinter.setPrintCharacterStyle(isItalic, isFrame, isBold, isDoubleWidth, isDoubleHigh, isWhite, isUnderline);
                                } else {
                                    // Text and image items without 'data' are skipped; 'feed' and
                                    // 'format' items need none.
                                    if (data == null || data.length() <= 0) {
                                        continue;
                                    }

                                    if (type.equalsIgnoreCase("text")) {
                                        int index = 0;
                                        // running is checked before each chunk, so closePrinter
                                        // stops a long text part way. While isLeisure is false the
                                        // loop only sleeps, so the same chunk waits until the
                                        // buffer frees up.
                                        while (index < data.length() && running) {
                                            if (isLeisure) {
                                                String showData;

                                                // With size 50 and a 120-character string, other is
                                                // 120, then 70, then 20, giving chunks of characters
                                                // 0 to 49, 50 to 99 and 100 to 119.
                                                int other = data.length() - index;

                                                if (other > size) {
                                                    showData = data.substring(index, index + size);
                                                    index += size;
                                                } else {
                                                    showData = data.substring(index, index + other);
                                                    index += other;
                                                }
                                                mPrinter.print(showData);
                                            }

                                            try {
                                                Thread.sleep(100);
                                            } catch (InterruptedException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    } else if (type.equalsIgnoreCase("image")) {
                                        // For a data URL only what follows the first ';' is kept,
                                        // then only what follows the first ','; a data URL without
                                        // 'base64' is skipped, and a plain string is decoded as
                                        // base64 unchanged. For example,
                                        // 'data:image/png;base64,AAA' becomes 'AAA'.
                                        if (data.contains("data:")) {
                                            int index = data.indexOf(";");
                                            data = data.substring(index + 1);
                                            if (data.contains("base64")) {
                                                data = data.substring(data.indexOf(",") + 1);
                                            } else {
                                                continue;
                                            }
                                        }

                                        try {
                                            byte[] bitmapArray;
                                            bitmapArray = Base64.decode(data, Base64.DEFAULT);

                                            Bitmap bitmap = BitmapFactory.decodeByteArray(bitmapArray, 0, bitmapArray.length);

                                            // 800 is passed as the print width, while printPicture
                                            // first narrows the bitmap itself to at most 384
                                            // pixels; a bitmap that fails to decode is null and
                                            // printPicture returns.
                                            printPicture(bitmap, 800);
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        }
                                    }
                                }

                            }
                            catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } catch (Exception ex) {

                        }
                    }
                } else {
                    // Plain-text job: the same chunking and isLeisure wait as the 'text' item
                    // above.
                    int index = 0;

                    while (index < data.length() && running) {
                        if (isLeisure) {
                            String showData;
                            int other = data.length() - index;
                            if (other > size) {
                                showData = data.substring(index, index + size);
                                index += size;
                            } else {
                                showData = data.substring(index, index + other);
                                index += other;
                            }
                            mPrinter.print(showData);
                        }

                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }

            } while (running && isContinuous);

            // Two feeds end the job; printFeed does nothing when running was already cleared, as
            // after closePrinter.
            printFeed();
            printFeed();

            running = false;
        }
    }

    /**
     * Content under 'TextData' wins; otherwise 'JsonData' must hold a JSON array as a string.
     * Either starts a new AutoPrinter with running set to true; with neither, only an error is
     * logged.
     */
    public void print(JSONObject jsonData) {
        try {
            String data = null;
            if (jsonData.has("TextData")) {
                try {
                    data = jsonData.getString("TextData");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            if (data != null && data.length() > 0) {
                running = true;

                autoPrinter = new AutoPrinter(data, null, false);
                autoPrinter.start();
            } else {
                JSONArray jData = null;
                String jsonString = null;

                if (jsonData.has("JsonData")) {
                    try {
                        jsonString = jsonData.getString("JsonData");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                if (jsonString != null && jsonString.length() > 0) {
                    try {
                        jData = new JSONArray(jsonString);
                        running = true;
                        autoPrinter = new AutoPrinter(null, jData, false);
                        autoPrinter.start();
                    }
                    catch (Exception ex) {
                        Crashlytics.getInstance().log(Log.ERROR, TAG, "print error: " + ex.getMessage());
                    }
                }
                else {
                    Crashlytics.getInstance().log(Log.ERROR, TAG, "print error: Invalid or no print data");
                }
            }
        }
        catch (Exception ex) {
            Crashlytics.getInstance().log(Log.ERROR, TAG, "print exception: this should not happen. " + ex.getMessage());
        }
    }

    /**
     * Clearing running first makes a job's loops and printFeed stop; then the cache is cleared and
     * the printer freed. mPrinter is static, so this frees the printer for every instance.
     */
    public void closePrinter() {
        try {
            running = false;
            if (mPrinter != null) {
                mPrinter.clearCache();
                mPrinter.free();
                mPrinter = null;
            }
        }
        catch (Exception e) {
            Crashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Feeds 2 rows at spacing 33, then restores rowSpacing and prints an empty string. Skipped
     * when there is no printer or no running job; errors are ignored.
     */
    public void printFeed() {
        try {
            if (mPrinter != null && running) {
                mPrinter.setPrintRowSpacing(33);
                mPrinter.setFeedRow(2);
                mPrinter.setPrintRowSpacing(rowSpacing);
                mPrinter.print("");
            }
        } catch (Exception e) {

        }
    }

    /**
     * Converts the bitmap to pure black and white, narrows it to at most 384 pixels, and prints it
     * with row spacing 0, restoring rowSpacing afterwards. A missing printer or null bitmap makes
     * it return without printing.
     */
    public void printPicture(Bitmap bitmap, int defaultWidth) {

        if (mPrinter == null || bitmap == null) {
            return;
        }

        mPrinter.clearCache();
        mPrinter.setPrintRowSpacing(0);

        Bitmap blackAndWhite = toBlackAndWhite(bitmap);
        mPrinter.print(resizeBitmap(blackAndWhite), defaultWidth);
        mPrinter.setPrintRowSpacing(rowSpacing);
    }

    /**
     * Thresholds each pixel's luma, 0.2989 R + 0.5870 G + 0.1140 B, keeping alpha: above 128 turns
     * white, 128 or below black. Example: RGB 200, 100, 50 gives 59.78 + 58.70 + 5.70 = 124.18,
     * cast to 124, so the pixel turns black.
     */
    public Bitmap toBlackAndWhite(Bitmap src) {
        int width = src.getWidth();
        int height = src.getHeight();

        Bitmap dest = Bitmap.createBitmap(width, height, src.getConfig());

        for (int x = 0; x < width; ++x) {
            for (int y = 0; y < height; ++y) {
                int color = src.getPixel(x, y);

                int alpha_ = Color.alpha(color);
                int red_ = Color.red(color);
                int green_ = Color.green(color);
                int blue_ = Color.blue(color);

                int gray = (int) (red_ * 0.2989 + green_ * 0.5870 + blue_ * 0.1140);

                if (gray > 128) {
                    gray = 255;
                } else {
                    gray = 0;
                }

                dest.setPixel(x, y, Color.argb(alpha_, gray, gray, gray));

            }
        }
        return dest;
    }

    /**
     * Draws the source through a zero-saturation color matrix onto an RGB_565 bitmap, a format
     * with no alpha channel.
     */
    public Bitmap toGrayscale(Bitmap src) {
        int width, height;
        height = src.getHeight();
        width = src.getWidth();
        Bitmap bmpGrayScale = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bmpGrayScale);
        Paint paint = new Paint();
        ColorMatrix colorMatrix = new ColorMatrix();
        colorMatrix.setSaturation(0);
        ColorMatrixColorFilter colorMatrixFilter = new ColorMatrixColorFilter(colorMatrix);
        paint.setColorFilter(colorMatrixFilter);
        canvas.drawBitmap(src, 0, 0, paint);

        return bmpGrayScale;
    }

    /**
     * Bitmaps wider than 384 pixels are scaled to 384 wide with the same factor on both axes,
     * keeping the aspect ratio; narrower ones come back unchanged. Example: 768 by 200 scales by
     * 0.5 to 384 by 100.
     */
    public Bitmap resizeBitmap(Bitmap bitmap) {
        int width = 384;
        int height = bitmap.getHeight();
        int newWidth = bitmap.getWidth();
        int newHeight = height;

        if (newWidth <= width)
            return bitmap;

        float scaleWidth = ((float) width) / newWidth;
        float scaleHeight = ((float) width) / newWidth;
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);
        return Bitmap.createBitmap(bitmap, 0, 0, newWidth, newHeight, matrix, false);
    }

    /**
     * Logs each printer status and shows it as a short toast on the activity.
     */
    public void sendMessage(String info) {
        Log.d(TAG, "Printer Status:" + info);
        if (info.contains("DONE") || info.contains("CANCEL")) {
            DialogHelper.showShortToast(getActivity(), info);
        } else {
            DialogHelper.showShortToast(getActivity(), info);
        }
    }

    /**
     * A UHF read stops itself 5000 ms after it starts unless the key is released first.
     */
    private static final long tagReaderTimeInterval = 5000;
    /**
     * A held key can resume reading only once per 6000 ms, longer than the 5000 ms read window.
     */
    private static final long tagReaderDebounceTimeInterval = 6000;
    /**
     * Reader thread of the current inventory, null when none; a Thread can be started only once,
     * so a stopped one is dropped and a new one built.
     */
    private TagThread tagThread = null;
    /**
     * TagThread posts this when its loop ends, which interrupts and drops that thread.
     */
    private final OnReadingStoppedListener tagReadingStoppedListener = ScannerChainway.this::stopTagThreadSafely;

    /**
     * isCriticalUHFError treats 2 or more as critical; TagThread resets it on each tag read and
     * handleCriticalUHFError after reporting.
     */
    private int readUidFromBufferErrors = 0;

    /**
     * EPCs of the current read, without duplicates; only tagHandler adds to it, on the main
     * looper.
     */
    private ArrayList<String> tags = new ArrayList<>();

    /**
     * True while an inventory runs; TagThread loops while it holds, and requestTagReadingStop
     * clears it to end that loop.
     */
    private boolean isReadingTags = false;

    /**
     * A null or empty list is ignored, so a read that found nothing sends no event and leaves
     * isResultReceived unchanged for the barcode. A non-empty list marks the press answered, stops
     * the software barcode scan and is posted to tagReaderSuccessListener, or a toast says it
     * could not be sent.
     */
    private void sendTagReaderResults(ArrayList<String> tags) {
        if (tags != null && tags.size() > 0) {
            isResultReceived = true;

            if (isAndroid8orUp()) {
                if (mDefaultReader != null) {
                    mDefaultReader.get().getBarcodeDecoder().stopScan();
                }
            } else {
                if (mDefaultSoftReader != null) {
                    mDefaultSoftReader.get().stopScan();
                }
            }

            if (tagReaderSuccessListener == null)
                DialogHelper.showShortToast(getActivity(), "Tag Scanned, but unable to send event.");
            else {
                (new Handler(Looper.getMainLooper())).post(() -> tagReaderSuccessListener.onSuccess(tags));
            }
        }
    }

    /**
     * Single inventory: on a hit, tags is replaced by the one EPC and sent; a miss is logged and
     * tagReaderFailureListener is posted.
     */
    private void readUHFTagSingle() {
        if (mUHFReader == null)
            return;

        UHFTAGInfo tagInfo = mUHFReader.inventorySingleTag();
        if(tagInfo != null){
            String epc = tagInfo.getEPC();
            if(tags != null)
                tags.clear();
            else
                tags = new ArrayList<>();
            tags.add(epc);

            sendTagReaderResults(tags);
        }
        else {
            Crashlytics.getInstance().log(Log.ERROR, TAG, "readUHFTagSingle failed.");
            if(tagReaderFailureListener != null)
                (new Handler(Looper.getMainLooper())).post(()-> tagReaderFailureListener.onFailure());
        }
    }

    /**
     * Restarts reading when the key is held past a finished read. It acts only when RFID is
     * enabled, no read runs and no debounce is set; a critical error is reported instead of
     * reading, and each start sets the debounce for 6 s.
     */
    private void continueReadingUHFTagMultiple() {
        if (isRFIDEnabled() && !isReadingTags && !isDebounceTagReader) {
            Crashlytics.getInstance().log(Log.DEBUG, TAG, "continueReadingUHFTagMultiple");

            if (isCriticalUHFError()) {
                handleCriticalUHFError();
                return;
            }

            isDebounceTagReader = true;
            readUHFTagMultiple();

            (new Handler(Looper.getMainLooper())).postDelayed(() -> {
                Crashlytics.getInstance().log(Log.DEBUG, TAG, "continueReadingUHFTagMultiple debounce reset");
                isDebounceTagReader = false;
            }, tagReaderDebounceTimeInterval);
        }
    }

    /**
     * Runs on the main looper, so tags is changed only there; an EPC already in the list is not
     * added again.
     */
    Handler tagHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            String epc = (String) msg.obj;
            if (tags != null && !tags.contains(epc)) {
                tags.add(epc);
            }
        }
    };
    /**
     * Builds a thread when none exists and starts it only if it has never started, so a call while
     * it runs does nothing.
     */
    private void startTagThreadSafely() {
        if (tagThread == null)
            tagThread = new TagThread(tagReadingStoppedListener);

        if (tagThread.getState() == Thread.State.NEW) {
            Crashlytics.getInstance().log(Log.VERBOSE, TAG, "TagThread will start.");
            tagThread.start();
        }
    }

    /**
     * A live thread is asked to stop by clearing isReadingTags; its loop ends on its next check
     * and it then posts tagReadingStoppedListener. Otherwise the thread is dropped at once.
     */
    private void requestTagReadingStop() {
        if (isReadingTags && tagThread != null && tagThread.isAlive())
            isReadingTags = false;
        else
            stopTagThreadSafely();
    }

    /**
     * Interrupts and forgets a thread that has started; one that was built but never started is
     * kept for reuse.
     */
    private void stopTagThreadSafely() {
        if (tagThread == null)
            return;

        if (tagThread.isAlive() || tagThread.getState() != Thread.State.NEW) {
            Crashlytics.getInstance().log(Log.VERBOSE, TAG, "TagThread will stop.");

            tagThread.interrupt();
            tagThread = null;
        }
    }

    private boolean isCriticalUHFError() {
        return readUidFromBufferErrors >= 2;
    }

    /**
     * Stops reading, resets the error count and notifies tagReaderCriticalErrorListener on the
     * main looper.
     */
    private void handleCriticalUHFError() {
        Crashlytics.getInstance().log(Log.ERROR, TAG, "Detected UHF scanner problem. Requesting reset.");
        requestTagReadingStop();

        readUidFromBufferErrors = 0;

        if (tagReaderCriticalErrorListener != null)
            (new Handler(Looper.getMainLooper())).post(tagReaderCriticalErrorListener::onCriticalError);
    }

    /**
     * Starts a continuous inventory: the reader fills its buffer and TagThread drains it into tags
     * until the 5 s auto-stop or key release. Nothing happens while a read is running; a failed
     * start stops the inventory and posts tagReaderFailureListener.
     */
    private void readUHFTagMultiple() {
        if (!isReadingTags) {
            if (isCriticalUHFError()) {
                handleCriticalUHFError();
                return;
            }

            // isReadingTags is set and the auto-stop posted before the reader checks. So after 5 s
            // the collected tags are sent even if the inventory failed to start. A missing reader
            // or a failed start clears isReadingTags again, so the next press tries again.
            isReadingTags = true;

            Crashlytics.getInstance().log(Log.DEBUG, TAG, "readUHFTagMultiple");

            turnOffUHFReaderHandler.postDelayed(turnOffUHFReaderRunnable, tagReaderTimeInterval);

            if (mUHFReader == null) {
                isReadingTags = false;
                return;
            }

            // tags is emptied only on a successful start, just before the thread begins
            // collecting.
            if (mUHFReader.startInventoryTag()) {
                if (tags != null)
                    tags.clear();
                else
                    tags = new ArrayList<>();

                startTagThreadSafely();
            }
            else {
                isReadingTags = false;
                mUHFReader.stopInventory();
                Crashlytics.getInstance().log(Log.ERROR, TAG, "readUHFTagMultiple failed.");

                if (tagReaderFailureListener != null)
                    (new Handler(Looper.getMainLooper())).post(() -> tagReaderFailureListener.onFailure());
            }
        }
    }

    /**
     * Stops the inventory if one runs, clears the debounce and asks TagThread to stop. Nothing
     * happens unless RFID is enabled; it neither sends results nor removes the pending 5 s
     * auto-stop.
     */
    private void stopReadingUHFTags() {
        if (isRFIDEnabled()) {
            Crashlytics.getInstance().log(Log.DEBUG, TAG, "stopReadingUHFTags");
            if (mUHFReader != null && isReadingTags) {
                mUHFReader.stopInventory();
            }

            isDebounceTagReader = false;
            requestTagReadingStop();
        }
    }

    /**
     * Accepts a non-empty, even-length string that passes StringUtility's hex test; 'A1B2' passes,
     * while 'A1B' fails on length before that test.
     */
    public boolean isValidHex(String tagData) {
        if (tagData == null || tagData.length() == 0 || tagData.length() % 2 != 0)
            return false;

        if (!StringUtility.isHexNumberRex(tagData))
            return false;

        return true;
    }

    /**
     * Verifies the sector with the given key, then reads one block and returns it as hex. A failed
     * verify throws RFIDVerificationException, the library read can throw
     * RFIDReadFailureException, and a null read gives an empty string that the caller stores like
     * data.
     */
    private String readRFIDData(String key, RFIDWithISO14443A.KeyType keyType, int sectorIndex, int dataIndex) throws RFIDVerificationException, RFIDReadFailureException {
        if (mRFIDWithISO14443A.VerifySector(sectorIndex, key, keyType)) {
            char[] rawTagData = mRFIDWithISO14443A.M1_ReadData(sectorIndex, dataIndex);

            if (rawTagData != null)
                return StringUtility.chars2HexString(rawTagData, rawTagData.length);
            else
                return "";
        } else {
            throw new RFIDVerificationException();
        }
    }

    /**
     * Parses a decimal int and gives 0 for null, blank or malformed input, so a real 0 and a
     * failure look alike.
     */
    private int toInt(String sNum) {
        int result = 0;
        try {
            result = Integer.parseInt(sNum);
        } catch (Exception ignore) {
        }

        return result;
    }

    /**
     * Drains the UHF buffer every 80 ms while isReadingTags holds and the thread is not
     * interrupted, sending each EPC to tagHandler and resetting the error count. An interrupt
     * during the sleep clears isReadingTags so the loop ends; the stop listener is then posted to
     * the main looper.
     */
    class TagThread extends Thread {
        private final OnReadingStoppedListener onReadingStoppedListener;

        public TagThread(OnReadingStoppedListener onReadingStoppedListener) {
            this.onReadingStoppedListener = onReadingStoppedListener;
        }

        @Override
        public void run() {
            while (isReadingTags && !isInterrupted()) {
                UHFTAGInfo tagInfo = mUHFReader.readTagFromBuffer();

                if (tagInfo != null) {
                    String epc = tagInfo.getEPC();

                    readUidFromBufferErrors = 0;

                    Crashlytics.getInstance().log(Log.DEBUG, TAG, "TagThread EPC = " + epc);
                    Message msg = tagHandler.obtainMessage();
                    msg.obj = epc;
                    tagHandler.sendMessage(msg);

                }

                try {
                    sleep(80);
                } catch (InterruptedException e) {
                    Crashlytics.getInstance().log(Log.ERROR, TAG, "TagThread interrupted: " + e.getMessage());
                    isReadingTags = false;
                }
            }

            if (onReadingStoppedListener != null)
                (new Handler(Looper.getMainLooper())).post(onReadingStoppedListener::onReadingStopped);
        }
    }

    /**
     * Called on the main looper after TagThread's loop has ended.
     */
    public interface OnReadingStoppedListener {
        void onReadingStopped();
    }

    /**
     * Initialises the UHF reader in the background. With an activity a spinner shows while loading
     * and a snackbar gives the outcome. A failure is always added as a scan item to the current
     * work item when one exists, but success only when there is an activity.
     */
    public class InitUHFTask extends AsyncTask<String, Integer, Boolean> {
        ProgressDialog progressDialog = null;

        @Override
        protected Boolean doInBackground(String... params) {
            return mUHFReader != null && mUHFReader.init();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            try {
                if (progressDialog != null)
                    progressDialog.cancel();
            }
            catch (Exception ex) {
                Logger.e(TAG, "InitUHFTask onPostExecute progressDialog.cancel", ex);
            }

            if (result) {
                // Success feedback needs an activity, for the snackbar's root view.
                if(_activity != null) {
                    if (OpenItemData.getInstance().currentWorkItem != null)
                        OpenItemData.getInstance().currentWorkItem.addScanItem("UHF", "ready", "init", 0, 0);
                    SnackbarHelper.showSuccessSnackbar(UIHelper.getRootView(getActivity()), "UHF ready.");
                }
            } else {
                if (OpenItemData.getInstance().currentWorkItem != null)
                    OpenItemData.getInstance().currentWorkItem.addScanItem("UHF", "failed", "init", 0, 0);
                Crashlytics.getInstance().log(Log.ERROR, TAG, "InitUHFTask failed.");

                if (_activity != null)
                    SnackbarHelper.showExceptionSnackbar(UIHelper.getRootView(getActivity()), "UHF init failed.");
            }

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if (_activity != null) {
                // The dialog uses _context, which holds the activity whenever _activity is set.
                progressDialog = new ProgressDialog(_context.get());
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setMessage("Loading scanner...");
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.show();
            }
        }
    }

    /**
     * While true a continuous worker keeps looping, and a trigger press clears it instead of
     * starting a new worker.
     */
    private boolean isRfidWithISO14443AThreadScanning = false;

    /**
     * Starts a one-shot worker, not continuous and with no pause, for each press while no
     * continuous scan is marked running; otherwise the press clears the flag so the running worker
     * ends after its current pass.
     */
    private void scanRFIDWithISO14443A() {
        if (!isRfidWithISO14443AThreadScanning) {
            rfidWithISO14443AThread = new Thread(new RFIDWithISO14443ARunnable(false, 0));
            rfidWithISO14443AThread.start();
        } else {
            isRfidWithISO14443AThreadScanning = false;
        }
    }

    /**
     * Initialises the ISO14443A reader in the background; the outcome is shown as a snackbar only
     * while an activity exists.
     */
    public class InitRFIDWithISO14443ATask extends AsyncTask<String, Integer, Boolean> {
        @Override
        protected Boolean doInBackground(String... params) {
            return mRFIDWithISO14443A != null && mRFIDWithISO14443A.init();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            if (getActivity() == null) {
                return;
            }

            if (result) {
                SnackbarHelper.showSuccessSnackbar(UIHelper.getRootView(getActivity()), "RFID ready.");
            } else {
                SnackbarHelper.showExceptionSnackbar(UIHelper.getRootView(getActivity()), "RFID init failed.");
                Crashlytics.getInstance().log(Log.ERROR, TAG, "InitRFIDWithISO14443ATask failed.");
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            DialogHelper.showShortToast(getActivity(), "RFID initialising...");
        }
    }

    /**
     * Initialises the API and the scanner once, passing the activity or, without one, a newly
     * built Activity. Any failure sets fingerprintScanner to null, so later calls here and in
     * closeFingerprintScanner find no scanner.
     */
    private void openFingerprintScanner() {
        if (_context == null)
            return;

        if (fingerprintScanner != null) {
            Activity activity;
            if (_activity == null)
                activity = new Activity();
            else
                activity = getActivity();

            if (!fingerprintScanner.getAPIInitialized())
                fingerprintScanner.initAPI(activity);

            if (fingerprintScanner.getAPIInitialized()) {
                try {
                    fingerprintScanner.initScanner(activity);
                    if (!fingerprintScanner.getScannerInitialized())
                        fingerprintScanner = null;
                }
                catch (Exception ignore) {
                    fingerprintScanner = null;
                }
            }
            else
                fingerprintScanner = null;
        }
    }

    /**
     * Stops an initialised scanner and drops it; if stopScanner throws, the reference is kept. An
     * uninitialised scanner is simply dropped.
     */
    private void closeFingerprintScanner() {
        if (fingerprintScanner != null && fingerprintScanner.getScannerInitialized()) {
            try {
                fingerprintScanner.stopScanner();
                fingerprintScanner = null;
            }
            catch (Exception ignore) {
            }
        }
        else
            fingerprintScanner = null;
    }

    // NFC Scanner

    private void openNfcScanner(Context context) {
        if (context == null) {
            Logger.w(TAG, "openNfcScanner given invalid context.");
            return;
        }

        // Without an adapter NFC is skipped. With NFC switched off a dialog offers the settings
        // and detection is not enabled now; the adapter is kept, so onResume can enable detection
        // after the user returns.
        mNfcAdapter = NfcAdapter.getDefaultAdapter(context);

        if (mNfcAdapter == null) {
            Logger.d(TAG, "NFC is not supported on this device.");
            return;
        }
        else if (!mNfcAdapter.isEnabled()) {
            Logger.d(TAG, "NFC is disabled in settings.");
            showWirelessSettingsDialog(context);
            return;
        }

        // Foreground dispatch can only be enabled for a resumed activity, so otherwise this is
        // left to onResume.
        if (_activity != null && _isResumed)
            enableNfcDetection(getActivity());
    }

    /**
     * Registers foreground dispatch with a tech list holding only MifareClassic, so such tags come
     * back to this activity as a single-top intent and reach onNewIntent. Nothing is registered
     * while the adapter is missing or switched off.
     */
    @SuppressWarnings("deprecation")
    private void enableNfcDetection(Activity activity) {
        if (activity == null) {
            Logger.w(TAG, "enableNfcDetection given invalid activity.");
            return;
        }

        try {
            if (mNfcAdapter != null && mNfcAdapter.isEnabled()) {
                String[][] nfcTechList = new String[][] {{ MifareClassic.class.getName() }};
                mNfcAdapter.enableForegroundDispatch(activity, PendingIntent.getActivity(activity, 0, new Intent(activity, activity.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0), null, nfcTechList);

                _isNfcDetectionEnabled = true;
                Logger.d(TAG, "NFC detection enabled.");
                DialogHelper.showShortToast(activity, "NFC ready");
            }
        }
        catch (Exception ex) {
            Logger.e(TAG, "enableNfcDetection", ex);
        }
    }

    /**
     * Turns foreground dispatch off; on an exception it is logged and the flag keeps its value.
     */
    private void disableNfcDetection(Activity activity) {
        if (activity == null) {
            Logger.w(TAG, "disableNfcDetection given invalid activity.");
            return;
        }

        try
        {
            if (mNfcAdapter != null) {
                mNfcAdapter.disableForegroundDispatch(activity);
                _isNfcDetectionEnabled = false;
                Logger.d(TAG, "NFC detection disabled.");
            }
        }
        catch (Exception ex) {
            Logger.e(TAG, "disableNfcDetection", ex);
        }
    }

    /**
     * Handles only TAG_DISCOVERED and TECH_DISCOVERED intents, and only when NFC is enabled: it
     * logs and toasts the id in reversed byte order, then reads a Mifare Classic tag on a new
     * thread whose result goes to rfidWithISO14443AHandler, like the ISO14443A reader's.
     */
    private void resolveIntent(Intent intent) {
        String action = intent.getAction();

        if (!isNfcEnabled())
            return;

        if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(action) || NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)) {
            byte[] id = intent.getByteArrayExtra(NfcAdapter.EXTRA_ID);
            Logger.d(TAG, "NFC tag detected: id=" + toReversedHex(id));
            (new Handler(Looper.getMainLooper())).post(() -> DialogHelper.showShortToast(getActivity(), "NFC tag detected: id=" + toReversedHex(id)));

            Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);

            if (isMifareClassic(tag)) {
                (new Handler(Looper.getMainLooper())).post(() -> DialogHelper.showShortToast(getActivity(), "Reading Mifare Classic tag, please wait..."));
                (new Thread(new MifareClassicRunnable(tag, rfidWithISO14443AHandler))).start();
            }
        }
    }

    /**
     * True when any entry in the tag's tech list names MifareClassic.
     */
    public static boolean isMifareClassic(Tag tag) {
        return Stream.of(tag.getTechList()).anyMatch(techName -> techName.equals(MifareClassic.class.getName()));
    }

    /**
     * Writes the last byte first: {0x04, 0xA1} gives "a104". toHex keeps array order and gives
     * "04a1".
     */
    private static String toReversedHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (int i = bytes.length - 1; i >= 0; --i) {
            int b = bytes[i] & 0xff;
            if (b < 0x10)
                sb.append('0');
            sb.append(Integer.toHexString(b));
        }
        return sb.toString();
    }

    /**
     * Masking with 0xFF stops negative bytes from sign-extending, and a leading 0 keeps two digits
     * per byte: {0x0F, 0xFF} gives '0fff'.
     */
    private static String toHex(byte[] input) {
        StringBuilder hexString = new StringBuilder();

        for (byte inputByte : input) {
            int actualByte = inputByte & 0xFF;
            if (actualByte < 0x10) {
                hexString.append('0');
            }

            hexString.append(Integer.toHexString(actualByte));
        }

        return hexString.toString();
    }

    /**
     * Reads one Mifare Classic tag with the default key A: blocks 0 to 2 of sectors 1 to 8 and
     * block 0 of sector 9, like the ISO14443A worker. Unlike that worker, sectors that fail
     * authentication are left out and the tag is still sent with arg1 1; only an exception sends
     * arg1 0. The connection is closed in finally.
     */
    class MifareClassicRunnable implements Runnable {
        private final String TAG_RUNNABLE = MifareClassicRunnable.class.getSimpleName();
        private final Tag tag;
        Handler handler;

        public MifareClassicRunnable(Tag tag, Handler handler) {
            this.tag = tag;
            this.handler = handler;
        }

        Message msg = null;

        private void nullResponse() {
            if (handler != null) {
                Message message = handler.obtainMessage();
                message.arg1 = 0;
                message.obj = "";
                handler.sendMessage(message);
            }
        }

        @Override
        public void run() {
            MifareClassic mfc = MifareClassic.get(tag);
            boolean auth = false;

            try {
                mfc.connect();

                try {
                    DataTag dataTag = new DataTag(toHex(tag.getId()));

                    // Sectors 1 to 9; blocks 0 to 2 (block 0 only in sector 9)
                    for (int i = 1; i <= 9; i++) {
                        // sectorToBlock gives a sector's first block; in the 1K layout sector 1
                        // starts at block 4, so sector 1 covers blocks 4 to 6.
                        int secStart = mfc.sectorToBlock(i);
                        int secEnd = i < 9 ? secStart + 2 : secStart;
                        for (int block = secStart; block <= secEnd; block++) {
                            auth = mfc.authenticateSectorWithKeyA(i, MifareClassic.KEY_DEFAULT);

                            if (!auth) {
                                Logger.d(TAG_RUNNABLE, "Authorization denied for sector " + i);
                            }

                            if (auth) {
                                byte[] data = mfc.readBlock(block);
                                // blockPosition is the block's index inside its sector, 0 to 2,
                                // matching the indices the ISO14443A worker passes to setHexData.
                                int blockPosition = block - mfc.sectorToBlock(i);

                                if (blockPosition >= 0) {
                                    dataTag.setHexData(i, blockPosition, toHex(data));
                                }
                                else {
                                    // This should never happen
                                    Logger.w(TAG_RUNNABLE, "Block or sector mismatch: blockInSector=" + blockPosition);
                                }
                            }
                        }
                    }

                    if (handler != null) {
                        Message message = handler.obtainMessage();
                        message.arg1 = 1;
                        message.obj = dataTag;
                        handler.sendMessage(message);
                    }
                } catch (Exception e) {
                    Logger.e(TAG_RUNNABLE, "readBlock", e);
                    nullResponse();
                }
            } catch (IOException e) {
                Logger.e(TAG_RUNNABLE, "connect", e);
                nullResponse();
            } finally {
                if (mfc != null) {
                    try {
                        mfc.close();
                    } catch (IOException e) {
                        Logger.e(TAG_RUNNABLE, "close", e);
                    }
                }
            }
        }
    }

    // Dialogs

    private void showWirelessSettingsDialog(Context context) {
        // Offers to open the system NFC settings screen; a failure to start it is recorded, and
        // Cancel only closes the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage("NFC is not enabled. Please go to the wireless settings to enable it.");
        builder.setPositiveButton(android.R.string.ok, (dialogInterface, i) -> {
            try {
                context.startActivity(new Intent("android.settings.NFC_SETTINGS"));
            }
            catch (Exception ex) {
                Crashlytics.getInstance().recordException(ex);
            }
        });

        builder.setNegativeButton(android.R.string.cancel, (dialogInterface, i) -> {});
        builder.create().show();
    }

    /**
     * Drops the listener and reader references after the base class; freeing the readers is left
     * to powerOff.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        listener = null;

        mNfcAdapter = null;
        mRFIDWithISO14443A = null;
        mUHFReader = null;
        m1DBarcodeReader = null;
        m2DBarcodeReader = null;
        mDecodeCallback = null;
    }

    // Temperature

    @Override
    public boolean temperatureSupported() {
        return BuildHelper.isTemperatureSupported();
    }

    /**
     * Switches measuring on and, once lastTemperature is above -1, schedules it off 1000 ms later;
     * otherwise measuring is left on.
     */
    @Override
    public void checkTemperature() {
        startTemperature();
        if (lastTemperature > -1) {
            new Handler(Looper.getMainLooper()).postDelayed(this::stopTemperature, 1000);
        }
    }

    private void startTemperature() {
        setTemperatureScan(true);
    }

    private void stopTemperature() {
        setTemperatureScan(false);
    }

    /**
     * Resolves the weak context first; a missing or collected context is logged and no broadcast
     * is sent.
     */
    private void setTemperatureScan(boolean isEnabled) {
        Context context;
        if (_context == null) {
            Logger.w(TAG, "setTemperatureScan: No context has been set.");
            return;
        }

        context = _context.get();
        if (context == null) {
            Logger.w(TAG, "setTemperatureScan: Context reference has been lost.");
            return;
        }

        setTemperatureScan(context, isEnabled);
    }

    /**
     * Broadcasts TEMPERATURE_FLAG with the int extra 'flag' set to 1 to start or 0 to stop; send
     * errors are logged.
     */
    private void setTemperatureScan(Context context, boolean isEnabled) {
        Intent intent = new Intent(TEMPERATURE_FLAG);
        intent.putExtra("flag", isEnabled ? 1 : 0);

        try {
            context.sendBroadcast(intent);
        }
        catch (Exception ex) {
            Logger.e(TAG, "setTemperatureEnabled", ex);
        }
    }

    /**
     * Registers TemperatureReceiver for TEMPERATURE_FILTER on the held context only once; a second
     * call keeps the first registration.
     */
    private void openTemperatureScanner() {
        Context context;
        if (_context == null) {
            Logger.w(TAG, "openTemperatureScanner: No context has been set.");
            return;
        }

        context = _context.get();
        if (context == null) {
            Logger.w(TAG, "openTemperatureScanner: Context reference has been lost.");
            return;
        }

        IntentFilter intentFilter;
        try {
            intentFilter = new IntentFilter();
            intentFilter.addAction(TEMPERATURE_FILTER);

            // register receiver
            if (temperatureReceiver == null) {
                temperatureReceiver = new TemperatureReceiver();
                context.registerReceiver(temperatureReceiver, intentFilter);
            }
        }
        catch (Exception ex) {
            Logger.e(TAG, "openTemperatureScanner", ex);
        }
    }

    /**
     * Sends the stop broadcast and unregisters the receiver from the context still held; the field
     * is cleared only if unregistering succeeds.
     */
    private void closeTemperatureScanner() {
        Context context;
        if (_context == null) {
            Logger.w(TAG, "closeTemperatureScanner: No context has been set.");
            return;
        }

        context = _context.get();
        if (context == null) {
            Logger.w(TAG, "closeTemperatureScanner: Context reference has been lost.");
            return;
        }

        if (temperatureReceiver != null) {
            try {
                stopTemperature();
            }
            catch (Exception ex) {
                Logger.e(TAG, "stopTemperature", ex);
            }

            try {
                context.unregisterReceiver(temperatureReceiver);
                temperatureReceiver = null;
            }
            catch (Exception ex) {
                Logger.e(TAG, "closeTemperatureScanner", ex);
            }
        }
    }

    /**
     * Set when registered in openTemperatureScanner and cleared when unregistered in
     * closeTemperatureScanner.
     */
    private TemperatureReceiver temperatureReceiver = null;

    /**
     * Reads the 'iris' float extra and handles it on the main looper. When the stored previous
     * reading is not -1, a value outside 35 to 41 gives the failure beep, one inside the scan
     * beep, and either goes to the temperature listener; the value is then stored. Example: with
     * 36.5 stored, a new 41.2 gives the failure beep, is reported, and 41.2 becomes
     * lastTemperature.
     */
    private class TemperatureReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Temperature sensor data.
            if (null == intent || !TEMPERATURE_FILTER.equals(intent.getAction())) {
                return;
            }

            Logger.d(TAG, "TemperatureReceiver (float):" + intent.getFloatExtra("iris", 0.0f));
            Logger.d(TAG, "TemperatureReceiver (int):" + intent.getLongExtra("irisO", 0));

            try {
                // 0 is the default when the extra is absent, which the range check then treats as
                // out of range.
                final float temperature = intent.getFloatExtra("iris", 0);
                (new Handler(Looper.getMainLooper())).post(() -> {
                    try {
                        // Only report once a previous reading other than -1 has been stored.
                        if (lastTemperature != -1) {
                            if (temperature < 35 || temperature > 41)
                                playScanFailedBeep();
                            else
                                playScanBeep();

                            if (getTemperatureListener() != null)
                                getTemperatureListener().onTemperature(temperature);
                        }

                        lastTemperature = temperature;
                    } catch (Exception ex) {
                        Logger.e(TAG, "Temperature callback", ex);
                        playScanFailedBeep();
                    }
                });
            }
            catch (Exception ex) {
                Logger.e(TAG, "TemperatureReceiver", ex);
                playScanFailedBeep();
            }
        }
    }
}
