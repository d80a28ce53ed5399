/*
 * Stand-in for the Chainway handheld vendor SDK (com.rscja), which cannot be had here: one decode
 * result of the barcode decoder (null data when nothing was decoded).
 */
package com.rscja.deviceapi.entity;

public class BarcodeEntity {
    private final byte[] barcodeBytesData;

    public BarcodeEntity(byte[] barcodeBytesData) {
        this.barcodeBytesData = barcodeBytesData;
    }

    public byte[] getBarcodeBytesData() {
        return barcodeBytesData;
    }
}
