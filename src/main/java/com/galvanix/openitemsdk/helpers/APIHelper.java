package com.galvanix.openitemsdk.helpers;

import android.content.Context;
import android.net.Uri;
import android.provider.Settings;

import com.galvanix.openitemsdk.OpenItemSDK;
import com.galvanix.openitemsdk.config.OpenItemData;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds the server's URLs from the base URL setting and adds the parameters every request
 * carries: the member number, the device token (the id the device enrolled with), the app
 * version and the platform.
 */
public class APIHelper {

    public static final String PARAM_MEMBER_NUMBER = "membershipNumber";
    public static final String PARAM_DEVICE_TOKEN = "DeviceToken";
    public static final String PARAM_APP_VERSION = "AppVersion";
    public static final String PARAM_PLATFORM = "Platform";

    private static String getBaseUrl() {
        String baseUrl = OpenItemData.getInstance().getBaseUrl();
        return baseUrl == null ? "" : baseUrl;
    }

    /**
     * The base URL joined with a path, with or without a leading "/": "Contacts/Enroll" and
     * "/Contacts/Enroll" both give "<base>/Contacts/Enroll".
     */
    public static String getBaseUrlWithPathString(String path) {
        String baseUrl = getBaseUrl();
        if (StringHelper.isNullOrEmpty(path))
            return baseUrl;
        boolean baseEndsWithSlash = baseUrl.endsWith("/");
        boolean pathStartsWithSlash = path.startsWith("/");
        if (baseEndsWithSlash && pathStartsWithSlash)
            return baseUrl + path.substring(1);
        if (!baseEndsWithSlash && !pathStartsWithSlash)
            return baseUrl + "/" + path;
        return baseUrl + path;
    }

    public static Map<String, String> getDefaultParameters() {
        Map<String, String> params = new LinkedHashMap<>();
        params.put(PARAM_MEMBER_NUMBER, StringHelper.isNullOrEmpty(OpenItemData.getInstance().getMemberNumber()) ? "" : OpenItemData.getInstance().getMemberNumber());
        params.put(PARAM_DEVICE_TOKEN, getDeviceToken());
        params.put(PARAM_APP_VERSION, getAppVersion());
        params.put(PARAM_PLATFORM, "Android");
        return params;
    }

    /**
     * The default parameters as request headers, so a request with no parameters of its own
     * (e.g. GetContactByDeviceToken) still tells the server who is asking.
     */
    public static Map<String, String> getDefaultHeaders() {
        return new HashMap<>(getDefaultParameters());
    }

    /**
     * Adds each default parameter the URL's query does not have yet.
     */
    public static String appendDefaultParameters(String url) {
        return appendDefaultParameters(Uri.parse(url).buildUpon());
    }

    public static String appendDefaultParameters(Uri.Builder builder) {
        Uri current = builder.build();
        for (Map.Entry<String, String> param : getDefaultParameters().entrySet()) {
            if (current.getQueryParameter(param.getKey()) == null)
                builder.appendQueryParameter(param.getKey(), param.getValue());
        }
        return builder.build().toString();
    }

    /**
     * Adds each default parameter the map does not have yet; returns the same map.
     */
    public static Map<String, String> appendDefaultParametersMap(Map<String, String> params) {
        if (params == null)
            params = new HashMap<>();
        for (Map.Entry<String, String> param : getDefaultParameters().entrySet()) {
            if (!params.containsKey(param.getKey()))
                params.put(param.getKey(), param.getValue());
        }
        return params;
    }

    /**
     * Whether two IPv4 addresses are in the same network under the given mask.
     */
    public static boolean sameNetwork(String ip1, String ip2, String mask) {
        try {
            long a = ipToLong(ip1);
            long b = ipToLong(ip2);
            long m = ipToLong(mask);
            return (a & m) == (b & m);
        } catch (Exception e) {
            return false;
        }
    }

    private static long ipToLong(String ip) {
        String[] parts = ip.trim().split("\\.");
        if (parts.length != 4)
            throw new IllegalArgumentException("Not an IPv4 address: " + ip);
        long value = 0;
        for (String part : parts) {
            int octet = Integer.parseInt(part);
            if (octet < 0 || octet > 255)
                throw new IllegalArgumentException("Not an IPv4 address: " + ip);
            value = (value << 8) | octet;
        }
        return value;
    }

    private static String getDeviceToken() {
        try {
            Context context = OpenItemSDK.getContext();
            String token = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            return token == null ? "" : token;
        } catch (Exception e) {
            return "";
        }
    }

    private static String getAppVersion() {
        try {
            Context context = OpenItemSDK.getContext();
            String version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return version == null ? "" : version;
        } catch (Exception e) {
            return "";
        }
    }
}
