/*
 * Writes and replays a line diff in which removed lines carry "-" and added lines carry "+".
 */
package com.torlanex.commons.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import com.torlanex.commons.text.TextUtils2;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public final class DiffUtils {
    public static String diffToString(Collection<String> added, Collection<String> removed) {
        StringBuilder diff = new StringBuilder();

        if (CollectionUtils.isNotEmpty(removed)) {
            for (String part : removed) {
                diff.append(String.format("-%s\n", part));
            }
        }

        if (CollectionUtils.isNotEmpty(added)) {
            for (String part : added) {
                diff.append(String.format("+%s\n", part));
            }
        }

        return diff.toString();
    }

    /**
     * Returns null for an empty source and returns source itself for a blank diff; otherwise it
     * works on a copy. Each line's first character picks the action: "-" removes the first equal
     * entry, and "+" inserts at index 0 unless the line is already present. So source [a, b] with
     * "-a", "+c", "+d" gives [d, c, b]. Lines starting with anything else are ignored.
     */
    public static List<String> applyDiff(List<String> source, String diff) {
        if (CollectionUtils.isEmpty(source))
            return null;
        if (StringUtils.isBlank(diff))
            return source;

        List<String> diffLines = TextUtils2.split(diff, "\r\n", true);
        List<String> output = new ArrayList<>(source.size());
        output.addAll(source);

        for (String diffLine : diffLines) {
            String line = diffLine.substring(1);

            if (StringUtils.startsWith(diffLine, "-"))
                output.remove(line);
            if (StringUtils.startsWith(diffLine, "+") && !output.contains(line))
                output.add(0, line);
        }

        return output;
    }
}
