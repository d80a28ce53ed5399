package com.galvanix.openitemsdk.helpers.scanners;

/**
 * One scan result: the raw bytes and the barcode text made from them.
 */
public class ScannerBaseEventArgs {
    private final byte[] data;
    private final String barcode;

    public ScannerBaseEventArgs(byte[] data, String barcode) {
        this.data = data;
        this.barcode = barcode;
    }

    public byte[] getData() {
        return data;
    }

    public String getBarcode() {
        return barcode;
    }
}
