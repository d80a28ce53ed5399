package com.galvanix.accesscontrol.modules.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galvanix.accesscontrol.MainActivity;
import com.galvanix.accesscontrol.R;
import com.galvanix.accesscontrol.config.AppData;
import com.galvanix.accesscontrol.modules.settings.options.Setting;
import com.galvanix.accesscontrol.modules.settings.options.SettingViewHolder;
import com.galvanix.accesscontrol.modules.settings.options.assets.AssetSetting;
import com.galvanix.accesscontrol.modules.settings.options.biometric.BiometricReaderSetting;
import com.galvanix.accesscontrol.modules.settings.utils.VerticalSpacingDecorator;

import java.util.ArrayList;
import java.util.List;

/**
 * The Settings tab: a list of the settings the app data allows. A setting's screen opens in
 * R.id.container over the list, and Back returns to the list.
 */
public class SettingsControllerFragment extends Fragment implements MainActivity.FeatureStatusCallback {

    private RecyclerView mSettingsList;
    private final List<Setting> mSettings = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.setting_controller_fragment, container, false);
        mSettingsList = view.findViewById(R.id.settings_list);
        mSettingsList.setLayoutManager(new LinearLayoutManager(getContext()));
        mSettingsList.addItemDecoration(new VerticalSpacingDecorator(16));

        // The list is hidden while a setting's screen is open in the container.
        getChildFragmentManager().addOnBackStackChangedListener(() -> {
            if (mSettingsList != null)
                mSettingsList.setVisibility(getChildFragmentManager().getBackStackEntryCount() > 0 ? View.GONE : View.VISIBLE);
        });

        refreshFeatures();
        // The rows follow the client config, so they are rebuilt whenever MainActivity refreshes it.
        if (getActivity() instanceof MainActivity)
            ((MainActivity) getActivity()).setFeatureStatusCallback(this);
        return view;
    }

    @Override
    public void onDestroyView() {
        if (getActivity() instanceof MainActivity)
            ((MainActivity) getActivity()).setFeatureStatusCallback(null);
        mSettingsList = null;
        super.onDestroyView();
    }

    @Override
    public void refreshFeatures() {
        List<Setting> candidates = new ArrayList<>();
        candidates.add(new BiometricReaderSetting(this));
        for (String majorCategory : AppData.getInstance().getMobileAppAssetCategories())
            candidates.add(new AssetSetting(this, majorCategory));

        mSettings.clear();
        for (Setting setting : candidates) {
            if (setting.onRegister(AppData.getInstance()))
                mSettings.add(setting);
        }
        // A new adapter drops rows built for the previous set, whose view types were positions.
        if (mSettingsList != null)
            mSettingsList.setAdapter(new SettingsAdapter());
    }

    private class SettingsAdapter extends RecyclerView.Adapter<SettingViewHolder> {

        /**
         * Each setting builds its own row, so the position is the view type.
         */
        @Override
        public int getItemViewType(int position) {
            return position;
        }

        @Override
        public SettingViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return mSettings.get(viewType).onCreateViewHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(SettingViewHolder holder, int position) {
            holder.bind(mSettings.get(position));
        }

        @Override
        public int getItemCount() {
            return mSettings.size();
        }
    }
}
