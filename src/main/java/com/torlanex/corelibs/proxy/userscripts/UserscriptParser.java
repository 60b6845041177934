package com.torlanex.corelibs.proxy.userscripts;

import com.torlanex.corelibs.CoreLibs;

import com.torlanex.corelibs.proxy.DownloadHelper;

import java.io.OutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Performs userscript parsing.
 */
public class UserscriptParser {

    private static final Logger LOG = LoggerFactory.getLogger(UserscriptParser.class);

    /**
     * Provides the parser with download capabilities.
     */
    private DownloadHelper downloadHelper;

    public UserscriptParser(DownloadHelper downloadHelper) {
        this.downloadHelper = downloadHelper;
    }

    /**
     * Parse and update userscript meta information from the provided userscript raw text.
     *
     * @param scriptText userscript raw data
     * @param url script URL, can be null
     * @param isUserEnabled user-enable flag
     * @return userscript meta data as JSON
     */
    public native String makeMetaJson(String scriptText, String url, boolean isUserEnabled);

    /**
     * Check if an update is available for the provided userscript.
     * @param installedJson installed userscript meta data as JSON
     * @param availableJson available userscript meta data as JSON
     * @return {@code true} if script update is available, {@code false} otherwise.
     */
    public native boolean isUpdateAvailable(String installedJson, String availableJson);

    private static native void init();

    /**
     * Downloads the userscript and streams its data to the native side.
     *
     * @return 0 on success, 1 on error
     */
    private int download(String url, final long nativeHandle) {
        // Throwable is caught so that any failure, not only an IOException, becomes the result
        // code 1 instead of propagating out of this method.
        try {
            // Every chunk written to this stream goes straight to processData with nativeHandle as
            // its cookie. Nothing is buffered.
            final OutputStream stream = new DownloadTaskOutputStream(nativeHandle);

            try {
                downloadHelper.download(url, stream);
            } finally {
                // close() is a no-op for this stream type, but the finally block still runs it on
                // both the success and the failure path.
                stream.close();
            }

        } catch (Throwable ex) {
            LOG.warn("Error downloading userscript: " + url, ex);
            return 1;
        }

        return 0;
    }

    private static native void processData(long cookie, byte[] buf, int off, int len);

    /**
     * An OutputStream that forwards bytes to native code. close() and flush() do nothing.
     */
    static class DownloadTaskOutputStream extends OutputStream {

        private final long nativeCookie;

        DownloadTaskOutputStream(long cookie) {
            nativeCookie = cookie;
        }

        @Override
        public void close() {

        }

        @Override
        public void flush() {

        }

        @Override
        public void write(int oneByte) {
            // A single byte is wrapped in a one-element array so that every write goes through the
            // checked three-argument path.
            write(new byte[]{(byte) oneByte}, 0, 1);
        }

        @Override
        public void write(byte[] buffer) {
            write(buffer, 0, buffer.length);
        }

        @Override
        public void write(byte[] buffer, int offset, int length) {
            if (buffer == null) {
                throw new NullPointerException();
            } else if (offset < 0 || length < 0 || length > buffer.length - offset) {
                throw new IndexOutOfBoundsException();
            } else if (length == 0) {
                return;
            }

            processData(nativeCookie, buffer, offset, length);
        }
    }

    static {
        // Runs once, when the class is initialized, before any of its native methods are called
        // through Java.
        CoreLibs.load();
        init();
    }
}
