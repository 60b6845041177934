/*
 * Copies text line by line, replacing the value of any Cookie, Set-Cookie or Authorization header
 * line with "[stripped]" and passing other lines through unchanged.
 */
package com.torlanex.commons.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public final class HeaderRedactor {
    private static final String[] REGEX_SPECIAL_CHARS = {"?", ".", "+", "[", "]", "(", ")", "{", "}", "#", " ", "\\", "$", "*", "|", "^"};
    private static final String REGEX_SPECIAL_CHARS_JOINED = StringUtils.join(REGEX_SPECIAL_CHARS, "");

    public final static Pattern COOKIE_HEADER_PATTERN = Pattern.compile("^(set-cookie|cookie|authorization):.*", Pattern.CASE_INSENSITIVE);

    /**
     * The header name keeps its original case through $1, so "Set-Cookie: id=1" becomes
     * "Set-Cookie: [stripped]". The name must start the line with the colon right after it. Output
     * uses the platform charset and line separator, and is flushed but not closed.
     */
    public static void stripSensitiveHeaders(BufferedReader input, OutputStream output) throws IOException {
        Matcher cookieMatcher = COOKIE_HEADER_PATTERN.matcher("");
        BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(output));
        String line;

        while ((line = input.readLine()) != null) {
            cookieMatcher.reset(line);
            line = cookieMatcher.replaceAll("$1: [stripped]");
            bufferedWriter.write(line);
            bufferedWriter.newLine();
        }
        bufferedWriter.flush();
    }
}
