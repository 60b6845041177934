package com.torlanex.android.service;

import androidx.annotation.Nullable;

import com.torlanex.android.filtering.api.Userscript;

import java.util.List;

/**
 * The userscripts (extensions) the user has installed, and the Extensions module's on/off state.
 * Scripts are keyed by their `@name`.
 */
public interface UserscriptManager {

    /**
     * @return true when the Extensions module is switched on and premium is active
     */
    boolean isEnabled();

    /**
     * @return the installed scripts; the list follows later adds, removals and resets
     */
    List<Userscript> getUserscripts();

    @Nullable
    Userscript getUserscript(String name);

    boolean hasUserscript(String name);

    /**
     * Loads a script from a web address, a content or file URI or a path, without installing
     * it. Blocks while it downloads: not for the main thread.
     *
     * @return the script, or null when it cannot be read or has no userscript header
     */
    @Nullable
    Userscript loadUserscript(String location);

    /**
     * Installs the script, in place of an installed one of the same name.
     */
    void addUserscript(Userscript userscript);

    void setUserscriptEnabled(String name, boolean enabled);

    /**
     * Loads the script again from where it came from, in the background, and installs it with
     * its on/off state; its stored GM values are dropped. A failure is shown to the user and
     * changes nothing.
     */
    void reinstallUserscript(String name);

    /**
     * Removes the script and its stored GM values.
     */
    void removeUserscript(String name);

    /**
     * Removes every script with its stored GM values and installs the scripts that come with
     * the app again.
     */
    void reset();

    /**
     * Installs the newer version of each script whose update address offers one, keeping its
     * on/off state and GM values. Blocks while it downloads.
     *
     * @return the number of scripts updated
     */
    int updateUserscripts();
}
