package com.galvanix.accesscontrol.modules;

import androidx.fragment.app.Fragment;

/**
 * Base class of the fragments that make up a module's page inside a tab.
 */
public class ModuleFragment extends Fragment {

    public ModuleFragment() {
        // Required empty public constructor
    }
}
