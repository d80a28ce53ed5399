/*
 * A single shared registry of reader settings, keyed by label. getInstance creates the instance
 * lazily on first call. addSupportedReader stores a reader only if its register(activity) returns
 * true and its label is not yet taken, and it returns this so calls can be chained. getAdapter
 * builds an ArrayAdapter over a copy of the stored readers. That copy comes from a HashMap, so the
 * order can differ from the order the readers were added.
 */
package com.galvanix.accesscontrol.modules.settings.options.biometric;

import android.app.Activity;
import android.content.Context;
import android.widget.ArrayAdapter;

import com.galvanix.accesscontrol.modules.settings.options.biometric.readers.IReaderSetting;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReaderSettingManager {
    private static ReaderSettingManager mInstance;
    private Map<String, IReaderSetting> mSupportedReaders;

    private ReaderSettingManager() {
        mSupportedReaders = new HashMap<>();
    }

    public static ReaderSettingManager getInstance() {
        if(mInstance == null)
            mInstance = new ReaderSettingManager();

        return mInstance;
    }

    public ReaderSettingManager addSupportedReader(Activity activity, IReaderSetting reader) {
        if(reader.register(activity)) {
            // register is still called for a reader whose label is already present; only the first
            // stored reader for a label is kept.
            if(mSupportedReaders.get(reader.getLabel()) == null)
                mSupportedReaders.put(reader.getLabel(), reader);
        }
        return this;
    }

    public List<IReaderSetting> getSupportedReaders() {
        // The adapter gets a new list, so later additions do not change an adapter that was
        // already built.
        return new ArrayList<>(mSupportedReaders.values());
    }

    public static ArrayAdapter<IReaderSetting> getAdapter(Context context) {
        return new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, ReaderSettingManager.getInstance().getSupportedReaders());
    }
}
