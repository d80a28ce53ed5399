/*
 * Stand-in for the Chainway handheld vendor SDK (com.rscja), which cannot be had here: one UHF tag
 * read by an inventory.
 */
package com.rscja.deviceapi.entity;

public class UHFTAGInfo {
    private final String epc;

    public UHFTAGInfo(String epc) {
        this.epc = epc;
    }

    public String getEPC() {
        return epc;
    }
}
