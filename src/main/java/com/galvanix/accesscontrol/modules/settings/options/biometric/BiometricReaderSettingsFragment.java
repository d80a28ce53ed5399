/*
 * A screen with a dropdown of supported reader types and a container that shows the chosen
 * reader's own settings fragment. onCreateView registers the two reader settings with the shared
 * ReaderSettingManager and fills the dropdown from that manager's adapter. Picking an entry puts
 * that reader's fragment into R.id.reader_fragment through the child fragment manager. The back
 * button pops the parent fragment manager's back stack.
 */
package com.galvanix.accesscontrol.modules.settings.options.biometric;

import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.galvanix.accesscontrol.R;
import com.galvanix.accesscontrol.modules.settings.options.biometric.readers.IReaderSetting;
import com.galvanix.accesscontrol.modules.settings.options.biometric.readers.chainway_c71_morpho.ChainwayC71MorphoSetting;
import com.galvanix.accesscontrol.modules.settings.options.biometric.readers.morpho_wave_compact.MorphoWaveCompactSetting;

public class BiometricReaderSettingsFragment extends Fragment {
    private static final String TAG = "BiometricReaderSettings";

    private View mRootView;
    private FrameLayout mContainer;

    private Button mbtnBack;

    private AutoCompleteTextView mSupportedReadersDropdown;

    public BiometricReaderSettingsFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.setting_biometric_reader_fragment, container, false);
        mbtnBack =  mRootView.findViewById(R.id.btnBack);
        mSupportedReadersDropdown = mRootView.findViewById(R.id.supported_reader_dropdown);
        mContainer = mRootView.findViewById(R.id.reader_fragment);

        // This runs on every onCreateView. The manager keeps the first reader stored under each
        // label, so later calls add no duplicates, and readers whose register returns false are
        // left out.
        ReaderSettingManager.getInstance().addSupportedReader(getActivity(), new ChainwayC71MorphoSetting()).addSupportedReader(getActivity(), new MorphoWaveCompactSetting());
        if(mSupportedReadersDropdown != null) {
            mSupportedReadersDropdown.setAdapter(ReaderSettingManager.getAdapter(getContext()));
            // TYPE_NULL stops typed input, so the field works only as a pick list.
            mSupportedReadersDropdown.setInputType(InputType.TYPE_NULL);
            mSupportedReadersDropdown.setOnItemClickListener((parent, view, position, id) -> {
                if(parent != null && parent.getAdapter() != null) {
                    try {
                        // The cast relies on the adapter holding IReaderSetting items, which
                        // getAdapter supplies. Any failure in this block is caught and dropped
                        // silently.
                        IReaderSetting readerSetting = (IReaderSetting) parent.getAdapter().getItem(position);
                        Fragment fragment = readerSetting.getFragment();
                        // The swap is not added to the back stack, so choosing another reader just
                        // replaces the current reader fragment.
                        getChildFragmentManager().beginTransaction().replace(R.id.reader_fragment, fragment).commitAllowingStateLoss();
                    }
                    catch (Exception ex) {}
                }
            });
        }

        if(mbtnBack != null) {
            mbtnBack.setOnClickListener(v -> {
                try {
                    // This pops the parent's back stack, the stack BiometricReaderSetting.onClick
                    // added this screen to.
                    getParentFragmentManager().popBackStack();
                }
                catch (Exception ex) {}
            });
        }

        return mRootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }
}
