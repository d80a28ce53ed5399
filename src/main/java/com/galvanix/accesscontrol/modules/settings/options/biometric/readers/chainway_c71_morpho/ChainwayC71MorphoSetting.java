/*
 * Reader setting for the Chainway C71 Morpho device; it is listed only when the scanner found on
 * the device is a ChainwayMorphoScanner.
 */
package com.galvanix.accesscontrol.modules.settings.options.biometric.readers.chainway_c71_morpho;

import android.app.Activity;

import androidx.fragment.app.Fragment;

import com.galvanix.accesscontrol.modules.settings.options.biometric.readers.IReaderSetting;
import com.galvanix.openitemsdk.helpers.fingerprints.ChainwayMorphoScanner;
import com.galvanix.openitemsdk.helpers.fingerprints.IFingerprintScanner;
import com.galvanix.openitemsdk.helpers.fingerprints.ScannerHelper;
import com.galvanix.openitemsdk.helpers.scanners.ScannerBase;

public class ChainwayC71MorphoSetting implements IReaderSetting {
    @Override
    public Fragment getFragment() {
        return new ChainwayC71MorphoSettingsFragment();
    }

    @Override
    public String getLabel() {
        return "Chainway C71 Morpho";
    }

    @Override
    public boolean register(Activity activity) {
        // When detectScanner returns null, the instanceof test below gives false, so the reader is
        // not registered.
        IFingerprintScanner scanner = ScannerHelper.detectScanner(activity, ScannerBase.FingerprintType.DEFAULT);

        return scanner instanceof ChainwayMorphoScanner;
    }

    @Override
    public String toString() {
        // ArrayAdapter shows each item's toString, so the dropdown text is this label.
        return getLabel();
    }
}
