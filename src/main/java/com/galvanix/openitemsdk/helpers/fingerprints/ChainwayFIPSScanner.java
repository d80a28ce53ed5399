/*
 * Runs fingerprint capture, matching and enrollment on a FingerprintWithFIPS module. initScanner
 * obtains and initializes the module instance that every later request uses, so it must succeed
 * first, and stopScanner cancels the current task and frees the module. Each scan, match, verify
 * or enroll request starts an AsyncTask that sends one command and then polls responseContinue
 * until a final state arrives or the task is cancelled. Templates added by the caller are only
 * held in memory until a match scan loads them into the module, and a matched finger ID is turned
 * back into a template by its position in that map. Final results are posted to the listener on
 * the main thread, while progress text is sent straight from the background thread.
 */
package com.galvanix.openitemsdk.helpers.fingerprints;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.rscja.deviceapi.FingerprintWithFIPS;
import com.rscja.utility.StringUtility;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * Holds one module reference, one template map and one current task per instance, while
 * apiInitialized is shared by every instance.
 */
public class ChainwayFIPSScanner implements IFingerprintScanner  {
    /**
     * Static, so one value serves all instances; only initAPI writes it.
     */
    public static boolean apiInitialized = false;
    /**
     * True only after the module's init() has returned true; initScanner clears it first and
     * stopScanner clears it again.
     */
    public boolean scannerInitialized = false;
    /**
     * Null until initScanner and again after stopScanner; the tasks call it from their background
     * threads.
     */
    public FingerprintWithFIPS mFingerprint;
    /**
     * Keyed by template ID and kept in the order added, as a finger ID from the module is read as
     * a position in it: the module numbers templates in the order they are loaded or enrolled. A
     * template added with an ID already present replaces the earlier one in its place.
     */
    public HashMap<String, FingerprintTemplate> templates = new LinkedHashMap<>();
    /**
     * Each task copies this reference when it is created, so a listener set later does not reach a
     * task already running.
     */
    FingerprintScannerEventListener.FingerprintScannedListener listener;
    /**
     * The last scan or enroll task started. stopScanner cancels it, which ends its polling.
     */
    AsyncTask<Integer, Integer, String> task;

    @Override
    public void initAPI(Activity activity) {
        try {
            // Only sets the flag; no native library is loaded here.
            apiInitialized =true;
        } catch(UnsatisfiedLinkError e) {
            Log.e("MainActivity", "Exception in loadLibrary: " + e);
            e.printStackTrace();
            apiInitialized = false;
        }
    }

    @Override
    public boolean initScanner(Activity activity) throws Exception {
        // Cleared before anything else, so each early return below leaves it false.
        scannerInitialized =false;
        // A previous module instance is released, and its task cancelled, before a new one is
        // requested.
        if (mFingerprint!= null){
            stopScanner();
        }
        try {
            mFingerprint= FingerprintWithFIPS.getInstance();
            // A missing instance and a failed init both give false without throwing.
            if (mFingerprint == null||!mFingerprint.init()) {
                return false;
            }else {
                scannerInitialized =true;
            }
        } catch (Exception ex) {
            // Exceptions from getInstance or init become a false result rather than reaching the
            // caller.
            scannerInitialized =false;
            return false;
        }
        return true;
    }

    @Override
    public void stopScanner() throws Exception {
        // cancel(false) does not interrupt the thread; the polling loop ends at its next
        // isCancelled check and returns Cancelled.
        if (task != null)
            task.cancel(false);
        mFingerprint.free();
        mFingerprint=null;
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
        this.listener = listener;
    }

    @Override
    public void scanFingerprint() {
        // With both flags false, the task sends no command and starts polling right away; the
        // empty array fills parameters that doInBackground does not read.
        task = new ScanTask(listener, false, false, null).execute(new Integer[0]);
    }

    @Override
    public void addFingerprint(FingerprintTemplate fingerprintTemplate) throws Exception {
        // Only stored here; the module receives the templates when a match scan loads them.
        this.templates.put(fingerprintTemplate.getID(), fingerprintTemplate);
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
        // An unknown ID returns null.
        if (this.templates.containsKey(id))
            return templates.get(id);
        else
            return null;
    }

    @Override
    public void scanMatchFingerprint(int[] indexes) {
        // Matches against every stored template.
        task = new ScanTask(listener, true, false, null).execute(new Integer[0]);
    }

    @Override
    public void scanAuthFingerprint(int[] indexes, FingerprintTemplate fingerprintTemplate) {
        // Checks the finger against the given template only; the stored templates are not loaded,
        // and a match reports the given template back.
        task = new ScanTask(listener, false, true, fingerprintTemplate).execute(new Integer[0]);
    }

    @Override
    public void enrollFingerprint(String id, FingerTemplateType fingerTemplateType) {
        // id becomes the ID of the template reported on a successful enrollment.
        task = new EnrollTask(listener, fingerTemplateType, id).execute(new Integer[0]);
    }

    /**
     * Covers three modes through two flags: verify is checked before match, and with neither set
     * only the polling loop runs.
     */
    class ScanTask extends AsyncTask<Integer, Integer, String> {
        FingerprintScannerEventListener.FingerprintScannedListener listener;

        String strMsg;
        Boolean scanMatch, scanVerify;
        FingerprintTemplate toMatch;

        public ScanTask(FingerprintScannerEventListener.FingerprintScannedListener l, boolean match, boolean verify, FingerprintTemplate toMatch){
            listener = l;
            scanMatch = match;
            scanVerify = verify;
            this.toMatch = toMatch;
        }

        /**
         * Turns a module status code into display text; codes without a case, including negatives,
         * fall to the default, so 42 gives the default text followed by 42.
         */
        public String getStatusMsg(int status){
            switch (status){
                case 0:
                    return "Completed";
                case 1:
                    return "No finger detected";
                case 2:
                    return "Finger image is too light";
                case 3:
                    return "Finger is too dry";
                case 4:
                    return "Finger image is too dark";
                case 5:
                    return "Finger is too high";
                case 6:
                    return "Finger is too low";
                case 7:
                    return "Finger is too left";
                case 8:
                    return "Finger is too right";
                case 9:
                    return "Finger image is too small";
                case 10:
                    return "Finger image is too strange";
                case 11:
                    return "Finger has bad quality";
                case 12:
                case 13:
                case 14:
                    return "Put finger";
                case 15:
                    return "Remove finger";
                case 16:
                    return "Consolidation failed";
                case 17:
                    return "Consolidation succeed";
                case 18:
                    return "Clean the sensor";
                case 19:
                    return "Keep finger on the sensor";
                case 20:
                    return "Non specific GUI start (not used now)";
                case 21:
                    return "GUI start for verification";
                case 22:
                    return "GUI start for enrollment";
                case 23:
                    return "GUI start for finger detection";
                case 24:
                    return "GUI finished without specification of success of biometric operation";
                case 25:
                    return "GUI finished signaling success of biometric operation";
                case 26:
                    return "GUI finished signaling failure of biometric operation";
                case 27:
                    return "GUI start for sensor calibration";
                case 28:
                    return "Finger was swiped too fast";
                case 29:
                    return "Finger was too skewed during swipe";
                case 30:
                    return "Finger swipe was too short";
                case 31:
                    return "Touch sensor with finger";
                case 32:
                    return "Image processing started";
                case 33:
                    return "Finger swipe is in progress";
                case 34:
                    return "Backward movement detected";
                case 35:
                    return "Finger joint detected";
                case 36:
                    return "Center finger and press harder";
                case 37:
                    return "Image processing finished";
                case 38:
                    return "Put finger 4th time";
                case 39:
                    return "Put finger 5th time";
                case 45:
                    return "Finger doesn't match";
                case 46:
                    return "Signal progress of dynamic enrollment";
                case 47:
                    return "Scanned good image";
                case 48:
                    return "NO MATCH";
                case 101:
                    return "Processing, please keep finger on the sensor";
                default:
                    return "Message codes："+status;
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Integer... params) {
            // Stays 0 when neither flag is set or the verify template has no data, and is then
            // published as the first progress value.
            int resultCode = 0;
            if (scanVerify){
                byte[] fingerData = toMatch.getFingerData();
                // A null or empty template skips Verify, leaving strMsg null, and polling still
                // starts.
                if (fingerData != null && fingerData.length > 0) {
                    // The bytes go through a hex string to reach the char array that Verify takes.
                    char[] templateChars = StringUtility.hexString2Chars(StringUtility.bytes2HexString(fingerData));
                    resultCode = mFingerprint.Verify(templateChars, templateChars.length);
                    strMsg = "message:" + getStatusMsg(resultCode);
                }
            } else if (scanMatch) {
                strMsg = "";
                // Clears the module first so its numbering starts at the first template loaded
                // below, which keeps finger IDs in step with the map's order.
                mFingerprint.deleteAllFingers();
                for (FingerprintTemplate template : templates.values()) {
                    char[] templateChars = StringUtility.hexString2Chars(StringUtility.bytes2HexString(template.getFingerData()));
                    resultCode = mFingerprint.Verify(templateChars, templateChars.length);
                    // Each template adds one status entry to the message.
                    strMsg += "message:" + getStatusMsg(resultCode);
                }
                // Only verifyALL's code becomes resultCode; with no stored templates it runs with
                // nothing loaded.
                resultCode = mFingerprint.verifyALL();
                strMsg += "message:" + getStatusMsg(resultCode);
            }

            // Called directly on the background thread, unlike the final events, which are posted
            // to the main looper.
            listener.onFingerprintMessage(strMsg);
            // onProgressUpdate only calls super, so published values have no visible effect.
            publishProgress(resultCode);
            // Polls until the state is 0 (match), 48 (no match) or negative. Any other state is a
            // prompt, and polling continues until the task is cancelled.
            while (!isCancelled()) {
                byte[] dataBuf = mFingerprint.responseContinue();
                // The first four bytes of the response hold the state.
                int state = StringUtility.bytesToInt(Arrays.copyOfRange(dataBuf, 0, 4));
                strMsg = "message:" + getStatusMsg(state);
                listener.onFingerprintMessage(strMsg);
                publishProgress(state);
                if (state == 0) {
                    // Bytes 8 to 12 hold the finger ID, used as a position in templates: with
                    // stored templates A, B and C, ID 2 reports C.
                    int id = StringUtility.bytesToInt(Arrays.copyOfRange(dataBuf, 8,12));
                    strMsg = "Fingerprint ID:" + id;
                    publishProgress(id);
                    if(listener != null) {
                        // In verify mode the event carries the template that was passed in, not a
                        // stored one.
                        if (scanVerify) new Handler(Looper.getMainLooper()).post(() -> listener.onFingerprintScanned(FingerEventType.FINGER_VALIDATED, toMatch));
                        else
                            new Handler(Looper.getMainLooper()).post(() -> listener.onFingerprintScanned(FingerEventType.FINGER_VALIDATED, (FingerprintTemplate) templates.values().toArray()[id]));
                    }

                    return "OK";
                } else if (state==48) {
                    // No scanned event is sent for a no-match result.
                    return "NO";
                }  else if (state < 0) {
                    strMsg = "Please try again："+getStatusMsg(state);
                    publishProgress(state);
                    // A negative state is reported as INVALID_FINGER with no template.
                    new Handler(Looper.getMainLooper()).post(() -> listener.onFingerprintScanned(FingerEventType.INVALID_FINGER, null));
                    return "NO";
                }
            }
            // Reached only after cancel, including the one from stopScanner.
            return "Cancelled";
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(String result) {
            // The result string is not used by anything in this class.
            super.onPostExecute(result);
        }
    }

    /**
     * Starts device enrollment, then polls responseContinue until the state is 0 or negative, or
     * the task is cancelled.
     */
    class EnrollTask extends AsyncTask<Integer, Integer, String> {
        /**
         * Copied from the scanner when the task is created.
         */
        FingerprintScannerEventListener.FingerprintScannedListener listener;

        FingerTemplateType enrollType;
        String strMsg, userId;

        public EnrollTask(FingerprintScannerEventListener.FingerprintScannedListener l, FingerTemplateType enrollType, String id){
            listener = l;
            this.enrollType = enrollType;
            this.userId = id;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Integer... params) {
            // The code returned by enroll() is only published as progress; the loop below decides
            // the outcome.
            setMsg("Continue:", mFingerprint.enroll());
            while (!isCancelled()) {
                byte[] dataBuf = mFingerprint.responseContinue();
                int state=StringUtility.bytesToInt(Arrays.copyOfRange(dataBuf, 0, 4));;
                // setMsg keeps the label and publishes the state, but enrollment sends no message
                // text to the listener.
                setMsg("Continue:", state);
                if (state == 0) {
                    int id = StringUtility.bytesToInt(Arrays.copyOfRange(dataBuf, 8, 12));
                    // Bytes 12 to 16 hold a length, reduced by 4 before the check: a length of 4
                    // gives 0 and INVALID_FINGER, while 100 gives 96 and an enrolled template.
                    int len = StringUtility.bytesToInt(Arrays.copyOfRange(dataBuf, 12, 16));
                    len -= 4;
                    // The copy starts at the length field and runs to the end of the buffer, so
                    // the template bytes include those four length bytes.
                    final byte[] templateData = Arrays.copyOfRange(dataBuf, 12, dataBuf.length);
                    if (len > 0) {
                        // The template type is fixed to Morpho_CFV and the finger type to
                        // UNKNOWN_FINGER; the template is not added to templates, so it takes part
                        // in matching only after addFingerprint.
                        FingerprintTemplate fingerprintTemplate = new FingerprintTemplate(userId, templateData, FingerType.UNKNOWN_FINGER, FingerTemplateType.Morpho_CFV);
                        new Handler(Looper.getMainLooper()).post(() -> listener.onFingerprintScanned(FingerEventType.FINGER_ENROLLED, fingerprintTemplate));
                    }else{
                        new Handler(Looper.getMainLooper()).post(() -> listener.onFingerprintScanned(FingerEventType.INVALID_FINGER, null));
                    }
                    return "OK";
                } else if (state < 0) {
                    // A negative state ends enrollment and reports INVALID_FINGER when a listener
                    // is set.
                    setMsg("Please try again:", state);
                    if(listener != null)
                        new Handler(Looper.getMainLooper()).post(() -> listener.onFingerprintScanned(FingerEventType.INVALID_FINGER, null));
                    return "Please try again";
                }
            }
            return "Cancelled";
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
        }

        /**
         * strMsg is only stored; the value goes to onProgressUpdate.
         */
        private void setMsg(String str, int value){
            this.strMsg = str;
            publishProgress(value);
        }
    }
}
