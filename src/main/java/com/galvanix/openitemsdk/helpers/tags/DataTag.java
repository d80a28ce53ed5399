package com.galvanix.openitemsdk.helpers.tags;

import java.util.TreeMap;

/**
 * A scanned RFID/NFC tag: its ID, its type and the hex data of the blocks read, by sector and
 * block. DataTagHelper.parseTag fills value from the data.
 */
public class DataTag {
    private final String id;
    public String tagType;
    public String value;
    private final TreeMap<Integer, TreeMap<Integer, String>> hexData = new TreeMap<>();

    public DataTag(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void setHexData(int sector, int block, String hex) {
        TreeMap<Integer, String> blocks = hexData.get(sector);
        if (blocks == null) {
            blocks = new TreeMap<>();
            hexData.put(sector, blocks);
        }
        blocks.put(block, hex);
    }

    /**
     * All blocks read, in sector then block order.
     */
    public String getAllHexData() {
        StringBuilder sb = new StringBuilder();
        for (TreeMap<Integer, String> blocks : hexData.values())
            for (String hex : blocks.values())
                if (hex != null)
                    sb.append(hex);
        return sb.toString();
    }

    @Override
    public String toString() {
        return value != null ? value : id;
    }
}
