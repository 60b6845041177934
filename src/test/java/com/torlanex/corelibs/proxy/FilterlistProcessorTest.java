/*
 * Writes filter lists into a temporary folder and compiles them with
 * FilterlistProcessor.downloadAndCompile, using a downloader that copies file: URLs. One test
 * checks the compiled output: header metadata, includes resolved against the list's folder,
 * !#if/!#else branches and !+ platform hints applied, and CRLF turned into LF. The other test
 * checks each error code, and where asserted its line and URL, including an include cycle and a
 * downloader whose write length overflows.
 */
package com.torlanex.corelibs.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FilterlistProcessorTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Opens the URL, here always a file: URL, and streams it into dest; any exception is passed on
     * to downloadAndCompile.
     */
    private final DownloadHelper fileDownloader = (url, dest) -> {
        try (InputStream in = new URL(url).openStream()) {
            in.transferTo(dest);
        }
    };

    /**
     * Returns a file: URI string, so the list can be fetched by URL and its !#include lines can
     * name sibling files.
     */
    private String write(String name, String content) throws Exception {
        File file = new File(folder.getRoot(), name);
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file.toURI().toString();
    }

    private FilterlistProcessor.Result compile(String url) {
        // Every call here passes an empty list and an empty string as the last two arguments.
        return FilterlistProcessor.downloadAndCompile(url, fileDownloader, Collections.emptyList(), "");
    }

    @Test
    public void compilesIncludesConditionsAndHints() throws Exception {
        write("part.txt", "||included.example^\n");
        String url = write("list.txt", "! Title: Test list\r\n! Version: 2.0\r\n"
                + "||ads.example^\r\n"
                + "!#include part.txt\n"
                + "!#if (adguard_app_android && !adguard_ext_safari)\n||android.example^\n!#else\n||other.example^\n!#endif\n"
                + "!+ NOT_PLATFORM(android)\n||not-android.example^\n"
                + "!+ PLATFORM(ios, android)\n||mobile.example^\n"
                + "! Title: not a header\n");
        // The expected content keeps the header comments and drops the directive lines, the !#else
        // branch and the NOT_PLATFORM(android) rule, while the PLATFORM(ios, android) rule stays;
        // the late Title comment stays in as text but is not read as metadata.
        FilterlistProcessor.Result result = compile(url);
        assertNull(result.error);
        assertEquals("Test list", result.metadata.get("Title"));
        assertEquals("2.0", result.metadata.get("Version"));
        // The count of 4 covers the ads, included, android and mobile rules, not the comment
        // lines.
        assertEquals(4, result.rulesCount);
        assertEquals("! Title: Test list\n! Version: 2.0\n||ads.example^\n||included.example^\n"
                + "||android.example^\n||mobile.example^\n! Title: not a header\n", result.content);
    }

    @Test
    public void reportsErrorsWithUrlAndLine() throws Exception {
        String missing = new File(folder.getRoot(), "missing.txt").toURI().toString();
        // A URL that cannot be fetched gives FETCH.
        assertEquals(FilterlistProcessor.ErrorCode.FETCH, compile(missing).error.code);

        String unbalanced = write("if.txt", "||a.example^\n!#if adguard\n||b.example^\n");
        FilterlistProcessor.Result result = compile(unbalanced);
        assertEquals(FilterlistProcessor.ErrorCode.UNBALANCED_IF, result.error.code);
        // No content is produced when there is an error.
        assertNull(result.content);

        FilterlistProcessor.Error error = compile(write("endif.txt", "||a.example^\n!#endif\n")).error;
        assertEquals(FilterlistProcessor.ErrorCode.UNBALANCED_ENDIF, error.code);
        assertEquals(2, error.line);

        // An unfinished !#if expression gives EXPRESSION, and an unclosed hint gives HINT.
        assertEquals(FilterlistProcessor.ErrorCode.EXPRESSION, compile(write("expr.txt", "!#if (adguard &&\n!#endif\n")).error.code);
        assertEquals(FilterlistProcessor.ErrorCode.HINT, compile(write("hint.txt", "!+ PLATFORM(android\n||a.example^\n")).error.code);

        write("loop-b.txt", "!#include loop-a.txt\n");
        String loop = write("loop-a.txt", "!#include loop-b.txt\n");
        error = compile(loop).error;
        assertEquals(FilterlistProcessor.ErrorCode.INCLUDE_CYCLE, error.code);
        // The reported URL is that of the list the compile started from.
        assertEquals(loop, error.url);
        // With loop-b.txt's URL in the third argument, the same list compiles without an error.
        FilterlistProcessor.Result excluded = FilterlistProcessor.downloadAndCompile(loop, fileDownloader,
                Collections.singletonList(write("loop-b.txt", "!#include loop-a.txt\n")), "");
        assertNull(excluded.error);

        // A slice whose end passes Integer.MAX_VALUE is refused before the native side reads it
        FilterlistProcessor.Result overflow = FilterlistProcessor.downloadAndCompile(write("big.txt", ""),
                (url, dest) -> dest.write(new byte[8], 1, Integer.MAX_VALUE), Collections.emptyList(), "");
        // The refused slice is reported as a FETCH error, like any failed download.
        assertEquals(FilterlistProcessor.ErrorCode.FETCH, overflow.error.code);
    }
}
