package com.torlanex.android.model;

/**
 * An event the user chose to ignore (an app or a domain whose notifications are no longer shown).
 */
public class IgnoredEvent {

    public final String packageName;
    public final String domain;

    public IgnoredEvent(String packageName, String domain) {
        this.packageName = packageName;
        this.domain = domain;
    }
}
