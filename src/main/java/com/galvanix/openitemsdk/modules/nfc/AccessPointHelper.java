package com.galvanix.openitemsdk.modules.nfc;

import com.galvanix.openitemsdk.helpers.Logger;
import com.galvanix.openitemsdk.helpers.StringHelper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AccessPointHelper {
    private static final String TAG = "AccessPointHelper";

    /**
     * Upper-case hex, two digits a byte.
     */
    public static String ByteArrayToHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes)
            sb.append(String.format("%02X", b & 0xff));
        return sb.toString();
    }

    public static byte[] HexStringToByteArray(String hex) {
        int len = hex.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i + 1 < len; i += 2)
            data[i / 2] = (byte) ((Character.digit(hex.charAt(i), 16) << 4) + Character.digit(hex.charAt(i + 1), 16));
        return data;
    }

    /**
     * The member's access tags, a JSON array of {"AccessPointID": hex, "AccessPointKey": hex},
     * keyed by the upper-case access point ID. Entries without an ID are skipped; unreadable text
     * gives no access points.
     */
    public static HashMap<String, NFCAccessPoint> getAccessPoints(String accessTags) {
        HashMap<String, NFCAccessPoint> accessPoints = new HashMap<>();
        if (StringHelper.isNullOrEmpty(accessTags))
            return accessPoints;

        try {
            JSONArray tags = new JSONArray(accessTags);
            for (int i = 0; i < tags.length(); i++) {
                JSONObject tag = tags.optJSONObject(i);
                if (tag == null)
                    continue;
                String id = tag.optString("AccessPointID", "").toUpperCase(Locale.ROOT);
                if (id.isEmpty())
                    continue;
                accessPoints.put(id, new NFCAccessPoint(id, tag.optString("AccessPointKey", "").toUpperCase(Locale.ROOT)));
            }
        } catch (Exception ex) {
            Logger.w(TAG, "getAccessPoints: " + ex.getMessage());
        }
        return accessPoints;
    }

    /**
     * AES (ECB, PKCS5 padding) with the hex encryption key (16, 24 or 32 bytes).
     */
    public static byte[] Encypt(String encryptionKey, byte[] clearData) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(HexStringToByteArray(encryptionKey), "AES"));
        return cipher.doFinal(clearData);
    }
}
