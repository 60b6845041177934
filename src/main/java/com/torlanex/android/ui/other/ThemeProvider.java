package com.torlanex.android.ui.other;

import androidx.annotation.StyleRes;

import com.torlanex.android.model.enums.Theme;

/**
 * Gives the style a screen uses for a theme.
 */
public interface ThemeProvider {

    /**
     * @param theme resolved theme (never SYSTEM)
     * @return style resource applied with setTheme
     */
    @StyleRes
    int getThemeResId(Theme theme);
}
