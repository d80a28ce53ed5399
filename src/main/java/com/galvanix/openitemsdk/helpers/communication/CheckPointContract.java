package com.galvanix.openitemsdk.helpers.communication;

import org.json.JSONObject;

/**
 * A checkpoint with a gate. Its short name or URL may hold the gate controller's IP address; a GC
 * gate controller takes LOCALTRIG commands.
 */
public class CheckPointContract {
    private String ShortName;
    private String Url;
    private boolean IsGCGate;

    public CheckPointContract() {
    }

    public CheckPointContract(JSONObject data) {
        ShortName = data.optString("ShortName", "");
        Url = data.optString("Url", "");
        IsGCGate = data.optBoolean("IsGCGate", false);
    }

    public String realmGet$ShortName() {
        return ShortName;
    }

    public String realmGet$Url() {
        return Url;
    }

    public boolean isGCGate() {
        return IsGCGate;
    }
}
