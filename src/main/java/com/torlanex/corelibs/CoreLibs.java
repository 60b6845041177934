package com.torlanex.corelibs;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Entry point of the native corelibs library: loads it once and reports the versions of its
 * parts.
 */
public final class CoreLibs {
    private static final Logger LOG = LoggerFactory.getLogger(CoreLibs.class);

    /**
     * Versions of the native core and the scripts it injects.
     */
    public static final class Versions {
        public String core;
        public String contentScript;
        public String stealthScript;
        public String userScriptWrapper;
        public String scriptletsLibrary;
    }

    static {
        System.loadLibrary("corelibs");
        LOG.debug("Loaded the corelibs native library");
    }

    private CoreLibs() {
    }

    /**
     * Makes sure the native library is loaded; the classes with native methods call it from their
     * static initializers.
     */
    public static void load() {
        // Class initialization above does the work, once.
    }

    /**
     * The versions reported by the native library.
     */
    public static native Versions getCoreLibsVersions();
}
