package com.galvanix.openitemsdk.api.morpho.thirft;

import android.util.Base64;

import com.galvanix.openitemsdk.helpers.fingerprints.FingerTemplateType;
import com.galvanix.openitemsdk.helpers.fingerprints.FingerType;
import com.galvanix.openitemsdk.helpers.fingerprints.FingerprintTemplate;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import io.reactivex.rxjava3.core.Single;

/**
 * Client for a Morpho Wave network reader. Each call opens one TCP connection to the reader and
 * exchanges framed messages: a 4-byte big-endian length followed by that many bytes of UTF-8 JSON.
 */
public class MorphoNetworkAPI {
    private static final int CONNECT_TIMEOUT_MS = 10000;
    /**
     * The reader answers an enrolment only once the user has presented a finger.
     */
    private static final int READ_TIMEOUT_MS = 60000;

    public MorphoNetworkAPI() {
    }

    /**
     * Asks the reader at ip:port to enrol a finger for userId (null lets the reader pick the id)
     * and returns the captured templates keyed by template id.
     */
    public Single<HashMap<String, FingerprintTemplate>> enrollFingerBiometric(String ip, int port, String userId) {
        return Single.fromCallable(() -> {
            JSONObject request = new JSONObject();
            request.put("Command", "EnrollFingerBiometric");
            if (userId != null)
                request.put("UserID", userId);

            JSONObject response = send(ip, port, request);
            if (response.optInt("Status", -1) != 0)
                throw new IOException("Enrolment failed (" + response.optInt("Status", -1) + "): " + response.optString("Message"));

            HashMap<String, FingerprintTemplate> templates = new HashMap<>();
            JSONArray items = response.optJSONArray("Templates");
            for (int i = 0; items != null && i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                String id = item.optString("ID", (userId != null ? userId : "template") + "_" + i);
                byte[] data = Base64.decode(item.getString("Data"), Base64.DEFAULT);
                FingerTemplateType type = FingerTemplateType.swigToEnum(item.optInt("TemplateType", FingerTemplateType.NONE.swigValue()));
                templates.put(id, new FingerprintTemplate(id, data, FingerType.UNKNOWN_FINGER, type));
            }
            return templates;
        });
    }

    private static JSONObject send(String ip, int port, JSONObject request) throws Exception {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(ip, port), CONNECT_TIMEOUT_MS);
            socket.setSoTimeout(READ_TIMEOUT_MS);

            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            byte[] payload = request.toString().getBytes(StandardCharsets.UTF_8);
            out.writeInt(payload.length);
            out.write(payload);
            out.flush();

            DataInputStream in = new DataInputStream(socket.getInputStream());
            byte[] reply = new byte[in.readInt()];
            in.readFully(reply);
            return new JSONObject(new String(reply, StandardCharsets.UTF_8));
        }
    }
}
