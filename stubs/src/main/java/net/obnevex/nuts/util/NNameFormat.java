// Stand-in for the outside nuts library (not the real library): rewrites a name (camelCase, kebab-case, snake_case...) in another naming style.
package net.obnevex.nuts.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public enum NNameFormat {
    /** UpperCamelCase */
    CLASS_NAME,
    /** lowerCamelCase */
    VAR_NAME,
    /** UPPER_SNAKE_CASE */
    CONST_NAME,
    /** lower-kebab-case */
    KEBAB_CASE,
    /** lower-kebab-case */
    LOWER_KEBAB_CASE,
    /** UPPER-KEBAB-CASE */
    UPPER_KEBAB_CASE,
    /** lower_snake_case */
    LOWER_SNAKE_CASE;

    /** Splits the name into words (on '-', '_', '.', spaces and case changes) and joins them in this style. */
    public String format(String name) {
        if (name == null) {
            return null;
        }
        List<String> words = words(name);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < words.size(); i++) {
            String w = words.get(i).toLowerCase();
            switch (this) {
                case CLASS_NAME:
                    sb.append(capitalize(w));
                    break;
                case VAR_NAME:
                    sb.append(i == 0 ? w : capitalize(w));
                    break;
                case CONST_NAME:
                    sb.append(i == 0 ? "" : "_").append(w.toUpperCase());
                    break;
                case UPPER_KEBAB_CASE:
                    sb.append(i == 0 ? "" : "-").append(w.toUpperCase());
                    break;
                case LOWER_SNAKE_CASE:
                    sb.append(i == 0 ? "" : "_").append(w);
                    break;
                default:
                    sb.append(i == 0 ? "" : "-").append(w);
            }
        }
        return sb.toString();
    }

    /** True when both names are the same words, whatever their style. */
    public static boolean equalsIgnoreFormat(String a, String b) {
        return Objects.equals(LOWER_KEBAB_CASE.format(a), LOWER_KEBAB_CASE.format(b));
    }

    private static String capitalize(String w) {
        return w.isEmpty() ? w : Character.toUpperCase(w.charAt(0)) + w.substring(1);
    }

    private static List<String> words(String name) {
        List<String> words = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        int n = name.length();
        for (int i = 0; i < n; i++) {
            char c = name.charAt(i);
            if (c == '-' || c == '_' || c == '.' || Character.isWhitespace(c)) {
                flush(words, cur);
                continue;
            }
            if (Character.isUpperCase(c) && cur.length() > 0) {
                char prev = cur.charAt(cur.length() - 1);
                boolean nextLower = i + 1 < n && Character.isLowerCase(name.charAt(i + 1));
                if (Character.isLowerCase(prev) || Character.isDigit(prev) || (Character.isUpperCase(prev) && nextLower)) {
                    flush(words, cur);
                }
            }
            cur.append(c);
        }
        flush(words, cur);
        return words;
    }

    private static void flush(List<String> words, StringBuilder cur) {
        if (cur.length() > 0) {
            words.add(cur.toString());
            cur.setLength(0);
        }
    }
}
