/*
 * Stand-in for the Chainway handheld vendor SDK (com.rscja), which cannot be had here: the
 * barcode service settings. It keeps the encoding format asked for.
 */
package com.rscja.barcode;

import android.content.Context;

public class BarcodeUtility {

    private static BarcodeUtility instance;
    private int encodingFormat;

    public static synchronized BarcodeUtility getInstance() {
        if (instance == null)
            instance = new BarcodeUtility();
        return instance;
    }

    public void setBarcodeEncodingFormat(Context context, int format) {
        this.encodingFormat = format;
    }
}
