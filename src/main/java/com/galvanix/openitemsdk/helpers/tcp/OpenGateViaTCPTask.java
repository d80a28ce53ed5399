/*
 * Sends a gate-open "pulse" command to a local controller over a raw TCP connection on port 7011
 * from an Android background task, and reports a 200 or 500 code through Callback. If
 * setIPAndBarcode supplied all three custom values, doInBackground runs a one-shot connection
 * test. Otherwise it checks Wi-Fi, subnet and the checkpoint barcode of the current work item held
 * by the OpenItemData singleton, then makes up to two send-and-read attempts. Outcome details
 * (code, duration, message, request number, raw command) go into both openGateResult and
 * localTriggerInfo on that shared work item. The socket and streams live in fields so closeSockets
 * can release them from any path, and onPostExecute or onCancelled then hands the result field to
 * the callback.
 */
package com.galvanix.openitemsdk.helpers.tcp;

import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.text.format.Formatter;

import com.galvanix.openitemsdk.config.OpenItemData;
import com.galvanix.openitemsdk.helpers.APIHelper;
import com.galvanix.openitemsdk.helpers.DateHelper;
import com.galvanix.openitemsdk.helpers.ExceptionHelper;
import com.galvanix.openitemsdk.helpers.StringHelper;
import com.galvanix.openitemsdk.helpers.communication.RealmHelper;
import com.galvanix.openitemsdk.workitemlist.WorkItem;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import static com.galvanix.openitemsdk.config.OpenItemData.getInstance;

/**
 * A raw AsyncTask: its parameters and return value are untyped Objects, and the outcome that
 * callers receive is the result field, not the returned Object.
 */
public class OpenGateViaTCPTask extends AsyncTask {
    private static String c_failedReason = "failedReason";
    private String customControllerIP;
    private String customBarcode;
    private String customPulse;

    /**
     * The controller TCP port, used by both the normal path and testConnection.
     */
    private static int portNum = 7011;
    /**
     * These codes go to Callback and are stored as ReturnCode; they are the same numbers as HTTP
     * 200 and 500.
     */
    public static int Success = 200;
    public static int Fail = 500;

    /**
     * Starts at Fail, so a task that is cancelled or throws before any attempt succeeds still
     * reports 500.
     */
    public int result = Fail;
    /**
     * The socket and streams are held in fields rather than locals so that closeSockets can close
     * them from catch blocks, finally blocks and onCancelled.
     */
    private Socket socket = null;
    BufferedInputStream is = null;
    OutputStream out = null;
    BufferedReader in = null;

    /**
     * checkNetwork fills these; controllerIP is the address doInBackground actually dials and is
     * also quoted in failure messages.
     */
    protected String wifiSSID, deviceIP, controllerIP;


    /**
     * One second applies to both connect and each blocking read in doInBackground; testConnection
     * uses its own 2000 ms.
     */
    protected static int timeoutMilliSecond = 1000;
    private Callback callback;
    NetworkInfo wifi;
    WifiManager wifiManager;
    /**
     * Set in the constructor, so DurationInSeconds counts from construction, including any wait
     * before execution, not just doInBackground.
     */
    private long startTime = 0;
    /**
     * The index of the current attempt (0 or 1). It is a field so the catch blocks and the outer
     * general catch can quote it in msg.
     */
    private int tryPulseCount = 0;
    /**
     * Only testConnection reads this; the normal path takes the GC format decision from the work
     * item's gateCheckPoint instead.
     */
    private boolean isGCGate;

    /**
     * Receives a single code, from onPostExecute or, if the task was cancelled, from onCancelled.
     */
    public interface Callback {
        void onCompleteOfflineGateTrigger(int returnCode);
    }

    protected void doTestInBackground(Object[] params) {

    }

    /**
     * Makes sure openGateResult exists on the current work item. Every later write is guarded by
     * an openGateResult != null check and would otherwise be skipped silently. If no work item is
     * current, nothing is created.
     */
    public OpenGateViaTCPTask(Callback callback, NetworkInfo wifi, WifiManager wifiManager) {
        this.callback = callback;
        this.wifi = wifi;
        this.wifiManager = wifiManager;
        startTime = System.currentTimeMillis();
        if (OpenItemData.getInstance().currentWorkItem != null) {
            if (OpenItemData.getInstance().currentWorkItem.openGateResult == null) {
                OpenItemData.getInstance().currentWorkItem.openGateResult = new JSONObject();
            }
        }
    }

    /**
     * Must be called before execute to take effect. When controllerIP, barcode and pulse are all
     * non-null, doInBackground skips the Wi-Fi and barcode checks and runs testConnection with
     * these values, using barcode as the site ID.
     */
    public void setIPAndBarcode(String controllerIP, String barcode, String pulse, boolean isGCGate) {
        this.customControllerIP = controllerIP;
        this.customBarcode = barcode;
        this.customPulse = pulse;
        this.isGCGate = isGCGate;
    }

    /**
     * Returns the result code. On every path except the test path, the finally block runs even
     * after the early returns and rewrites the same keys with the values current at that point,
     * such as an empty requestNumber and tcpData.
     */
    @Override
    protected Object doInBackground(Object[] objects) {

        String checkpoint_barcode = "";
        RealmHelper.Log(getInstance().currentWorkItem, "OPEN_GATE_VIA_TCP", "[OpenGateViaTCPTask][doInBackground] Open Gate");

        // The test path returns before the try block, so the finally block below never records its
        // outcome; testConnection writes only ReturnCode itself.
        if (customBarcode != null & customPulse != null & customControllerIP != null) {
            result = testConnection();
            return result;
        }

        String msg = "Response:";
        String requestNumber = "";
        String tcpData = "";
        try {
            if (getInstance().currentWorkItem != null) {
                checkpoint_barcode = getInstance().currentWorkItem.checkpointBarcode;
                // localTriggerInfo is created here rather than in the constructor, and the failure
                // branches below call put on it without a null check, relying on this step.
                if (getInstance().currentWorkItem.localTriggerInfo == null) {
                    getInstance().currentWorkItem.localTriggerInfo = new JSONObject();
                }
                // The checks run in the order Wi-Fi, network, barcode. checkNetwork must run
                // before the loop because it fills the controllerIP used by connect.
                if (checkWifi()) {
                    if (checkNetwork()) {
                        if (checkBarcode()) {
                            msg = "Response:controllerIP:" + controllerIP + "\r\n";
                            // The barcode "1234567.3" gives siteID "1234567", triggerID "3" and
                            // pulse "pulse3". A long barcode with no dot passes checkBarcode but
                            // throws ArrayIndexOutOfBoundsException at the [1] index, which lands
                            // in the general catch with result Fail.
                            String siteID = checkpoint_barcode.split("\\.")[0];
                            String triggerID = checkpoint_barcode.split("\\.")[1];
                            String pulse = "pulse" + triggerID;
                            // At most two attempts. The loop breaks early only when a reply
                            // contains "Pulsed"; a failed first attempt leaves result Fail and its
                            // reason in msg before the retry.
                            for (int i = 0; i < 2; i++) {
                                try {
                                    tryPulseCount = i;
                                    // Checked once per attempt; a cancel that arrives during a
                                    // read is caught by the check in the read loop instead.
                                    if (isCancelled()) {
                                        return result;
                                    }
                                    // Each attempt gets a fresh request number: the value
                                    // StringHelper.getLast3Characters returns for the member
                                    // number, followed by the random number from OpenItemData. GC
                                    // gates replace it just below.
                                    requestNumber = StringHelper.getLast3Characters(OpenItemData.getInstance().getMemberNumber()) + String.valueOf(OpenItemData.getInstance().getRandomNumberForLocalTrigger());
                                    if (getInstance().currentWorkItem.gateCheckPoint != null && getInstance().currentWorkItem.gateCheckPoint.isGCGate()) {
                                        // GC gates take a LOCALTRIG command keyed by the work item id
                                        requestNumber = getInstance().currentWorkItem.workItemGuid.toString();
                                        String randomToken = DateHelper.getDateTimeFileNameFormatted();
                                        // GC format: fields are separated by "~", with "|" between
                                        // name and value, and the command ends in "~~". The work
                                        // item GUID serves as the transaction id, and a formatted
                                        // date-time is sent as R_DT.
                                        tcpData = "LOCALTRIG|" + siteID + "~ T_ID|" + requestNumber + "~TRIG|" + triggerID + "~ TOKEN|12345678~R_DT|" + randomToken + "~~";
                                    } else {
                                        // For request number R, siteID "1234567" and pulse
                                        // "pulse3", this builds
                                        // "LANREQFROM|R~TOSITEID|1234567~CMD|*pulse3#~~".
                                        tcpData = "LANREQFROM|" + requestNumber + "~TOSITEID|" + siteID + "~CMD|*" + pulse + "#~~";
                                    }
                                    // Each attempt opens a new socket, and the finally block below
                                    // closes it, so the second attempt never reuses the first
                                    // connection.
                                    socket = new Socket();
                                    socket.connect(new InetSocketAddress(controllerIP, portNum), timeoutMilliSecond);
                                    // Without this, read would block indefinitely on a controller
                                    // that accepts the connection but never answers. With it, read
                                    // throws SocketTimeoutException after 1000 ms, which the
                                    // IOException catch handles.
                                    socket.setSoTimeout(timeoutMilliSecond);
                                    is = new BufferedInputStream(socket.getInputStream());
                                    out = socket.getOutputStream();
                                    in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                                    PrintWriter printwriter = new PrintWriter(out);
                                    // println appends the platform line separator after the
                                    // command, and flush is needed because PrintWriter buffers
                                    // output.
                                    printwriter.println(tcpData);
                                    printwriter.flush();
                                    // Replies are read in chunks of up to 1024 bytes and appended
                                    // to a ByteArrayOutputStream, which grows as needed.
                                    byte[] data = new byte[1024];
                                    ByteArrayOutputStream outputStream = new ByteArrayOutputStream(1024);
                                    int read = 0;
                                    String body = "";
                                    boolean isPulsed = false;
                                    InputStream inputStream = socket.getInputStream();
                                    // Reads until the accumulated reply contains "pulsed" in any
                                    // letter case, the peer closes the stream (-1), or the task is
                                    // cancelled. The whole buffer is decoded again on each pass,
                                    // so a marker split across two reads is still found.
                                    do {
                                        read = inputStream.read(data);
                                        if (read == -1 || isCancelled())
                                            break;
                                        outputStream.write(data, 0, read);
                                        body = outputStream.toString("UTF-8");
                                        if (body.toLowerCase().contains("Pulsed".toLowerCase())) {
                                            isPulsed = true;
                                            break;
                                        }
                                    }
                                    while (true);

                                    // The reply text is kept even on failure, so the stored
                                    // Message shows what the controller said.
                                    msg += "tryPulseCount:" + tryPulseCount + " msg:" + body;
                                    printwriter.close();
                                    // Success ends the retry loop; a reply without the marker
                                    // counts as Fail and the next attempt runs.
                                    if (isPulsed) {
                                        result = Success;
                                        break;
                                    } else {
                                        result = Fail;
                                        msg += "\r\nMessage didn't Contain 'Pulsed'. TryCount :" + i;
                                    }
                                } catch (SocketException e) {
                                    closeSockets();
                                    if (getInstance().currentWorkItem != null && getInstance().currentWorkItem.openGateResult != null) {
                                        result = Fail;
                                        msg += "\r\nTryCount :" + tryPulseCount + " SocketException :" + e.getMessage() + " at " + DateHelper.getDateTimeMillisecondFormatted() + "\r\n";
                                    }
                                } catch (IOException e) {
                                    closeSockets();
                                    if (getInstance().currentWorkItem != null && getInstance().currentWorkItem.openGateResult != null) {
                                        result = Fail;
                                        msg += "\r\nTryCount :" + tryPulseCount + " IOException :" + ExceptionHelper.extractExceptionMessage(e) + " at " + DateHelper.getDateTimeMillisecondFormatted() + "\r\n";
                                    }
                                } finally {
                                    // Closing again after a catch has no effect, because
                                    // closeSockets nulls each field it closes.
                                    closeSockets();
                                }
                            }
                        } else {
                            // Each failure branch builds its own Message, writes the result keys
                            // and returns; the outer finally block still runs afterwards and
                            // writes the same keys again.
                            msg = "Response:\r\nBarcode can't be used for Local API : " + checkpoint_barcode;
                            result = Fail;
                            if (getInstance().currentWorkItem != null && getInstance().currentWorkItem.openGateResult != null) {
                                // Converts milliseconds to seconds as a float; for example, 2350
                                // ms gives 2.35.
                                float duration = (float) (System.currentTimeMillis() - startTime) / (float) 1000;
                                try {
                                    getInstance().currentWorkItem.openGateResult.put("ReturnCode", result);
                                    getInstance().currentWorkItem.localTriggerInfo.put("ReturnCode", result);
                                    getInstance().currentWorkItem.openGateResult.put("DurationInSeconds", duration);
                                    getInstance().currentWorkItem.localTriggerInfo.put("DurationInSeconds", duration);
                                    getInstance().currentWorkItem.openGateResult.put("Server", false);
                                    getInstance().currentWorkItem.localTriggerInfo.put("Server", false);
                                    getInstance().currentWorkItem.openGateResult.put("OperationIdentity", checkpoint_barcode);
                                    getInstance().currentWorkItem.localTriggerInfo.put("OperationIdentity", checkpoint_barcode);
                                    getInstance().currentWorkItem.openGateResult.put("RandomSequenceNumber", "");
                                    getInstance().currentWorkItem.localTriggerInfo.put("RandomSequenceNumber", "");
                                    getInstance().currentWorkItem.openGateResult.put("Message", msg);
                                    getInstance().currentWorkItem.localTriggerInfo.put("Message", msg);
                                    getInstance().currentWorkItem.openGateResult.put("DebugInformation", "");
                                    getInstance().currentWorkItem.localTriggerInfo.put("DebugInformation", "");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            return result;
                        }
                    } else {
                        // The message quotes both addresses so a mismatch can be read from the
                        // stored result.
                        msg = "Response:\r\nNot on the same network Device IP : " + deviceIP + " Controller IP :" + controllerIP;
                        result = Fail;
                        if (getInstance().currentWorkItem != null && getInstance().currentWorkItem.openGateResult != null) {
                            float duration = (float) (System.currentTimeMillis() - startTime) / (float) 1000;
                            try {
                                getInstance().currentWorkItem.openGateResult.put("ReturnCode", result);
                                getInstance().currentWorkItem.localTriggerInfo.put("ReturnCode", result);
                                getInstance().currentWorkItem.openGateResult.put("DurationInSeconds", duration);
                                getInstance().currentWorkItem.localTriggerInfo.put("DurationInSeconds", duration);
                                getInstance().currentWorkItem.openGateResult.put("Server", false);
                                getInstance().currentWorkItem.localTriggerInfo.put("Server", false);
                                getInstance().currentWorkItem.openGateResult.put("OperationIdentity", checkpoint_barcode);
                                getInstance().currentWorkItem.localTriggerInfo.put("OperationIdentity", checkpoint_barcode);
                                getInstance().currentWorkItem.openGateResult.put("RandomSequenceNumber", "");
                                getInstance().currentWorkItem.localTriggerInfo.put("RandomSequenceNumber", "");
                                getInstance().currentWorkItem.openGateResult.put("Message", msg);
                                getInstance().currentWorkItem.localTriggerInfo.put("Message", msg);
                                getInstance().currentWorkItem.openGateResult.put("DebugInformation", "");
                                getInstance().currentWorkItem.localTriggerInfo.put("DebugInformation", "");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        return result;
                    }
                } else {
                    msg = "Response:\r\nWifi not connected";
                    result = Fail;
                    if (getInstance().currentWorkItem != null && getInstance().currentWorkItem.openGateResult != null) {
                        float duration = (float) (System.currentTimeMillis() - startTime) / (float) 1000;
                        try {
                            getInstance().currentWorkItem.openGateResult.put("ReturnCode", result);
                            getInstance().currentWorkItem.localTriggerInfo.put("ReturnCode", result);
                            getInstance().currentWorkItem.openGateResult.put("DurationInSeconds", duration);
                            getInstance().currentWorkItem.localTriggerInfo.put("DurationInSeconds", duration);
                            getInstance().currentWorkItem.openGateResult.put("Server", false);
                            getInstance().currentWorkItem.localTriggerInfo.put("Server", false);
                            getInstance().currentWorkItem.openGateResult.put("OperationIdentity", checkpoint_barcode);
                            getInstance().currentWorkItem.localTriggerInfo.put("OperationIdentity", checkpoint_barcode);
                            getInstance().currentWorkItem.openGateResult.put("RandomSequenceNumber", "");
                            getInstance().currentWorkItem.localTriggerInfo.put("RandomSequenceNumber", "");
                            getInstance().currentWorkItem.openGateResult.put("Message", msg);
                            getInstance().currentWorkItem.localTriggerInfo.put("Message", msg);
                            getInstance().currentWorkItem.openGateResult.put("DebugInformation", "");
                            getInstance().currentWorkItem.localTriggerInfo.put("DebugInformation", "");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    return result;
                }
            } else {
                if (getInstance().currentWorkItem != null && getInstance().currentWorkItem.openGateResult != null) {
                    float duration = (float) (System.currentTimeMillis() - startTime) / (float) 1000;
                    try {
                        getInstance().currentWorkItem.openGateResult.put("ReturnCode", result);
                        getInstance().currentWorkItem.localTriggerInfo.put("ReturnCode", result);
                        getInstance().currentWorkItem.openGateResult.put("DurationInSeconds", duration);
                        getInstance().currentWorkItem.localTriggerInfo.put("DurationInSeconds", duration);
                        getInstance().currentWorkItem.openGateResult.put("Server", false);
                        getInstance().currentWorkItem.localTriggerInfo.put("Server", false);
                        getInstance().currentWorkItem.openGateResult.put("OperationIdentity", "");
                        getInstance().currentWorkItem.localTriggerInfo.put("OperationIdentity", "");
                        getInstance().currentWorkItem.openGateResult.put("RandomSequenceNumber", "");
                        getInstance().currentWorkItem.localTriggerInfo.put("RandomSequenceNumber", "");
                        getInstance().currentWorkItem.openGateResult.put("Message", "Response:");
                        getInstance().currentWorkItem.localTriggerInfo.put("Message", "Response:");
                        getInstance().currentWorkItem.openGateResult.put("DebugInformation", "");
                        getInstance().currentWorkItem.localTriggerInfo.put("DebugInformation", "");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Returns Fail when no work item is current; the finally block's writes are also
                // guarded by a current work item being set.
                return Fail;
            }
        } catch (Exception e) {
            if (getInstance().currentWorkItem != null && getInstance().currentWorkItem.openGateResult != null) {
                msg += "\r\nTryCount :" + tryPulseCount + " General Exception :" + e.getMessage();
                result = Fail;

            }
        } finally {
            // Runs after every return inside the try block as well, so results are recorded
            // whatever path was taken; requestNumber and tcpData are those of the last attempt.
            closeSockets();
            if (getInstance().currentWorkItem != null && getInstance().currentWorkItem.openGateResult != null) {
                float duration = (float) (System.currentTimeMillis() - startTime) / (float) 1000;
                try {
                    getInstance().currentWorkItem.openGateResult.put("ReturnCode", result);
                    getInstance().currentWorkItem.localTriggerInfo.put("ReturnCode", result);
                    getInstance().currentWorkItem.openGateResult.put("DurationInSeconds", duration);
                    getInstance().currentWorkItem.localTriggerInfo.put("DurationInSeconds", duration);
                    getInstance().currentWorkItem.openGateResult.put("Server", false);
                    getInstance().currentWorkItem.localTriggerInfo.put("Server", false);
                    getInstance().currentWorkItem.openGateResult.put("OperationIdentity", checkpoint_barcode);
                    getInstance().currentWorkItem.localTriggerInfo.put("OperationIdentity", checkpoint_barcode);
                    getInstance().currentWorkItem.openGateResult.put("RandomSequenceNumber", requestNumber);
                    getInstance().currentWorkItem.localTriggerInfo.put("RandomSequenceNumber", requestNumber);
                    getInstance().currentWorkItem.openGateResult.put("Message", msg);
                    getInstance().currentWorkItem.localTriggerInfo.put("Message", msg);
                    getInstance().currentWorkItem.openGateResult.put("DebugInformation", tcpData);
                    getInstance().currentWorkItem.localTriggerInfo.put("DebugInformation", tcpData);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    /**
     * Sends one command built from the setIPAndBarcode values and treats any reply of at least one
     * byte as Success, without checking its content. A failed connect, a 2000 ms timeout or an
     * immediate close gives Fail. Only ReturnCode, as the string "200", is written to
     * openGateResult.
     */
    private int testConnection() {
        try {
            String requestNumber = "";
            String controllerIP = customControllerIP;

            // Unlike the normal path, the request number here is just the random number, with no
            // member-number prefix.
            requestNumber = String.valueOf(OpenItemData.getInstance().getRandomNumberForLocalTrigger());
            String tcpData = "";

            if (isGCGate) {
                String transactionID = UUID.randomUUID().toString();
                String randomToken = DateHelper.getDateTimeFileNameFormatted();
                // A pulse of "pulse2" becomes "2" for the TRIG field, and a fresh random UUID
                // serves as the transaction id instead of a work item GUID.
                customPulse = customPulse.replace("pulse", "");
                tcpData = "LOCALTRIG|" + customBarcode + "~ T_ID|" + transactionID + "~TRIG|" + customPulse + "~ TOKEN|12345678~R_DT|" + randomToken + "~~";
            } else {
                tcpData = "LANREQFROM|" + requestNumber + "~TOSITEID|" + customBarcode + "~CMD|*" + customPulse + "#~~";
            }

            socket = new Socket();
            // Twice the timeout of the normal path, applied to both connect and the single read.
            socket.connect(new InetSocketAddress(controllerIP, portNum), 2000);
            socket.setSoTimeout(2000);
            // These locals shadow the fields of the same name, so closeSockets in the catch and
            // finally blocks closes only the socket field; closing the socket also closes its
            // streams.
            BufferedInputStream is = new BufferedInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            PrintWriter printwriter = new PrintWriter(out);
            printwriter.println(tcpData);

            printwriter.flush();
            byte[] data = new byte[1024];
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream(1024);
            InputStream inputStream = socket.getInputStream();
            int read = inputStream.read(data);
            // A controller that closes without replying fails the test.
            if (read == -1)
                return Fail;
            outputStream.write(data, 0, read);
            outputStream.toString("UTF-8");
            inputStream.close();
            in.close();
            printwriter.close();
            socket.close();
            // Also stored in the field, so onPostExecute reports Success.
            result = Success;

            if (getInstance().currentWorkItem != null && getInstance().currentWorkItem.openGateResult != null) {
                try {
                    getInstance().currentWorkItem.openGateResult.put("ReturnCode", "200");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            return Success;
        } catch (SocketException e) {
            closeSockets();
            return Fail;
        } catch (IOException e) {
            closeSockets();
            return Fail;
        } finally {
            // On success the socket is already closed, and Socket.close on a closed socket has no
            // effect.
            closeSockets();
        }
    }

    /**
     * Returns true only when the text before the first dot is longer than six characters:
     * "1234567.3" passes and "123456.3" fails. A null checkpointBarcode throws here and the
     * caller's general catch handles it.
     */
    private boolean checkBarcode() {
        WorkItem item = getInstance().currentWorkItem;
        if (item != null) {
            String operationIdentity = item.checkpointBarcode;
            String siteID = operationIdentity.split("\\.")[0];
            if (siteID != null)
                if (siteID.length() > 6) {
                    return true;
                }
        }
        return false;
    }

    /**
     * Fails when no NetworkInfo was given or when it reports that Wi-Fi is not connected.
     */
    public boolean checkWifi() {
        if (wifi != null) {
            if (wifi.isConnected()) {
                return true;
            }
        }
        return false;
    }

    public boolean checkNetwork() {
        try {
            wifiSSID = wifiManager.getConnectionInfo().getSSID();
            deviceIP = Formatter.formatIpAddress(wifiManager.getConnectionInfo().getIpAddress());
            controllerIP = getControllerIP();

            if (getInstance().currentWorkItem != null && getInstance().currentWorkItem.localTriggerInfo != null) {
                getInstance().currentWorkItem.localTriggerInfo.put("deviceIP", deviceIP);
                getInstance().currentWorkItem.localTriggerInfo.put("controllerIP", controllerIP);
                getInstance().currentWorkItem.localTriggerInfo.put("wifiSSID", wifiSSID);
            }
            return !StringHelper.isNullOrEmpty(controllerIP) && APIHelper.sameNetwork(controllerIP, deviceIP, "255.255.255.0");
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Prefers the gate checkpoint's ShortName if it is an IP address, then its Url, then the
     * configured local trigger address. The configured address is also used when there is no work
     * item or no checkpoint.
     */
    private String getControllerIP() {
        WorkItem item = OpenItemData.getInstance().currentWorkItem;
        if (item == null) {
            return OpenItemData.getInstance().getLocalTriggerIpAddress();
        } else if (item.gateCheckPoint == null) {
            return OpenItemData.getInstance().getLocalTriggerIpAddress();
        } else {
            if (StringHelper.isIpAddress(item.gateCheckPoint.realmGet$ShortName())) {
                return item.gateCheckPoint.realmGet$ShortName();
            } else if (StringHelper.isIpAddress(item.gateCheckPoint.realmGet$Url())) {
                return item.gateCheckPoint.realmGet$Url();
            } else {
                return OpenItemData.getInstance().getLocalTriggerIpAddress();
            }
        }
    }

    /**
     * Runs on the main thread, ignores the returned Object and passes the result field to the
     * callback; AsyncTask does not call this method when the task was cancelled.
     */
    @Override
    protected void onPostExecute(Object s) {
        super.onPostExecute(result);
        callback.onCompleteOfflineGateTrigger(result);
    }

    /**
     * Each close sits in its own try, so one failing close does not stop the rest, and each field
     * is nulled so repeated calls do nothing.
     */
    public void closeSockets() {
        try {
            if (out != null) {
                out.close();
                out = null;
            }
        } catch (Exception X) {
            X.printStackTrace();
        }

        try {
            if (in != null) {
                in.close();
                in = null;
            }
        } catch (Exception X) {
            X.printStackTrace();
        }
        try {
            if (socket != null) {
                socket.close();
                socket = null;
            }
        } catch (Exception X) {
            X.printStackTrace();
        }
    }

    /**
     * Reports the current result, which is Fail unless an attempt already succeeded, so callers
     * still get a callback after a cancel; the sockets are then released.
     */
    @Override
    protected void onCancelled() {
        super.onCancelled();
        if (callback != null) {
            callback.onCompleteOfflineGateTrigger(result);
        }
        closeSockets();
    }
}
