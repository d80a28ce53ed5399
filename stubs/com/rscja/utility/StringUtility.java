/*
 * Stand-in for the Chainway handheld vendor SDK (com.rscja), which cannot be had here: its hex and
 * byte conversions, the members the app calls.
 */
package com.rscja.utility;

public class StringUtility {

    /**
     * Two hex digits per char; each char holds one byte value (0-255).
     */
    public static char[] hexString2Chars(String hex) {
        int len = hex.length() / 2;
        char[] chars = new char[len];
        for (int i = 0; i < len; i++)
            chars[i] = (char) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        return chars;
    }

    public static String bytes2HexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes)
            sb.append(String.format("%02X", b & 0xff));
        return sb.toString();
    }

    public static String chars2HexString(char[] chars, int len) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < len && i < chars.length; i++)
            sb.append(String.format("%02X", chars[i] & 0xff));
        return sb.toString();
    }

    /**
     * Big-endian: the first byte is the most significant.
     */
    public static int bytesToInt(byte[] bytes) {
        int value = 0;
        for (byte b : bytes)
            value = (value << 8) | (b & 0xff);
        return value;
    }

    public static boolean isHexNumberRex(String str) {
        return str != null && str.matches("^[0-9A-Fa-f]+$");
    }
}
