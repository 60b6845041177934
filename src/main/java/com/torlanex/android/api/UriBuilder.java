package com.torlanex.android.api;

import android.net.Uri;

/**
 * Reads locations out of the URIs the app is opened with.
 */
public final class UriBuilder {

    private UriBuilder() {
    }

    /**
     * @param prefix the parameter that holds the location, e.g. "location="
     * @return the decoded value of that parameter, e.g. "https://example.org/a.user.js" for
     * "app://add?location=https%3A%2F%2Fexample.org%2Fa.user.js&title=A"; the whole URI when it
     * has no such parameter (a link or a shared file)
     */
    public static String buildLocation(String prefix, Uri uri) {
        String text = uri.toString();
        int start = text.indexOf(prefix);
        if (start < 0) {
            return text;
        }
        String value = text.substring(start + prefix.length());
        int end = value.indexOf('&');
        return Uri.decode(end < 0 ? value : value.substring(0, end));
    }
}
