/*
 * Checks how Version parses, prints and orders, how header redaction works on a line stream, and
 * how SafeParser and DateUtils2 behave on null, malformed and overflowing input.
 */
package com.torlanex.commons.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.util.Date;

import org.junit.Test;

public class CommonsUtilTest {

    @Test
    public void versionsParseCompareAndPrint() {
        assertEquals("1.2.3.4", new Version("1.2.3.4").toString());
        // A version with a single part is printed with a second 0, so "2" becomes "2.0".
        assertEquals("2.0", new Version("2").toString());
        // Negative and non-numeric parts print as 0 and only four parts are kept, so "1.-2.x.7.9"
        // gives 1.0.0.7.
        assertEquals("1.0.0.7", new Version("1.-2.x.7.9").toString());
        // The empty part between the dots is dropped, and trailing zeros do not change the order,
        // so 1..2 compares equal to 1.2.0.0.
        assertEquals(0, new Version("1..2").compareTo(new Version("1.2.0.0")));
        // Parts are compared as numbers, not text: 10 is greater than 9.
        assertTrue(new Version("1.10").compareTo(new Version("1.9.9")) > 0);
        assertTrue(new Version("1.2.3").compareTo(new Version("1.2.3.1")) < 0);
        // A null string gives 0.0.
        assertEquals("0.0", new Version(null).toString());
    }

    @Test
    public void sensitiveHeadersAreStrippedOthersKept() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Only the whole header names Cookie, Authorization and Set-Cookie are stripped, in any
        // letter case; X-Cookie is kept. Every output line ends with the system line separator,
        // including the last line, which had none in the input.
        HeaderRedactor.stripSensitiveHeaders(new BufferedReader(new StringReader(
                "Cookie: a=b\nHost: x\nX-Cookie: y\nauthorization: Basic z\nSET-COOKIE: s=1")), out);
        String n = System.lineSeparator();
        assertEquals("Cookie: [stripped]" + n + "Host: x" + n + "X-Cookie: y" + n
                + "authorization: [stripped]" + n + "SET-COOKIE: [stripped]" + n, out.toString());
    }

    @Test
    public void integersAndDaysParseSafely() {
        assertEquals(Integer.valueOf(-42), SafeParser.toIntegerOrNull("-42"));
        assertNull(SafeParser.toIntegerOrNull("4x"));
        assertNull(SafeParser.toIntegerOrNull(null));
        // 2147483648 is one past Integer.MAX_VALUE, so it gives null instead of wrapping.
        assertNull(SafeParser.toIntegerOrNull("2147483648"));

        Date start = new Date(0);
        // A null start gives 0 days.
        assertEquals(0, DateUtils2.daysBetween(null, start));
        // 36 hours counts as 2 days, while 11 hours counts as 0.
        assertEquals(2, DateUtils2.daysBetween(start, new Date(36 * 3600_000L)));
        assertEquals(0, DateUtils2.daysBetween(start, new Date(11 * 3600_000L)));
        // Reversing the order gives a negative count, -3 for three days.
        assertEquals(-3, DateUtils2.daysBetween(new Date(3 * 86400_000L), start));
        assertEquals("1970", DateUtils2.format(start, "yyyy"));
    }
}
