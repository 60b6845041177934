package com.torlanex.android.model.enums;

import com.torlanex.android.R;

/**
 * Application theme. The ordinal is what is stored under the theme preference key.
 */
public enum Theme {
    /** Follows the system night mode; its own style is the light one. */
    SYSTEM(R.style.AppTheme_Light),
    DARK(R.style.AppTheme_Dark),
    LIGHT(R.style.AppTheme_Light);

    private final int resId;

    Theme(int resId) {
        this.resId = resId;
    }

    /**
     * @return style resource of this theme
     */
    public int getResId() {
        return resId;
    }
}
