package com.torlanex.android.service;

/**
 * Reads the global filtering state from the preferences: the "filter apps traffic" setting.
 */
public class FilterServiceImpl implements FilterService {

    private final PreferencesService preferencesService;

    public FilterServiceImpl(PreferencesService preferencesService) {
        this.preferencesService = preferencesService;
    }

    @Override
    public boolean isFilteringEnabled() {
        return preferencesService.isFilterAppsTraffic();
    }

    @Override
    public void setLocale(String language) {
        preferencesService.setAppLanguage(language);
    }
}
