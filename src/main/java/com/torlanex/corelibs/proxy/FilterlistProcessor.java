package com.torlanex.corelibs.proxy;

import com.torlanex.corelibs.CoreLibs;

import java.io.OutputStream;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Helper for downloading and building filterlists.
 */
public class FilterlistProcessor {
    static {
        CoreLibs.load();
    }


    /**
     * Hands len bytes starting at off to the native side identified by nativeCookie. The stream
     * below validates the range before calling this.
     */
    private static native void processData(long nativeCookie, byte[] buffer, int off, int len);

    /**
     * Every write overload funnels into write(byte[], int, int), so the bounds checks there cover
     * all of them.
     */
    static class DownloadTaskOutputStream extends OutputStream {

        /**
         * Opaque handle. This class never changes or releases it.
         */
        private final long nativeCookie;

        DownloadTaskOutputStream(long nativeCookie) {
            this.nativeCookie = nativeCookie;
        }

        /**
         * Does nothing, so closing releases nothing tied to nativeCookie and later writes still go
         * through.
         */
        @Override
        public void close() {}

        @Override
        public void flush() {}

        @Override
        public void write(int value) {
            // The cast keeps only the low 8 bits, as OutputStream requires. For example, 0x1FF is
            // sent as 0xFF.
            write(new byte[] {(byte)value}, 0, 1);
        }

        @Override
        public void write(byte[] buffer) {
            // A null buffer throws NullPointerException here, from buffer.length.
            write(buffer, 0, buffer.length);
        }

        @Override
        public void write(byte[] buffer, int off, int len) {
            if (buffer == null) {
                throw new NullPointerException();
            }

            // Mirrors OutputStream's bounds contract. For a 10-byte buffer, off 8 with len 3 leaves
            // room for 2 only and throws; the subtraction cannot overflow as off + len can.
            if (off < 0 || len < 0 || len > buffer.length - off) {
                throw new IndexOutOfBoundsException();
            }

            // Empty writes never reach native code, even when off equals buffer.length.
            if (len == 0) {
                return;
            }

            processData(nativeCookie, buffer, off, len);
        }
    }

    public enum ErrorCode {
        /**
         * Set if url is invalid or inacceptable
         * */
        URL,

        /**
         * Set if url fetch failed
         * */
        FETCH,

        /**
         * Compilation failed on an included file because include files form a cycle
         */
        INCLUDE_CYCLE,

        /**
         * Compilation failed on a hint
         */
        HINT,

        /**
         * Compilation failed on expression evaluation
         */
        EXPRESSION,

        /**
         * Compilation failed when parsing a line continuation
         */
        LINE_CONTINUATION,

        /**
         * Compilation failed when parsing conditional
         */
        UNBALANCED_IF,

        /**
         * Compilation failed when parsing conditional
         */
        UNBALANCED_ENDIF
    }

    public static class Error {
        public final ErrorCode code;
        public final String url;
        /**
         * Stored as passed, with no range check.
         */
        public final long line;

        public Error(ErrorCode code, String url, long line) {
            this.code = code;
            this.url = url;
            this.line = line;
        }
    }

    public static class Result {
        public final String content;
        public final Error error;
        /**
         * The "! Key: value" lines heading the list, such as "Title", "Version" and "Homepage".
         */
        public final Map<String, String> metadata;
        /**
         * Number of rule lines in the compiled content.
         */
        public final int rulesCount;

        public Result(String content, Error error) {
            this(content, error, Collections.<String, String>emptyMap(), 0);
        }

        public Result(String content, Error error, Map<String, String> metadata, int rulesCount) {
            this.content = content;
            this.error = error;
            this.metadata = metadata;
            this.rulesCount = rulesCount;
        }
    }

    private static native Result downloadAndCompile0(String url, DownloadHelper downloadHelper, List<String> exclude, String baseUrl);

    /**
     * Arguments are checked in the order url, downloadHelper, exclude, baseUrl. The first null
     * throws NullPointerException before any native call. An empty exclude list is allowed.
     */
    public static Result downloadAndCompile(String url, DownloadHelper downloadHelper, List<String> exclude, String baseUrl) {
        return downloadAndCompile0(Objects.requireNonNull(url), Objects.requireNonNull(downloadHelper), Objects.requireNonNull(exclude), Objects.requireNonNull(baseUrl));
    }
}
