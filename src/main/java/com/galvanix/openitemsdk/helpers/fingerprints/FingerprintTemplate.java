package com.galvanix.openitemsdk.helpers.fingerprints;

import android.util.Base64;

/**
 * A captured or stored fingerprint template: its ID, the raw template bytes, the finger and the
 * template format.
 */
public class FingerprintTemplate {
    private final String id;
    private final byte[] fingerData;
    private final FingerType fingerType;
    private final FingerTemplateType fingerTemplateType;

    public FingerprintTemplate(String id, byte[] fingerData, FingerType fingerType, FingerTemplateType fingerTemplateType) {
        this.id = id;
        this.fingerData = fingerData;
        this.fingerType = fingerType;
        this.fingerTemplateType = fingerTemplateType;
    }

    public String getID() {
        return id;
    }

    public byte[] getFingerData() {
        return fingerData;
    }

    public FingerType getFingerType() {
        return fingerType;
    }

    public FingerTemplateType getFingerTemplateType() {
        return fingerTemplateType;
    }

    /**
     * The template bytes as Base64 text (no line breaks); null when there is no data.
     */
    public String getFingerDataBase64() {
        if (fingerData == null)
            return null;
        return Base64.encodeToString(fingerData, Base64.NO_WRAP);
    }
}
