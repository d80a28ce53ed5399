/*
 * Holds the callback that ScannerBase stores for each scanned tag.
 */
package com.galvanix.openitemsdk.helpers.tags;

public class TagScannerEventListener {

    public interface TagScannedListener {
        void onTagScanned(DataTag tag);
    }
}
