/*
 * Stand-in for an NFC access point's card (the reader at a door or gate, which answers ISO 7816-4
 * APDUs over IsoDep), which cannot be had here. SELECT of the access-control application answers
 * with the access point's ID, a separator byte and a 2-byte challenge, then 90 00. AUTHENTICATE
 * carries AES (ECB, PKCS5) of ID + member key + challenge under the site's encryption key; the card
 * grants (90 00) when it decrypts to its own ID, a member key it knows and its challenge, and
 * refuses (69 82) otherwise. Anything else gets 6D 00 (unknown instruction).
 */
package accesspoint;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class NfcAccessPointCard {

    private static final byte[] OK = {(byte) 0x90, 0x00};
    private static final byte[] REFUSED = {(byte) 0x69, (byte) 0x82};
    private static final byte[] UNKNOWN = {(byte) 0x6D, 0x00};
    private static final String AID = "FF000100010000";

    private final byte[] id;
    private final byte[] encryptionKey;
    private final Set<String> memberKeys = new HashSet<>();
    private final List<Boolean> decisions = new ArrayList<>();
    private byte[] challenge;
    private boolean broken;

    /**
     * idHex: the access point's ID; encryptionKeyHex: the site's AES key; memberKeysHex: the keys
     * it accepts.
     */
    public NfcAccessPointCard(String idHex, String encryptionKeyHex, String... memberKeysHex) {
        this.id = hex(idHex);
        this.encryptionKey = hex(encryptionKeyHex);
        for (String key : memberKeysHex)
            memberKeys.add(key.toUpperCase(Locale.ROOT));
    }

    /** A card that leaves the field mid-exchange: every APDU fails. */
    public void setBroken(boolean broken) {
        this.broken = broken;
    }

    /** Grant (true) or refusal (false) of each AUTHENTICATE, in order. */
    public synchronized List<Boolean> decisions() {
        return new ArrayList<>(decisions);
    }

    public synchronized byte[] transceive(byte[] apdu) throws IOException {
        if (broken)
            throw new IOException("Transceive failed");
        if (apdu.length < 5)
            return UNKNOWN;

        byte[] data = Arrays.copyOfRange(apdu, 5, 5 + (apdu[4] & 0xff));
        if (apdu[1] == (byte) 0xA4) {
            if (!Arrays.equals(data, hex(AID)))
                return new byte[]{(byte) 0x6A, (byte) 0x82};
            challenge = new byte[2];
            new SecureRandom().nextBytes(challenge);
            return concat(id, new byte[]{0x00}, challenge, OK);
        }
        if (apdu[1] == (byte) 0x86) {
            boolean granted = authenticate(data);
            decisions.add(granted);
            return granted ? OK : REFUSED;
        }
        return UNKNOWN;
    }

    private boolean authenticate(byte[] encrypted) {
        if (challenge == null)
            return false;
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(encryptionKey, "AES"));
            byte[] clear = cipher.doFinal(encrypted);
            if (clear.length < id.length + challenge.length)
                return false;
            byte[] clearId = Arrays.copyOfRange(clear, 0, id.length);
            byte[] key = Arrays.copyOfRange(clear, id.length, clear.length - challenge.length);
            byte[] clearChallenge = Arrays.copyOfRange(clear, clear.length - challenge.length, clear.length);
            return Arrays.equals(clearId, id) && Arrays.equals(clearChallenge, challenge) && memberKeys.contains(toHex(key));
        } catch (Exception ex) {
            return false;
        } finally {
            challenge = null;
        }
    }

    private static byte[] concat(byte[]... parts) {
        int len = 0;
        for (byte[] p : parts)
            len += p.length;
        byte[] out = new byte[len];
        int pos = 0;
        for (byte[] p : parts) {
            System.arraycopy(p, 0, out, pos, p.length);
            pos += p.length;
        }
        return out;
    }

    private static byte[] hex(String hex) {
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++)
            data[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        return data;
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes)
            sb.append(String.format("%02X", b & 0xff));
        return sb.toString();
    }
}
