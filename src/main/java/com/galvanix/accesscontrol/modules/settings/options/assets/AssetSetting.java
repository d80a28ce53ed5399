/*
 * One settings row per asset major category. SettingsControllerFragment builds one per category
 * from the config and keeps it when onRegister finds the category still offered; the row shows
 * getTitle and, when tapped, opens AssetsSettingFragment for that category in the parent's child
 * fragment manager.
 */
package com.galvanix.accesscontrol.modules.settings.options.assets;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.galvanix.accesscontrol.R;
import com.galvanix.accesscontrol.config.AppData;
import com.galvanix.accesscontrol.modules.settings.options.Setting;
import com.galvanix.accesscontrol.modules.settings.options.SettingViewHolder;
import com.galvanix.openitemsdk.helpers.StringHelper;
import com.galvanix.openitemsdk.utils.Crashlytics;

/**
 * Settings list entry for one asset major category (for example "GolfCart" or "Pet"). It is listed
 * when the client config offers that category, and opens the category's asset list.
 */
public class AssetSetting extends Setting {
    /**
     * The category string as received from the app data, passed unchanged to the asset screen.
     */
    private final String mMajorCategory;

    public AssetSetting(Fragment parent, String majorCategory) {
        super(parent);
        mMajorCategory = majorCategory;
    }

    @Override
    public SettingViewHolder onCreateViewHolder(ViewGroup viewGroup, int position) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.setting_asset, viewGroup, false);
        return new AssetViewHolder(view);
    }

    @Override
    public void onClick(View v) {
        // The getter returns null once the parent is detached; the tap is then only recorded as an
        // exception.
        if (getChildFragmentManager() != null)
            new AssetsSettingFragment(mMajorCategory).show(getChildFragmentManager(), AssetsSettingFragment.TAG);
        else
            Crashlytics.getInstance().recordException(new Exception("Setting Module: Fragment Manager nullPointerException"));
    }

    @Override
    public String getTitle() {
        // The category is turned into friendly text by StringHelper and an "s" is added to form
        // the plural label.
        return StringHelper.camelCaseToFriendlyString(mMajorCategory) + "s";
    }

    @Override
    public boolean onRegister(AppData data) {
        return data.getMobileAppAssetCategories().contains(mMajorCategory);
    }

    public static class AssetViewHolder extends SettingViewHolder {

        public AssetViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        public void bind(Setting setting) {
            ((TextView) itemView).setText(setting.getTitle());
            // The Setting itself is the click listener, so a tap reaches its onClick.
            itemView.setOnClickListener(setting);
        }
    }
}
