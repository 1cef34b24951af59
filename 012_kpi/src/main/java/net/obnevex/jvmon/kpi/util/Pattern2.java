package net.obnevex.jvmon.kpi.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Regular expression with named groups whose matches can also rebuild text from the groups.
 */
public class Pattern2 {

    private static final Pattern GROUP_REF = Pattern.compile("\\$\\{([a-zA-Z][a-zA-Z0-9]*)}");
    private final Pattern pattern;

    private Pattern2(Pattern pattern) {
        this.pattern = pattern;
    }

    /**
     * A plain regular expression, e.g. with "(?&lt;name&gt;...)" groups.
     */
    public static Pattern2 compile(String regex) {
        return new Pattern2(Pattern.compile(regex));
    }

    /**
     * A literal template with "£name" placeholders, each matching the regex at the same position,
     * see {@link Str2Utils#compileSubPatterns(String, String...)}.
     */
    public static Pattern2 compile2(String template, String... placeholderRegexes) {
        return new Pattern2(Str2Utils.compileSubPatterns(template, placeholderRegexes));
    }

    /**
     * Same as {@link #compile2(String, String...)}.
     */
    public static Pattern2 compileSubPatterns2(String template, String... subPatterns) {
        return compile2(template, subPatterns);
    }

    public Matcher2 matcher(String input) {
        return new Matcher2(pattern.matcher(input));
    }

    @Override
    public String toString() {
        return pattern.pattern();
    }

    public static class Matcher2 {

        private final Matcher matcher;

        private Matcher2(Matcher matcher) {
            this.matcher = matcher;
        }

        public boolean find() {
            return matcher.find();
        }

        public boolean matches() {
            return matcher.matches();
        }

        public String group(String name) {
            return matcher.group(name);
        }

        /**
         * Replaces each "${name}" of the template with the value of that group of the last match
         * (an empty text when the group took no part in it).
         */
        public String buildString(String template) {
            StringBuilder sb = new StringBuilder();
            Matcher m = GROUP_REF.matcher(template);
            int last = 0;
            while (m.find()) {
                sb.append(template, last, m.start());
                String v = matcher.group(m.group(1));
                sb.append(v == null ? "" : v);
                last = m.end();
            }
            sb.append(template.substring(last));
            return sb.toString();
        }
    }
}
