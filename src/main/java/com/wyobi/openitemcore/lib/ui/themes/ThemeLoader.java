package com.wyobi.openitemcore.lib.ui.themes;

import android.graphics.Color;

/**
 * Finds the theme of a client by its client config key.
 */
public class ThemeLoader {

    private static final ITheme DEFAULT_THEME = () -> Color.parseColor("#8A8A8A");

    /**
     * Null while no client is configured (empty key), so callers keep their untinted resources.
     */
    public static ITheme Load(String clientConfigKey) {
        if (clientConfigKey == null || clientConfigKey.trim().isEmpty())
            return null;
        return DEFAULT_THEME;
    }
}
