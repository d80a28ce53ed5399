package com.galvanix.openitemsdk.helpers.tags;

import com.rscja.deviceapi.RFIDWithISO14443A;

/**
 * The access tags issued for the system: Mifare cards whose data sectors open with key A, the
 * transport key FFFFFFFFFFFF (the same key the Android NFC path uses, MifareClassic.KEY_DEFAULT).
 */
public class UJTag {
    private static final String KEY = "FFFFFFFFFFFF";

    public static String getKey() {
        return KEY;
    }

    public static RFIDWithISO14443A.KeyType getKeyType() {
        return RFIDWithISO14443A.KeyType.TypeA;
    }
}
