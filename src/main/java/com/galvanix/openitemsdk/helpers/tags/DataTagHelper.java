package com.galvanix.openitemsdk.helpers.tags;

import com.galvanix.openitemsdk.helpers.StringHelper;

import java.nio.charset.StandardCharsets;

public class DataTagHelper {

    /**
     * Reads the value written on the tag: the data blocks, in sector and block order, hold text
     * ended by a zero byte. A tag with only empty blocks keeps no value; a tag without an ID gives
     * null.
     */
    public static DataTag parseTag(DataTag tag) {
        if (tag == null || StringHelper.isNullOrEmpty(tag.getId()))
            return null;

        String hex = tag.getAllHexData();
        byte[] bytes = new byte[hex.length() / 2];
        int length = 0;
        for (int i = 0; i + 1 < hex.length(); i += 2) {
            int b = Integer.parseInt(hex.substring(i, i + 2), 16);
            if (b == 0)
                break;
            // Anything but printable text means the blocks hold no value.
            if (b < 0x20 || b > 0x7e)
                return tag;
            bytes[length++] = (byte) b;
        }

        String value = new String(bytes, 0, length, StandardCharsets.US_ASCII).trim();
        if (!value.isEmpty())
            tag.value = value;
        return tag;
    }
}
