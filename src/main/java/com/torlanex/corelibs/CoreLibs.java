package com.torlanex.corelibs;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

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
        try {
            System.loadLibrary("corelibs");
        } catch (UnsatisfiedLinkError e) {
            // A JVM binds a library file to one class loader; when another loader holds it (as
            // when several test sandboxes share a JVM) a private copy of the file is loaded.
            loadCopy(e);
        }
        LOG.debug("Loaded the corelibs native library");
    }

    private static void loadCopy(UnsatisfiedLinkError error) {
        String name = System.mapLibraryName("corelibs");
        for (String dir : System.getProperty("java.library.path", "").split(File.pathSeparator)) {
            File library = new File(dir, name);
            if (!library.isFile()) {
                continue;
            }
            try {
                File copy = File.createTempFile("corelibs", name);
                copy.deleteOnExit();
                Files.copy(library.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
                System.load(copy.getAbsolutePath());
                return;
            } catch (IOException e) {
                LOG.warn("Cannot copy {}", library, e);
            }
        }
        throw error;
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
