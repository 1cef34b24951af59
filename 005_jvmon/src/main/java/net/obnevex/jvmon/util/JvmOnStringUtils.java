/*
 * String helpers for the monitor's small text syntaxes: quoting and unquoting literals, splitting
 * call-like expressions and dotted name paths into tokens, substituting named placeholders and
 * turning glob patterns into regular expressions. dblQuoteString is the base escaper, reused by
 * literalString and escapeStringContent, while unescapeString reverses double-quoted literals and
 * is what splitNamePathTokens applies to quoted path segments. escapeName and escapeName2 quote a
 * name only when it holds a separator character. matchesCasInsensitive decides between a substring
 * test and a regex built by compileGlobRegexp. All methods are static and keep no state.
 */
package net.obnevex.jvmon.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.obnevex.jvmon.api.util.JvmOnUtils;
import net.obnevex.nuts.elem.NElement;
import net.obnevex.nuts.elem.NElementType;
import net.obnevex.nuts.util.NBlankable;
import net.obnevex.nuts.util.NStringUtils;
import net.obnevex.nuts.util.NSupportMode;

public class JvmOnStringUtils {

    /**
     * unique=true collects into a LinkedHashSet, so duplicates collapse to their first position;
     * nulls in first are dropped. Example: ["a","b","a"] plus "b" gives ["a","b"] when unique and
     * ["a","b","a","b"] otherwise.
     */
    public static String[] appendStringArray(String[] first, String second, boolean unique) {
        Collection<String> values = unique ? new LinkedHashSet<>() : new ArrayList<>();
        if (first != null) {
            for (String v : first) {
                if (v != null) {
                    values.add(v);
                }
            }
        }
        if (second != null) {
            if (second != null) {
                values.add(second);
            }
        }
        return values.toArray(new String[0]);
    }

    /**
     * Same merging rules as the single-value form, applied to every non-null entry of both arrays
     * in order.
     */
    public static String[] appendStringArray(String[] first, String[] second, boolean unique) {
        Collection<String> values = unique ? new LinkedHashSet<>() : new ArrayList<>();
        if (first != null) {
            for (String v : first) {
                if (v != null) {
                    values.add(v);
                }
            }
        }
        if (second != null) {
            for (String v : second) {
                if (v != null) {
                    values.add(v);
                }
            }
        }
        return values.toArray(new String[0]);
    }

    /**
     * Renders a value as it would appear in source text: numbers and booleans bare, strings and
     * other objects quoted, so 3 becomes 3 but "3" becomes "\"3\"". null gives the bare word null,
     * and an NElement supplies its own text.
     */
    public static String literalString(Object o) {
        if (o == null) {
            return "null";
        }
        if (o instanceof NElement) {
            return o.toString();
        }
        if (o instanceof String) {
            return dblQuoteString(((String) o));
        }
        if (o instanceof Number) {
            return String.valueOf(o);
        }
        if (o instanceof Boolean) {
            return String.valueOf(o);
        }
        return dblQuoteString(String.valueOf(o));
    }

    /**
     * String.valueOf turns a null argument into the quoted text "null". Only \0, newline, form
     * feed, carriage return, double quote and backslash are escaped, so a tab passes through raw;
     * a"b becomes "a\"b".
     */
    public static String dblQuoteString(String s) {
        s = String.valueOf(s);
        StringBuilder sb = new StringBuilder();
        sb.append('"');
        char[] c = s.toCharArray();
        for (char cc : c) {
            switch (cc) {
                case '\0': {
                    sb.append('\\').append('0');
                    break;
                }
                case '\n': {
                    sb.append('\\').append('n');
                    break;
                }
                case '\f': {
                    sb.append('\\').append('f');
                    break;
                }
                case '\r': {
                    sb.append('\\').append('r');
                    break;
                }
                case '\"': {
                    sb.append('\\').append('\"');
                    break;
                }
                case '\\': {
                    sb.append('\\').append('\\');
                    break;
                }
                default: {
                    sb.append(cc);
                }
            }
        }
        sb.append('"');
        return sb.toString();
    }

    /**
     * Suppliers are invoked in order and evaluation stops at the first non-blank result, so later
     * suppliers never run; if all are blank, or none are given, the result is null.
     */
    public static String firstNonBlankFromSupplier(Supplier<String>... strs) {
        if (strs != null) {
            for (Supplier<String> str : strs) {
                String e = str.get();
                if (!NBlankable.isBlank(e)) {
                    return e;
                }
            }
        }
        return null;
    }

    /**
     * Each name captured by the named group "name" appears once, in the order of its first
     * occurrence.
     */
    public static Set<String> findBraces2PlaceHolders(String s) {
        Matcher matcher = JvmOnUtils.BRACES2_PLACE_HOLDER_PATTERN.matcher(s);
        Set<String> result = new LinkedHashSet<>();
        while (matcher.find()) {
            String name = matcher.group("name");
            result.add(name);
        }
        return result;
    }

    /**
     * A null from the converter writes "{{name}}" back in place of the match. quoteReplacement
     * keeps any $ or \ in the converted value literal instead of being read as a group reference
     * by appendReplacement.
     */
    public static String replaceBraces2PlaceHolders(String s, Function<String, String> converter) {
        Matcher matcher = JvmOnUtils.BRACES2_PLACE_HOLDER_PATTERN.matcher(s);
        StringBuffer sb = new StringBuffer();
        while (matcher.find()) {
            String name = matcher.group("name");
            String x = converter.apply(name);
            if (x == null) {
                x = "{{" + name + "}}";
            }
            matcher.appendReplacement(sb, Matcher.quoteReplacement(x));
        }
        matcher.appendTail(sb);
        return sb.toString();
    }

    /**
     * Outside double quotes a space ends a token, and each of ( , ) ends the current token and
     * becomes a token itself; inside quotes they are kept, and quotes stay in the token. A
     * backslash copies itself and the next character. Example: f(a, "b c") gives f, (, a, ",", "b
     * c" with its quotes, ).
     */
    public static String[] splitTokens(String name) {
        List<String> all = new ArrayList<>();
        StringBuilder sb = new StringBuilder();
        boolean inDblQuotes = false;
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            switch (c) {
                case '\\': {
                    i++;
                    sb.append(c);
                    c = name.charAt(i);
                    sb.append(c);
                    break;
                }
                case '"': {
                    if (!inDblQuotes) {
                        inDblQuotes = true;
                    } else {
                        inDblQuotes = false;
                    }
                    sb.append(c);
                    break;
                }
                case '(':
                case ',':
                case ')': {
                    if (inDblQuotes) {
                        sb.append(c);
                    } else {
                        if (sb.length() > 0) {
                            all.add(sb.toString());
                            sb.delete(0, sb.length());
                        }
                        all.add(String.valueOf(c));
                    }
                    break;
                }
                case ' ': {
                    if (inDblQuotes) {
                        sb.append(c);
                    } else {
                        if (sb.length() > 0) {
                            all.add(sb.toString());
                            sb.delete(0, sb.length());
                        }
                    }
                    break;
                }
                default: {
                    sb.append(c);
                }
            }
        }
        if (sb.length() > 0) {
            all.add(sb.toString());
            sb.delete(0, sb.length());
        }
        return all.toArray(new String[all.size()]);
    }

    /**
     * Splits a dotted path, emitting each unquoted '.' as its own token. A quoted segment becomes
     * one token with its quotes removed and its escapes decoded by unescapeString. Example:
     * a."b.c".d gives a, ., b.c, ., d. Outside quotes a backslash and the character after it are
     * kept verbatim.
     */
    public static String[] splitNamePathTokens(String name) {
        List<String> all = new ArrayList<>();
        int length = name.length();
        StringBuilder sb = new StringBuilder(length);
        boolean inDblQuotes = false;
        for (int i = 0; i < length; i++) {
            char c = name.charAt(i);
            switch (c) {
                case '\\': {
                    i++;
                    sb.append(c);
                    c = name.charAt(i);
                    sb.append(c);
                    break;
                }
                case '"': {
                    if (!inDblQuotes) {
                        inDblQuotes = true;
                    } else {
                        all.add(JvmOnStringUtils.unescapeString('"' + sb.toString() + '"'));
                        sb.delete(0, sb.length());
                        inDblQuotes = false;
                    }
                    break;
                }
                case '.': {
                    if (inDblQuotes) {
                        sb.append(c);
                    } else {
                        if (sb.length() > 0) {
                            all.add(sb.toString());
                            sb.delete(0, sb.length());
                        }
                        all.add(String.valueOf(c));
                    }
                    break;
                }
                default: {
                    sb.append(c);
                }
            }
        }
        if (sb.length() > 0) {
            all.add(sb.toString());
            sb.delete(0, sb.length());
        }
        return all.toArray(new String[0]);
    }

    /**
     * Differs from escapeStringOrName only in passing NSupportMode.ALWAYS rather than SUPPORTED to
     * the library formatter.
     */
    public static String escapeString(String name) {
        return NStringUtils.formatStringLiteral(name, NElementType.DOUBLE_QUOTED_STRING, NSupportMode.ALWAYS, "");
    }

    public static String escapeStringOrName(String s) {
        return NStringUtils.formatStringLiteral(s, NElementType.DOUBLE_QUOTED_STRING, NSupportMode.SUPPORTED, "");
    }

    /**
     * The inside of dblQuoteString, without the quotes: \0, newline, form feed, carriage return,
     * double quote and backslash are escaped. A null string gives null.
     */
    public static String escapeStringContent(String s) {
        if (s == null) {
            return null;
        }
        String q = dblQuoteString(s);
        // dblQuoteString always adds exactly one quote at each end, so dropping the first and last
        // characters leaves only the escaped content.
        return q.substring(1, q.length() - 1);
    }

    /**
     * Single-quoted variant that escapes only newline, form feed, carriage return and tab; null
     * becomes ''.
     */
    public static String escapeString2(String name) {
        if (name == null) {
            name = "";
        }
        char[] chars = name.toCharArray();
        StringBuilder sb = new StringBuilder(2 + chars.length);
        sb.append("'");
        for (char c : chars) {
            switch (c) {
                case '\n': {
                    sb.append('\\').append('n');
                    break;
                }
                case '\f': {
                    sb.append('\\').append('f');
                    break;
                }
                case '\r': {
                    sb.append('\\').append('r');
                    break;
                }
                case '\t': {
                    sb.append('\\').append('t');
                    break;
                }
                default: {
                    sb.append(c);
                }
            }
        }
        sb.append("'");
        return sb.toString();
    }

    /**
     * The name is returned untouched unless it contains one of . = ( ) , or backslash, in which
     * case the whole name is quoted by escapeString. For example, a.b is quoted but ab is not.
     * null yields the empty string unquoted.
     */
    public static String escapeName(String name) {
        if (name == null) {
            name = "";
        }
        for (char c : name.toCharArray()) {
            switch (c) {
                case '.':
                case '=':
                case '(':
                case ')':
                case ',':
                case '\\': {
                    return escapeString(name);
                }
            }

        }
        return name;
    }

    /**
     * Same trigger characters as escapeName, but quoting goes through the single-quoted
     * escapeString2.
     */
    public static String escapeName2(String name) {
        if (name == null) {
            name = "";
        }
        for (char c : name.toCharArray()) {
            switch (c) {
                case '.':
                case '=':
                case '(':
                case ')':
                case ',':
                case '\\': {
                    return escapeString2(name);
                }
            }

        }
        return name;
    }

    /**
     * A negative size makes the array allocation throw NegativeArraySizeException; zero gives the
     * empty string.
     */
    public static String fillString(char value, int size) {
        char[] val = new char[size];
        Arrays.fill(val, 0, val.length, value);
        return new String(val);
    }

    /**
     * Trims the value, then pads with trailing spaces or cuts so the result is exactly size
     * characters: " ab " with 4 gives "ab  ", "abcdef" with 3 gives "abc".
     */
    public static String formatLeft(String value, int size) {
        StringBuilder sb = new StringBuilder(size);
        sb.append(value.trim());
        while (sb.length() < size) {
            sb.append(' ');
        }
        if (sb.length() > size) {
            sb.delete(size, sb.length());
        }
        return sb.toString();
    }

    /**
     * Each * becomes .* and the listed metacharacters are backslash-escaped; without contains the
     * result is anchored with ^ and $. Example: a.* gives ^a\..*$, and null is treated as * giving
     * ^.*$.
     */
    public static String simpexpToRegexp(String pattern, boolean contains) {
        if (pattern == null) {
            pattern = "*";
        }
        char[] cc = pattern.toCharArray();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < cc.length; i++) {
            char c = cc[i];
            switch (c) {
                case '.':
                case '^':
                case '$':
                case '(':
                case ')':
                case '[':
                case ']':
                case '!':
                case '?': {
                    sb.append('\\').append(c);
                    break;
                }
                case '\\': {
                    sb.append('\\').append(c);
                    break;
                }
                case '*': {
                    sb.append(".*");
                    break;
                }
                default: {
                    sb.append(c);
                }
            }
        }
        if (!contains) {
            sb.insert(0, '^');
            sb.append('$');
        }
        return sb.toString();
    }

    /**
     * Copies into an array one slot longer and puts newVal last; a null old array yields a
     * one-element array.
     */
    public static String[] append(String[] old, String newVal) {
        String[] s = new String[old == null ? 1 : old.length + 1];
        if (old != null) {
            System.arraycopy(old, 0, s, 0, old.length);
        }
        s[s.length - 1] = newVal;
        return s;
    }

    /**
     * Only a string of length two or more that is wrapped in double quotes is decoded; anything
     * else is returned unchanged. Inside, \n, \t, \f, \" and \\ are decoded, and any other escaped
     * character is kept without its backslash.
     */
    public static String unescapeString(String v) {
        int length = v.length();
        if (length < 2 || v.charAt(0) != '"' || v.charAt(length - 1) != '"') {
            return v;
        }
        StringBuilder sb = new StringBuilder(length);
        for (int i = 1; i < length - 1; i++) {
            char c = v.charAt(i);
            if (c == '\\') {
                i++;
                switch (v.charAt(i)) {
                    case 'n': {
                        sb.append('\n');
                        break;
                    }
                    case 't': {
                        sb.append('\t');
                        break;
                    }
                    case 'f': {
                        sb.append('\f');
                        break;
                    }
                    case '\"': {
                        sb.append('\"');
                        break;
                    }
                    case '\\': {
                        sb.append('\\');
                        break;
                    }
                    default: {
                        sb.append(v.charAt(i));
                    }
                }
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * A null pattern matches everything. A pattern containing * or starting with ^ must match the
     * whole name as a case-insensitive regex; otherwise the test is a case-insensitive substring
     * check. Example: Foo* against foobar compiles to ^Foo.*$ and matches.
     */
    public static boolean matchesCasInsensitive(String name, String pattern) {
        if (pattern == null) {
            return true;
        }
        if (name == null) {
            name = "";
        }
        if (pattern.contains("*") || pattern.startsWith("^")) {
            return JvmOnStringUtils.compileGlobRegexp(pattern, Pattern.CASE_INSENSITIVE).matcher(name).matches();
        }
        return name.toLowerCase().contains(pattern.toLowerCase());
    }

    /**
     * Uses the defaults: ? and * both map to ".", and the match is anchored.
     */
    public static Pattern compileGlobRegexp(String pattern, int flags) {
        return compileGlobRegexp(pattern, null, null, false, flags);
    }

    /**
     * A null pattern matches anything. A pattern starting with ^ is compiled as a raw regex only
     * when no characters are customised and contains is false. Otherwise ? becomes starChar, while
     * * and ** both become star2Char followed by *, and star2Char falls back to starChar. Example:
     * a?b* gives ^a.b.*$.
     */
    public static Pattern compileGlobRegexp(
            String pattern, String starChar, String star2Char, boolean contains,
            int flags
    ) {
        if (pattern == null) {
            return Pattern.compile(".*");
        }
        if (starChar == null && star2Char == null && !contains && pattern.startsWith("^")) {
            return Pattern.compile(pattern, flags);
        }
        if (starChar == null) {
            starChar = ".";
        }
        if (star2Char == null) {
            star2Char = starChar;
        }
        char[] cc = pattern.toCharArray();
        StringBuilder sb = new StringBuilder();
        int i = 0;
        // contains surrounds the body with star2Char* on both sides instead of anchoring it, so
        // the glob may match anywhere in the input.
        if (contains) {
            sb.append(star2Char).append("*");
        } else {
            sb.append("^");
        }
        for (; i < cc.length; i++) {
            char c = cc[i];
            switch (c) {
                case '.':
                case '{':
                case '}':
                case '[':
                case ']':
                case '$':
                case '+': {
                    sb.append('\\').append(c);
                    break;
                }
                case '*': {
                    // A second * is consumed here so ** yields one repetition rather than two
                    // consecutive ones.
                    if (i + 1 < cc.length && cc[i + 1] == '*') {
                        sb.append(star2Char).append("*");
                        i++;
                    } else {
                        sb.append(star2Char).append("*");
                    }
                    break;
                }
                case '?': {
                    sb.append(starChar);
                    break;
                }
                default: {
                    sb.append(c);
                }
            }
        }
        if (contains) {
            sb.append(star2Char).append("*");
        } else {
            sb.append('$');
        }
        return Pattern.compile(sb.toString(), flags);
    }
}
