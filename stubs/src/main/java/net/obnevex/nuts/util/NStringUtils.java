// Stand-in for the outside nuts library (not the real library): null-safe string helpers.
package net.obnevex.nuts.util;

import java.util.ArrayList;
import java.util.List;

import net.obnevex.nuts.elem.NElementType;

public final class NStringUtils {
    private NStringUtils() {
    }

    public static String firstNonBlank(String... values) {
        if (values != null) {
            for (String v : values) {
                if (!NBlankable.isBlank(v)) {
                    return v;
                }
            }
        }
        return null;
    }

    @SafeVarargs
    public static <T> T firstNonNull(T... values) {
        return NUtils.firstNonNull(values);
    }

    public static String formatStringLiteral(String s, NElementType type) {
        return formatStringLiteral(s, type, NSupportMode.ALWAYS, "null");
    }

    /**
     * s as a TSON string literal of the given quote type, with escapes; with SUPPORTED (or NEVER) a plain name
     * (letters, digits, '_', '-', '.', '$', not true/false/null) stays bare; a null s gives ifNull.
     */
    public static String formatStringLiteral(String s, NElementType type, NSupportMode mode, String ifNull) {
        if (s == null) {
            return ifNull;
        }
        if (mode != NSupportMode.ALWAYS && isPlainName(s)) {
            return s;
        }
        String q = type == NElementType.SINGLE_QUOTED_STRING ? "'" : type == NElementType.TRIPLE_BACKTICK_STRING ? "```" : "\"";
        if (q.equals("```")) {
            return q + s + q;
        }
        StringBuilder sb = new StringBuilder(q);
        for (char c : s.toCharArray()) {
            switch (c) {
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\t': sb.append("\\t"); break;
                case '\f': sb.append("\\f"); break;
                case '\r': sb.append("\\r"); break;
                case '\0': sb.append("\\0"); break;
                default:
                    if (String.valueOf(c).equals(q)) {
                        sb.append('\\');
                    }
                    sb.append(c);
            }
        }
        return sb.append(q).toString();
    }

    private static boolean isPlainName(String s) {
        if (s.isEmpty() || s.equals("true") || s.equals("false") || s.equals("null")
                || !(Character.isLetter(s.charAt(0)) || s.charAt(0) == '_' || s.charAt(0) == '$')) {
            return false;
        }
        for (char c : s.toCharArray()) {
            if (!(Character.isLetterOrDigit(c) || c == '_' || c == '-' || c == '.' || c == '$')) {
                return false;
            }
        }
        return true;
    }

    public static String repeat(char c, int count) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            sb.append(c);
        }
        return sb.toString();
    }

    /** Replaces the leading head by replacement when s starts with it. */
    public static String replaceHead(String s, String head, String replacement) {
        if (s != null && head != null && s.startsWith(head)) {
            return (replacement == null ? "" : replacement) + s.substring(head.length());
        }
        return s;
    }

    /** Splits on any of the separator chars. */
    public static List<String> split(String s, String separators, boolean trim, boolean ignoreEmpty) {
        List<String> result = new ArrayList<>();
        if (s == null) {
            return result;
        }
        StringBuilder cur = new StringBuilder();
        for (int i = 0; i <= s.length(); i++) {
            if (i == s.length() || separators.indexOf(s.charAt(i)) >= 0) {
                String part = trim ? cur.toString().trim() : cur.toString();
                if (!(ignoreEmpty && part.isEmpty())) {
                    result.add(part);
                }
                cur.setLength(0);
            } else {
                cur.append(s.charAt(i));
            }
        }
        return result;
    }

    /** Strips whitespace (null gives ""). */
    public static String strip(String s) {
        return s == null ? "" : s.strip();
    }

    public static String stripToNull(String s) {
        String r = strip(s);
        return r.isEmpty() ? null : r;
    }

    /** Trims (null gives ""). */
    public static String trim(String s) {
        return s == null ? "" : s.trim();
    }

    public static String trimToNull(String s) {
        String r = trim(s);
        return r.isEmpty() ? null : r;
    }
}
