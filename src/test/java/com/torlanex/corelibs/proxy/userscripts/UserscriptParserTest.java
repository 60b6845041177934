/*
 * Exercises UserscriptParser, which turns a userscript header into meta JSON and compares
 * versions, and GmStorage, which keeps key/value bytes per script. The parser's downloader always
 * throws, so no download can succeed during these calls. The JSON is read back with Jackson's
 * ObjectMapper into a plain Map, so assertions see strings, lists, nested maps and booleans.
 */
package com.torlanex.corelibs.proxy.userscripts;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;
import org.junit.Test;

public class UserscriptParserTest {

    /**
     * Every download request fails with IOException.
     */
    private final UserscriptParser parser = new UserscriptParser((url, dest) -> {
        throw new java.io.IOException("no downloads in this test");
    });

    @Test
    public void headerBecomesMetaJson() throws Exception {
        // The header covers escaped quotes in the name, a localized name, a repeated key (@match
        // twice) and a flag with no value (@noframes). The code line after ==/UserScript== looks
        // like a header line and must not be read.
        String script = "// ==UserScript==\n"
                + "// @name        Dark \"mode\"\n"
                + "// @name:ru     Тёмный режим\n"
                + "// @version     1.2.10\n"
                + "// @homepageURL https://scripts.example/dark\n"
                + "// @include     https://a.example/*\n"
                + "// @match       *://b.example/*\n"
                + "// @match       *://c.example/*\n"
                + "// @resource    css https://scripts.example/dark.css\n"
                + "// @noframes\n"
                + "// ==/UserScript==\n"
                + "console.log('// @name not a header');\n";
        // The URL argument is read back as url and the true argument as enabled. The JSON key is
        // homepageUrl, not the header's homepageURL.
        String json = parser.makeMetaJson(script, "https://scripts.example/dark.user.js", true);
        Map<?, ?> meta = new ObjectMapper().readValue(json, Map.class);
        assertEquals("Dark \"mode\"", meta.get("name"));
        assertEquals("Тёмный режим", ((Map<?, ?>) meta.get("localizedNames")).get("ru"));
        assertEquals("1.2.10", meta.get("version"));
        assertEquals("https://scripts.example/dark", meta.get("homepageUrl"));
        // A single @include still becomes a list, and @resource becomes a map from resource name
        // to URL.
        assertEquals(Collections.singletonList("https://a.example/*"), meta.get("include"));
        assertEquals(Arrays.asList("*://b.example/*", "*://c.example/*"), meta.get("match"));
        assertEquals("https://scripts.example/dark.css", ((Map<?, ?>) meta.get("resources")).get("css"));
        assertEquals(true, meta.get("noframes"));
        assertEquals(true, meta.get("enabled"));
        assertEquals("https://scripts.example/dark.user.js", meta.get("url"));

        // null means no meta. The three cases are: no header block at all, a header without @name,
        // and a header that is never closed.
        assertNull(parser.makeMetaJson("console.log(1);", null, true));
        assertNull(parser.makeMetaJson("// ==UserScript==\n// @version 1\n// ==/UserScript==\n", null, true));
        assertNull(parser.makeMetaJson("// ==UserScript==\n// @name unterminated\n", null, true));

        // True only when the second meta's version is newer than the first's. 1.2.10 beats 1.2.9,
        // which shows that parts are compared as numbers: as strings, "1.2.1" would sort before
        // "1.2.9". Equal versions give false.
        assertTrue(parser.isUpdateAvailable("{\"version\":\"1.2.9\"}", json));
        assertFalse(parser.isUpdateAvailable(json, "{\"version\":\"1.2.9\"}"));
        assertFalse(parser.isUpdateAvailable(json, json));
    }

    @Test
    public void gmStorageKeepsValuesPerScript() {
        // GmStorage is used only through static methods here, so its contents are shared across
        // the whole JVM run.
        byte[] value = "42".getBytes(StandardCharsets.UTF_8);
        assertTrue(GmStorage.setValue("script-a", "answer", value));
        assertTrue(GmStorage.setValue("script-a", "other", new byte[0]));
        assertTrue(GmStorage.setValue("script-b", "answer", new byte[]{1}));
        // Writing the same key again replaces the value rather than adding one. script-a ends with
        // two keys, answer and other, and one of them holds an empty array.
        assertTrue(GmStorage.setValue("script-a", "answer", value));
        assertArrayEquals(value, GmStorage.getValue("script-a", "answer"));
        assertEquals(2, GmStorage.getValues("script-a").size());
        List<String> scripts = GmStorage.getUserscripts();
        assertTrue(scripts.containsAll(Arrays.asList("script-a", "script-b")));

        // deleteValue reports whether something was removed, so the second call gives false. After
        // deleteValues, getValues gives null rather than an empty map, and script-b keeps its
        // value.
        assertTrue(GmStorage.deleteValue("script-a", "answer"));
        assertFalse(GmStorage.deleteValue("script-a", "answer"));
        assertNull(GmStorage.getValue("script-a", "answer"));
        assertTrue(GmStorage.deleteValues("script-a"));
        assertNull(GmStorage.getValues("script-a"));
        assertArrayEquals(new byte[]{1}, GmStorage.getValue("script-b", "answer"));
    }
}
