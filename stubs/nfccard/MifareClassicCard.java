/*
 * Stand-in for a Mifare Classic 1K card held to the phone (a physical card, which cannot be had
 * here): 16 sectors of 4 blocks of 16 bytes, each sector opened by the default key A. A block is
 * read only after its sector was authenticated; anything else fails as a card that left the field
 * would.
 */
package nfccard;

import java.io.IOException;
import java.util.Arrays;

public class MifareClassicCard {

    private static final byte[] KEY_DEFAULT = {(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF};

    private final byte[] uid;
    private final byte[][] blocks = new byte[64][16];
    private int authenticatedSector = -1;

    public MifareClassicCard(byte[] uid) {
        this.uid = uid;
    }

    public byte[] getUid() {
        return uid;
    }

    public void writeBlock(int sector, int block, byte[] data) {
        System.arraycopy(data, 0, blocks[sector * 4 + block], 0, Math.min(16, data.length));
    }

    public synchronized boolean authenticateSectorWithKeyA(int sector, byte[] key) {
        authenticatedSector = Arrays.equals(KEY_DEFAULT, key) ? sector : -1;
        return authenticatedSector >= 0;
    }

    public synchronized byte[] readBlock(int blockIndex) throws IOException {
        if (blockIndex / 4 != authenticatedSector)
            throw new IOException("Sector not authenticated");
        return blocks[blockIndex].clone();
    }
}
