/*
 * Pairs a compiled regex with the set of its named-group names, so callers can check which names a
 * match can supply before reading groups. Names are collected from the raw string, while the regex
 * is compiled from the trimmed string; an invalid expression makes the constructor throw.
 */
package net.obnevex.jvmon.util;

import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.obnevex.nuts.util.NStringUtils;

public class PatternAndVars{
    public static final Pattern PATTERN_VARS = Pattern.compile("[?][<](?<n>[a-zA-Z0-9_]+)[>]");
    private String patternString;
    private Set<String> names;
    Pattern pp;

    public PatternAndVars(String patternString) {
        this.patternString = patternString;
        this.names = PatternUtils.resolvePatternVars(patternString);
        this.pp = Pattern.compile(NStringUtils.trim(patternString));
    }

    public String patternString() {
        return patternString;
    }

    public Matcher matcher(CharSequence input) {
        return pp.matcher(input);
    }

    public Pattern pattern() {
        return pp;
    }

    public boolean containsName(String name) {
        return names.contains(name);
    }

    public boolean hasNames() {
        return !names.isEmpty();
    }

    public Set<String> names() {
        return names;
    }
}
