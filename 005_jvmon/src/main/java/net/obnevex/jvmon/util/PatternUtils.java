/*
 * Extracts the named-group names from a regex string: (?<year>\d{4})-(?<m>\d+) yields year and m.
 * Lookbehinds such as (?<=x) are not counted, and null gives an empty set.
 */
package net.obnevex.jvmon.util;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.obnevex.nuts.util.NStringUtils;

public class PatternUtils {
    public static final Pattern PATTERN_VARS = Pattern.compile("[?][<](?<n>[a-zA-Z0-9_]+)[>]");
    public static Set<String> resolvePatternVars(String pattern) {
        HashSet<String> names = new HashSet<>();
        if(pattern!=null) {
            Matcher m = PATTERN_VARS.matcher(NStringUtils.trim(pattern));
            while (m.find()) {
                names.add(m.group("n"));
            }
        }
        return names;
    }
}
