package com.torlanex.android.ui.other;

/**
 * Sort order of the apps management list.
 */
public enum AppManagementSortOrder {
    NAME,
    TRAFFIC
}
