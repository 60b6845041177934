/*
 * Holds shared Charset constants for ISO-8859-1 and UTF-8, looked up once by name when the class
 * loads.
 */
package com.torlanex.commons.util;

import java.nio.charset.Charset;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The charsets utilities.
 */
public class Charsets {
    /**
     * Matches code page names such as "CP-1252" or "cp 850", ignoring case.
     */
    private static final Pattern CODE_PAGE_PATTERN = Pattern.compile("cp([-_ ]*)?([0-9]+)", Pattern.CASE_INSENSITIVE);
    private static final Logger log = LoggerFactory.getLogger(Charsets.class);

    public static final Charset LATIN1 = Charset.forName("ISO-8859-1");
    public static final Charset UTF8 = Charset.forName("utf-8");
}
