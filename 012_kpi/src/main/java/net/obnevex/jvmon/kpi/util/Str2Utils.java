package net.obnevex.jvmon.kpi.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Patterns written as literal text with named placeholders.
 */
public class Str2Utils {

    private static final Pattern POUND_PLACEHOLDER = Pattern.compile("£([a-zA-Z][a-zA-Z0-9]*)");
    private static final Pattern BRACE_PLACEHOLDER = Pattern.compile("\\{([a-zA-Z][a-zA-Z0-9]*)}");

    /**
     * Compiles a template whose text is literal except for its "£name" placeholders. Each
     * placeholder becomes the named group "name" matching the sub-pattern at the same position
     * (".+" when there are fewer sub-patterns than placeholders). For example
     * "a[£INDEX].£NAME" with "[0-9]+" and ".+" matches "a[3].threadName", with INDEX=3 and
     * NAME=threadName.
     */
    public static Pattern compileSubPatterns(String template, String... subPatterns) {
        return compileTemplate(template, POUND_PLACEHOLDER, subPatterns, ".+");
    }

    /**
     * Matches the whole input against a template whose "{name}" placeholders each take any text,
     * and returns the placeholder values, or null when the input does not match.
     */
    public static Map<String, String> matchSubstring(String input, String template) {
        if (input == null || template == null) {
            return null;
        }
        List<String> names = placeholderNames(template, BRACE_PLACEHOLDER);
        Matcher m = compileTemplate(template, BRACE_PLACEHOLDER, new String[0], ".*?").matcher(input);
        if (!m.matches()) {
            return null;
        }
        Map<String, String> values = new LinkedHashMap<>();
        for (String n : names) {
            values.put(n, m.group(n));
        }
        return values;
    }

    static List<String> placeholderNames(String template, Pattern placeholder) {
        List<String> names = new ArrayList<>();
        Matcher m = placeholder.matcher(template);
        while (m.find()) {
            names.add(m.group(1));
        }
        return names;
    }

    private static Pattern compileTemplate(String template, Pattern placeholder, String[] subPatterns, String defaultSubPattern) {
        StringBuilder sb = new StringBuilder();
        Matcher m = placeholder.matcher(template);
        int last = 0;
        int index = 0;
        while (m.find()) {
            if (m.start() > last) {
                sb.append(Pattern.quote(template.substring(last, m.start())));
            }
            String sub = index < subPatterns.length ? subPatterns[index] : defaultSubPattern;
            sb.append("(?<").append(m.group(1)).append(">").append(sub).append(")");
            index++;
            last = m.end();
        }
        if (last < template.length()) {
            sb.append(Pattern.quote(template.substring(last)));
        }
        return Pattern.compile(sb.toString());
    }
}
