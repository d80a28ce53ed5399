/*
 * Stand-in for the Chainway handheld vendor SDK (com.rscja), which cannot be had here: the
 * factory that holds the device's barcode decoder.
 */
package com.rscja.team.mtk.barcode.barcode2d;

import com.rscja.barcode.BarcodeDecoder;

public class Barcode2DFactory_mtk {

    private static Barcode2DFactory_mtk instance;
    private final BarcodeDecoder barcodeDecoder = new BarcodeDecoder();

    public static synchronized Barcode2DFactory_mtk getInstance() {
        if (instance == null)
            instance = new Barcode2DFactory_mtk();
        return instance;
    }

    public BarcodeDecoder getBarcodeDecoder() {
        return barcodeDecoder;
    }
}
