/*
 * Holds a four-part dotted version, parsed leniently and compared part by part from major to
 * build. Missing, non-numeric or negative parts become 0.
 */
package com.torlanex.commons.util;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

public final class Version implements Comparable {
    private int major = 0;
    private int minor = 0;
    private int patch = 0;
    private int build = 0;

    public Version() {
    }

    // 1.2.3.4
    public Version(String value) {
        if (StringUtils.isEmpty(value))
            return;

        // StringUtils.split skips empty parts, so "1..2" reads as 1.2; parts after the fourth are
        // ignored.
        String[] parts = StringUtils.split(value, ".");

        if (parts.length >= 4) {
            build = parseComponent(parts[3]);
        }
        if (parts.length >= 3) {
            patch = parseComponent(parts[2]);
        }
        if (parts.length >= 2) {
            minor = parseComponent(parts[1]);
        }
        if (parts.length > 0) {
            major = parseComponent(parts[0]);
        }
    }

    private static int parseComponent(String part) {
        // Text such as "2-beta" is not an int, so it becomes 0, as a negative value does.
        int value = NumberUtils.toInt(part, 0);
        return value >= 0 ? value : 0;
    }

    public final int compareVersions(Version b) {
        if (major > b.major)
            return 1;
        if (major < b.major)
            return -1;
        if (minor > b.minor)
            return 1;
        if (minor < b.minor)
            return -1;
        if (patch > b.patch)
            return 1;
        if (patch < b.patch)
            return -1;
        if (build > b.build)
            return 1;
        if (build < b.build)
            return -1;
        return 0;
    }

    @Override
    public final int compareTo(Object o) {
        return compareVersions((Version) o);
    }

    @Override
    public final String toString() {
        StringBuilder builder = new StringBuilder();

        builder.append(major);
        builder.append(".");
        builder.append(minor);

        if (patch > 0 || build > 0) {
            builder.append(".");
            builder.append(patch);
        }

        if (build > 0) {
            builder.append(".");
            builder.append(build);
        }

        return builder.toString();
    }
}
