package com.torlanex.android.service;

/**
 * Global state of the content filtering.
 */
public interface FilterService {

    /**
     * @return true if the traffic of apps (not only of the system's own connections) is filtered
     */
    boolean isFilteringEnabled();

    /**
     * Sets the language of the app (and of the filters' names and descriptions).
     */
    void setLocale(String language);
}
