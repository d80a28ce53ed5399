/*
 * Stand-in for the Chainway handheld vendor SDK (com.rscja), which cannot be had here: the HF
 * (ISO14443A / Mifare) reader. A run or a test puts a card in the field (placeTag, writeBlock);
 * request() answers with its UID and type, VerifySector() checks the sector key, and M1_ReadData()
 * reads a block of a verified sector.
 */
package com.rscja.deviceapi;

import com.rscja.deviceapi.entity.SimpleRFIDEntity;
import com.rscja.deviceapi.exception.ConfigurationException;
import com.rscja.deviceapi.exception.RFIDReadFailureException;

public class RFIDWithISO14443A {

    public enum KeyType {
        TypeA,
        TypeB
    }

    private static final int SECTORS = 16;
    private static final int BLOCKS_PER_SECTOR = 4;

    private static RFIDWithISO14443A instance;
    private static boolean fitted = true;

    private static String tagId;
    private static String tagType;
    private static String tagKey;
    private static byte[][] tagMemory;

    private boolean open;
    private int verifiedSector = -1;

    // Device state, set by a run or a test.

    public static synchronized void setFitted(boolean isFitted) {
        fitted = isFitted;
        if (!isFitted)
            instance = null;
    }

    /**
     * A card in the field: UID (hex), type (e.g. "S50", "Ultra_light") and its sector key (hex).
     */
    public static synchronized void placeTag(String id, String type, String keyHex) {
        tagId = id;
        tagType = type;
        tagKey = keyHex;
        tagMemory = new byte[SECTORS * BLOCKS_PER_SECTOR][16];
    }

    public static synchronized void writeBlock(int sector, int block, byte[] data) {
        System.arraycopy(data, 0, tagMemory[sector * BLOCKS_PER_SECTOR + block], 0, Math.min(16, data.length));
    }

    public static synchronized void removeTag() {
        tagId = null;
        tagMemory = null;
    }

    // Vendor API

    public static synchronized RFIDWithISO14443A getInstance() throws ConfigurationException {
        if (!fitted)
            throw new ConfigurationException("This device has no HF reader.");
        if (instance == null)
            instance = new RFIDWithISO14443A();
        return instance;
    }

    public boolean init() {
        open = fitted;
        return open;
    }

    public boolean free() {
        open = false;
        return true;
    }

    public SimpleRFIDEntity request() {
        synchronized (RFIDWithISO14443A.class) {
            verifiedSector = -1;
            if (!open || tagId == null)
                return null;
            return new SimpleRFIDEntity(tagId, tagType);
        }
    }

    public boolean VerifySector(int sector, String key, KeyType keyType) {
        synchronized (RFIDWithISO14443A.class) {
            verifiedSector = -1;
            if (!open || tagId == null || sector < 0 || sector >= SECTORS || key == null)
                return false;
            if (!key.equalsIgnoreCase(tagKey))
                return false;
            verifiedSector = sector;
            return true;
        }
    }

    public char[] M1_ReadData(int sector, int block) throws RFIDReadFailureException {
        synchronized (RFIDWithISO14443A.class) {
            if (!open || tagId == null || sector != verifiedSector || block < 0 || block >= BLOCKS_PER_SECTOR)
                throw new RFIDReadFailureException("Sector " + sector + " not authenticated.");
            byte[] data = tagMemory[sector * BLOCKS_PER_SECTOR + block];
            char[] chars = new char[data.length];
            for (int i = 0; i < data.length; i++)
                chars[i] = (char) (data[i] & 0xff);
            return chars;
        }
    }
}
