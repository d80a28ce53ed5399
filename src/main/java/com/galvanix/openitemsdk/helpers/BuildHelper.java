/*
 * Answers device and environment questions from Build fields, system properties, installed
 * packages and the Bluetooth adapter: identity strings, model-family checks, CPU ABI codes,
 * audio-source names and SSL-pinning decisions. The model checks read the capitalised Build.MODEL
 * through getDeviceModel and mostly match substrings of it. The pinning rules chain several of
 * these checks and call OpenItemData.getInstance() without a null check, so that call must return
 * an instance by the time they run. Many lookups that can fail catch their exceptions and fall
 * back to an empty string or false instead of throwing.
 */
package com.galvanix.openitemsdk.helpers;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.MediaRecorder.AudioSource;
import android.os.Build;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.galvanix.openitemsdk.OpenItemSDK;
import com.galvanix.openitemsdk.config.OpenItemData;
import com.galvanix.openitemsdk.helpers.http.VolleyRequestQueue;
import com.rscja.team.qcom.DeviceConfiguration_qcom;

import java.net.URL;
import java.security.NoSuchAlgorithmException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;

public class BuildHelper {

    /**
     * Codes returned by getArchitecture, one for each recognised ABI name; ABI_UNKNOWN covers
     * every other name.
     */
    public final static int ABI_UNKNOWN = 0;
    public final static int ABI_ARMEABI = 1;
    public final static int ABI_ARMEABI_V7A = 2;
    public final static int ABI_ARMEABI_V7A_HARD = 3;
    public final static int ABI_ARM64_V8A = 4;
    public final static int ABI_X86 = 5;
    public final static int ABI_X86_64 = 6;
    public final static int ABI_MIPS = 7;
    public final static int ABI_MIPS64 = 8;

    public static final String  c_OpenItemBundle = "com.galvanix.openitem";
    public static final String  c_SmartAccessBundle = "za.co.cloudsell.smartaccess";
    public static final String  c_MountEdgecombe = "com.mountedgecombe";
    public static final String  c_CloudKontrolBundle = "za.co.cloudkontrol";
    public static final String  c_Zimbali = "com.zimbalicoastal";

    private static final String TAG = BuildHelper.class.getSimpleName();

    /**
     * Replaces backslash, slash, angle brackets, plus and space with underscores, e.g. "My
     * Phone/2" becomes "My_Phone_2" and the "N/A" placeholder becomes "N_A"; a null or empty name
     * gives "".
     */
    public static String getSanitizedCustomDeviceName(Context ctx) {
        String deviceName = BuildHelper.getCustomDeviceName(ctx);
        if (StringHelper.isNullOrEmpty(deviceName))
            return "";

        deviceName = deviceName.replace("\\", "_");
        deviceName = deviceName.replace("/", "_");
        deviceName = deviceName.replace("<", "_");
        deviceName = deviceName.replace(">", "_");
        deviceName = deviceName.replace("+", "_");
        deviceName = deviceName.replace(" ", "_");
        return deviceName;
    }

    /**
     * Any exception, a missing OpenItemData instance or a result without a DeviceToken entry
     * leaves the empty string; on the serial path the value can also be empty when permission is
     * lacking.
     */
    public static String getDeviceIdentifer(){
        String identifier = "";
        try
        {
           //If SDK version less than 29 use serial as identifier
            if(BuildHelper.getSDKVersion() < Build.VERSION_CODES.Q)
            {
                identifier = BuildHelper.getDeviceSerial();
            }
            else{
                //If SDK version greater than or equal to 29 use deviceToken as identifier
                if(OpenItemData.getInstance() != null && OpenItemData.getInstance().getContactByDeviceTokenResult() != null)
                    if(OpenItemData.getInstance().getContactByDeviceTokenResult().has("DeviceToken"))
                        identifier = OpenItemData.getInstance().getContactByDeviceTokenResult().getString("DeviceToken");
            }
        }catch(Exception ex){

        }
        return identifier;
    }


    /**
     * Reads the versionName of the system WebView package; a null context or a missing package
     * returns "", and a lookup failure is logged.
     */
    public static String getWebViewVersion(Context ctx) {
        String version = "";
        if (ctx == null)
            return version;

        try {
            PackageInfo pinfo = ctx.getPackageManager().getPackageInfo("com.google.android.webview", 0);
            version = pinfo.versionName;
        } catch (PackageManager.NameNotFoundException nameEx) {
            Log.e(TAG, ""+nameEx.getMessage());
        }catch (Exception ex) {
            Log.e(TAG, ""+ex.getMessage());
        }

        return version;
    }

    /**
     * Matches case-insensitively against a fixed list, so only those exact builds return false; an
     * empty version, e.g. when the WebView package is absent, counts as supported.
     */
    public static boolean isWebViewVersionSupported(Context ctx) {
        boolean supported = true;
        String version = "";
        try {
            version = getWebViewVersion(ctx);

            //Versions not supported
            String [] webViewUnsupportedVersions = {"89.0.4389.90","89.0.4389.100","89.0.4389.101","89.0.4389.102","89.0.4389.103","89.0.4389.104"};
            for (String ver : webViewUnsupportedVersions){
                if (ver.equalsIgnoreCase(version))
                {
                    supported = false;
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, ""+ex.getMessage());
            LogHelper.log(OpenItemData.getInstance().getMemberNumber(),500,"isWebViewVersionSupported", "Webview Version: "+version+" "+ex.getMessage());
            Log.d("UnsupportedWeb","Unsupported Web View: "+version);
        }

        return supported;
    }

    /**
     * From Android S reading the adapter name needs BLUETOOTH_CONNECT, so without that permission
     * the placeholder "N/A" is returned; no adapter, an exception or a null name all give "".
     */
    private static String getCustomDeviceName(Context ctx){
        String customDeviceName = "";
        try{
            BluetoothAdapter bta = BluetoothAdapter.getDefaultAdapter();
            if(bta != null){
                if(BuildHelper.getSDKVersion() < Build.VERSION_CODES.S){
                    customDeviceName = bta.getName();
                }else{
                    if(ContextCompat.checkSelfPermission(ctx, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED){
                        customDeviceName = bta.getName();
                    }else{
                        customDeviceName = "N/A";
                    }
                }
            }
        }catch (Exception ex){
            customDeviceName = "";
        }

        if (customDeviceName == null)
            customDeviceName ="";

        return customDeviceName;
    }

    public static boolean isWyobiIDSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP; // Lollipop
    }

    public static int getSDKVersion() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * Compares the os.name system property; a null property gives false because equalsIgnoreCase
     * is called on the literal.
     */
    public static boolean isBlackBerryOS() {
        String osname = System.getProperty("os.name");
        return "qnx".equalsIgnoreCase(osname);
    }

    /**
     * True only when the serial equals one of two hard-coded values, ignoring case; the serial is
     * read again for each comparison.
     */
    public static boolean isDebugDeviceSerial()
    {
        boolean debugMode = false;
        if ("ECH600106".equalsIgnoreCase(BuildHelper.getDeviceSerial()) || "DCGA00325".equalsIgnoreCase(BuildHelper.getDeviceSerial()))
        {
            debugMode = true;
        }
        return debugMode;
    }

    /**
     * From Android O the serial comes from Build.getSerial, which throws SecurityException when
     * the app lacks the required permission; that case returns "".
     */
    public static String getDeviceSerial(){
        String serial = "";
        try {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                serial = Build.getSerial();
            }else{
                serial = Build.SERIAL;
            }
        } catch (SecurityException e) {
        }
        return serial;
    }

    /**
     * Only ConnectionResult.SUCCESS counts; a null context or any other result code gives false,
     * and so does an exception, which is first passed to ExceptionHelper.
     */
    public static boolean isGooglePlayServicesSupported(Context ctx) {
        if(ctx != null) {
            try {
                GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
                int result = googleAPI.isGooglePlayServicesAvailable(ctx);
                if (result == ConnectionResult.SUCCESS) {
                    Log.d(TAG, "GooglePlayServiceSupported");
                    return true;
                }
                return false;
            } catch (Exception ex) {
                ExceptionHelper.handleException(ctx, ex);
                return false;
            }
        }
        return false;
    }
    /**
     * Strips non-alphanumeric characters from Build.MANUFACTURER before the case-insensitive
     * match. It then returns true only when Play services are unavailable and the app-market
     * package named here is installed; a null context gives false.
     */
    public static boolean isHuaweiOSDevice(Context ctx){
        String manufacturer = android.os.Build.MANUFACTURER;
        Log.d("isHuaweiOSDevice","MANUFACTURER: "+manufacturer);
        if ("Huawei".equalsIgnoreCase(StringHelper.removeNonAlphaNumericCharacters(manufacturer))) {
            Log.d("HuaweiOS","Context: "+ctx);
            if(ctx != null) {
                if (!BuildHelper.isGooglePlayServicesSupported(ctx)) {
                    Log.d("HuaweiOS","Is Package Installed"+BuildHelper.isPackageInstalled("com.huawei.appmarket", ctx.getPackageManager()));
                    return BuildHelper.isPackageInstalled("com.huawei.appmarket", ctx.getPackageManager());
                }else{
                    return false;
                }
            }else{
                return false;
            }
        }
        return false;
    }

    /**
     * A null URL or host falls back to the device-wide rule. QA and test environments never pin,
     * and neither do hosts outside galvanix.example.
     */
    public static  boolean isSSLPinningRequired(URL url){
        if (url == null || url.getHost() == null) {
            return BuildHelper.isSSLPinningRequired();
        }
        if(OpenItemData.getInstance().isUPLiveQAorTest()){
            return false;
        }else{
            // The host is lower-cased before the suffix test, so mixed-case hosts also match, and
            // a matching host still goes through the device-wide rules.
            if(url.getHost().toLowerCase().endsWith("galvanix.example")){
                return BuildHelper.isSSLPinningRequired();
            }else{
                return false;
            }
        }
    }

    /**
     * Checks run in order and the first match wins: QA or test environments never pin, and a model
     * containing the hard-coded substring always pins. The device matched by isAlpsB6000 and
     * devices detected by isHuaweiOSDevice never pin, and every other device pins.
     */
    public static  boolean isSSLPinningRequired(){
        if(OpenItemData.getInstance().isUPLiveQAorTest()){
            return false;
        }
        else if (BuildHelper.getDeviceModel().contains("C4000")){
            return true;
        }else if (BuildHelper.isAlpsB6000()) {
            return false;
        }else if (BuildHelper.isHuaweiOSDevice(OpenItemSDK.getContext())) {
            return false;
        }
        return true;
    }

    /**
     * Presence is decided by getPackageInfo succeeding; only NameNotFoundException is mapped to
     * false.
     */
    private static boolean isPackageInstalled(String packagename, PackageManager packageManager) {
        try {
            packageManager.getPackageInfo(packagename, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Avoids repeating the manufacturer when the model already starts with it, e.g. manufacturer
     * "Mk" with model "Mk 5" gives the capitalised "Mk 5", while model "X2" gives "Mk_X2". The
     * startsWith test is case-sensitive.
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return StringHelper.capitalize(model);
        } else {
            return StringHelper.capitalize(manufacturer) + "_" + model;
        }
    }

    public static String getDeviceManufacturer() {
        return StringHelper.capitalize(Build.MANUFACTURER);
    }

    public static boolean isHoneywellNextGen(){
        String model = getDeviceModel();
        return model.contains("CT60");
    }
    /**
     * Substring matches on the capitalised model, so any model string containing one of these
     * codes matches, and contains is case-sensitive.
     */
    public static boolean isHoneywell() {
        String model = getDeviceModel();
        return model.contains("CT50") || model.contains("CT60") || model.contains("EDA50") || model.contains("EDA51");
    }

    /**
     * Tests if the device is an Alpsb6000
     * @return true if the device is an Alpsb6000, false otherwise.
     */
    public static boolean isAlpsB6000() {
        // Both manufacturer and model must equal the expected values, ignoring case, so unlike the
        // substring checks a longer model name does not match.
        String manufacturer = Build.MANUFACTURER;
        String model = BuildHelper.getDeviceModel();

        return "Alps".equalsIgnoreCase(manufacturer) && "B6000".equalsIgnoreCase(model);
    }

    public static boolean isChainwayC66() {
        String model = getDeviceModel();
        return model.contains("C66");
    }
    /**
     * contains is case-sensitive, which is why one code is listed in both cases; the last test
     * needs the whole model to equal "handheld", ignoring case.
     */
    public static boolean isChainway() {
        String model = getDeviceModel();
        return model.contains("C4000") || model.contains("C6000") || model.contains("C66") || model.contains("c70") || model.contains("C70") || model.contains("C71") || model.contains("C72") || model.contains("C75") || "handheld".equalsIgnoreCase(model);
    }

    public static int defaultSoundVolume() {
        if (BuildHelper.isConquestHardwareScanner())
            return 30;

        return 70;
    }

    public static boolean isConquestHardwareScanner() {
        String model = getDeviceModel();
        return "ILA X2".equalsIgnoreCase(model) || "Conquest-S20".equalsIgnoreCase(model);
    }

    /**
     * True when the manufacturer and model pair matches, or when the model alone matches; both
     * tests ignore case.
     */
    public static boolean isChainwayP80(){
        String manufacturer = getDeviceManufacturer();
        String deviceModel = getDeviceModel();
        return ("QUALCOMM".equalsIgnoreCase(manufacturer) && "tablet".equalsIgnoreCase(deviceModel)) || ("P80".equalsIgnoreCase(deviceModel));
    }

    /**
     * Evaluated only for devices that pass isChainway; then either the model reported by
     * DeviceConfiguration_qcom or one specific serial must match, and any exception leaves false.
     */
    public static boolean isTemperatureSupported(){
        boolean supported = false;
        try {
            if (BuildHelper.isChainway()){
                supported = "C70_6763".equalsIgnoreCase(DeviceConfiguration_qcom.getModel()) || "HC700E200800063".equalsIgnoreCase(BuildHelper.getDeviceSerial());
            }
        }catch (Exception ex){}
        return supported;
    }

    /**
     * The serial is upper-cased so that a lower-case prefix also matches, and a null serial is
     * treated as "".
     */
    public static boolean isHardwarePrinter() {
        String model = getDeviceModel();
        String serial = getDeviceSerial();
        if (serial == null)
            serial = "";
        serial = serial.toUpperCase();
        return model.contains("C75") || serial.startsWith("HC75");
    }

    public static boolean isZebra() {
        String model = getDeviceModel();
        return model.contains("TC55") || model.contains("TC25");
    }

    /**
     * The model-family checks above all read Build.MODEL through this method, so
     * StringHelper.capitalize decides the exact string they test.
     */
    public static String getDeviceModel() {
        return StringHelper.capitalize(Build.MODEL);
    }

    public static String getDeviceExtendedModel() {
        return StringHelper.capitalize(Build.BOARD);
    }

    /**
     * Joins codename, release and SDK level with commas, e.g. "REL,13,33".
     */
    public static String getDeviceOSDetails() {
        return MessageFormat.format("{0},{1},{2}", Build.VERSION.CODENAME, Build.VERSION.RELEASE, String.valueOf(Build.VERSION.SDK_INT));
    }

    public static String getRadioVersion() {
        return Build.getRadioVersion();
    }

    /**
     * From Lollipop the first entry of SUPPORTED_ABIS is the device's preferred ABI; older
     * releases only provide CPU_ABI.
     */
    public static String getABI() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? Build.SUPPORTED_ABIS[0] : Build.CPU_ABI;
    }

    public static String[] getABIs() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? Build.SUPPORTED_ABIS : new String[] { Build.CPU_ABI };
    }

    public static int getArchitecture() {
        return BuildHelper.getArchitecture(BuildHelper.getABI());
    }

    /**
     * Lower-cases the name before matching, so "ARM64-V8A" maps to ABI_ARM64_V8A (4) and unlisted
     * names give ABI_UNKNOWN (0); the argument must be non-null.
     */
    public static int getArchitecture(String abiType) {
        switch(abiType.toLowerCase()) {
            case "armeabi": return ABI_ARMEABI;
            case "armeabi-v7a": return ABI_ARMEABI_V7A;
            case "armeabi-v7a-hard": return ABI_ARMEABI_V7A_HARD;
            case "arm64-v8a": return ABI_ARM64_V8A;
            case "x86": return ABI_X86;
            case "x86_64": return ABI_X86_64;
            case "mips": return ABI_MIPS;
            case "mips64": return ABI_MIPS64;
        }
        return ABI_UNKNOWN;
    }

    /**
     * Keeps the order of getABIs with one code per entry, so unrecognised ABIs appear as 0 instead
     * of being dropped.
     */
    public static List<Integer> getSupportedArchitectures() {
        String[] abiTypes = BuildHelper.getABIs();
        List<Integer> list = new ArrayList<>();
        for(String abiType : abiTypes) {
            int abi = BuildHelper.getArchitecture(abiType);
            list.add(abi);
        }
        return list;
    }

    public static boolean canDisplayFullScreen()
    {
        return !isZebra();
    }

    /**
     * Values not listed give "unknown source N", e.g. 42 gives "unknown source 42".
     */
    public static String friendlyAudioSource(final int anAudioSource)
    {
        String desc = "unknown source " + anAudioSource;
        switch (anAudioSource)
        {
            case AudioSource.DEFAULT : desc = "DEFAULT"; break;
            case AudioSource.MIC : desc = "MIC"; break;
            case AudioSource.VOICE_UPLINK : desc = "VOICE_UPLINK"; break;
            case AudioSource.VOICE_DOWNLINK : desc = "VOICE_DOWNLINK"; break;
            case AudioSource.VOICE_CALL : desc = "VOICE_CALL"; break;
            case AudioSource.CAMCORDER : desc = "CAMCORDER"; break;
            case AudioSource.VOICE_RECOGNITION : desc = "VOICE_RECOGNITION"; break;
            case AudioSource.VOICE_COMMUNICATION : desc = "VOICE_COMMUNICATION"; break;
            case AudioSource.REMOTE_SUBMIX : desc = "REMOTE_SUBMIX"; break;

            case AudioSource.UNPROCESSED : desc = "UNPROCESSED"; break;
            // Values of the hidden system audio source constants
            case 1999 : desc = "HOTWORD"; break;
            case 1998 : desc = "RADIO_TUNER"; break;
            case -1 : desc = "AUDIO_SOURCE_INVALID"; break;
        }
        return desc;
    }

    /**
     * Builds "Platform:Android,<name>,<os>", then the pinning flag from VolleyRequestQueue, then
     * the protocol list. The protocol line is left out when SSLContext.getDefault fails, and any
     * other exception returns "".
     */
    public static String getDeviceDetails(Context ctx) {
        try {
            SSLContext sslContext = null;
            SSLParameters sslParams = null;
            try {
                sslContext = SSLContext.getDefault();
                sslParams = sslContext.getDefaultSSLParameters();
            } catch (NoSuchAlgorithmException e) {
                // Unable to get SSL
            }

            final StringBuilder sb = new StringBuilder();

            sb.append("Platform:").append(MessageFormat.format("Android,{0},{1}",getDeviceName(), getDeviceOSDetails()));
            sb.append("\nSSL Pinning:").append(VolleyRequestQueue.getInstance(ctx).isPinned());
            sb.append("\n");
            if (sslParams != null) {
                sb.append("SSL Protocols Supported:")
                        .append(Arrays.toString(sslParams.getProtocols()));
            }

            return sb.toString();
        } catch (Exception ex) {
            return "";
        }
    }

    /**
     * Produces the same platform line as getDeviceDetails, ending in a newline; any exception
     * gives "".
     */
    public static String getPlatformDetails(Context ctx) {
        try {
            final StringBuilder sb = new StringBuilder();

            sb.append("Platform:").append(MessageFormat.format("Android,{0},{1}", getDeviceName(), getDeviceOSDetails())).append("\n");

            return sb.toString();
        } catch (Exception ex) {
            return "";
        }
    }
}
