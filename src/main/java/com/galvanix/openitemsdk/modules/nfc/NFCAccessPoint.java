package com.galvanix.openitemsdk.modules.nfc;

/**
 * An access point (reader) this member may open: the ID its card answers the select command with,
 * and the key (hex) that proves the member to it.
 */
public class NFCAccessPoint {
    private final String accessPointID;
    private final String accessPointKey;

    public NFCAccessPoint(String accessPointID, String accessPointKey) {
        this.accessPointID = accessPointID;
        this.accessPointKey = accessPointKey;
    }

    public String getAccessPointID() {
        return accessPointID;
    }

    public String getAccessPointKey() {
        return accessPointKey;
    }
}
