package com.galvanix.openitemsdk.helpers.fingerprints;

import android.app.Activity;

import com.galvanix.openitemsdk.helpers.BuildHelper;
import com.galvanix.openitemsdk.helpers.Logger;
import com.galvanix.openitemsdk.helpers.StringHelper;
import com.galvanix.openitemsdk.helpers.scanners.ScannerBase;
import com.rscja.deviceapi.FingerprintWithFIPS;
import com.rscja.deviceapi.FingerprintWithMorpho;

public class ScannerHelper {
    private static final String TAG = "ScannerHelper";

    /**
     * The fingerprint sensor of this device: a Chainway with a Morpho sensor (it reports a Morpho
     * descriptor) gets ChainwayMorphoScanner, one with a FIPS module ChainwayFIPSScanner. Null
     * when the device has none or NONE is asked for.
     */
    public static IFingerprintScanner detectScanner(Activity activity, ScannerBase.FingerprintType fingerprintType) {
        if (fingerprintType == ScannerBase.FingerprintType.NONE || !BuildHelper.isChainway())
            return null;

        try {
            FingerprintWithMorpho morpho = FingerprintWithMorpho.getInstance();
            if (morpho != null && !StringHelper.isNullOrEmpty(morpho.getMorphoDescriptor()))
                return new ChainwayMorphoScanner();
        } catch (Exception ex) {
            Logger.w(TAG, "detectScanner: Morpho", ex);
        }

        try {
            if (FingerprintWithFIPS.getInstance() != null)
                return new ChainwayFIPSScanner();
        } catch (Exception ex) {
            Logger.w(TAG, "detectScanner: FIPS", ex);
        }

        return null;
    }
}
