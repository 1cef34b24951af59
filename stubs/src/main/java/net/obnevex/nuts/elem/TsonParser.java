// Stand-in for the outside nuts library (not the real library): reads TSON text into elements.
package net.obnevex.nuts.elem;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads null, true, false, numbers, "..", '..' and ```..``` strings, names (letters, digits, '_',
 * '$', inner '-' and '.'), pairs k:v, [..], {..}, (..), name[..], name(..), name{..},
 * name(..){..}, name(..)[..], (..){..}, (..)[..], flat expressions joined by '.' (such as
 * "x".a(k:1).b), annotations @name or @name(..) before an element, and // or block comments.
 * Items are separated by commas or just by white space.
 */
final class TsonParser {
    private final String s;
    private int pos;

    TsonParser(String s) {
        this.s = s;
    }

    List<NElement> parseDocument() {
        List<NElement> all = new ArrayList<>();
        skipWs();
        while (pos < s.length()) {
            all.add(parseElement());
            skipWs();
            if (peek() == ',') {
                pos++;
                skipWs();
            }
        }
        return all;
    }

    private NElement parseElement() {
        skipWs();
        List<NElementAnnotation> annotations = new ArrayList<>();
        while (peek() == '@') {
            pos++;
            String name = readName();
            if (name == null) {
                throw error("annotation name expected");
            }
            List<NElement> params = null;
            if (peek() == '(') {
                params = parseItems('(', ')');
            }
            annotations.add(new NElementAnnotation(name, params));
            skipWs();
        }
        NElement e = parseExpression();
        skipWs();
        if (peek() == ':') {
            pos++;
            NElement value = parseElement();
            e = new DefaultNPairElement(e, value);
        }
        if (!annotations.isEmpty()) {
            ((AbstractNElement) e).setAnnotations(annotations);
        }
        return e;
    }

    private NElement parseExpression() {
        NElement first = parsePrimary();
        if (!(peek() == '.' && startsPrimary(pos + 1))) {
            return first;
        }
        List<NElement> items = new ArrayList<>();
        items.add(first);
        while (peek() == '.' && startsPrimary(pos + 1)) {
            pos++;
            items.add(new DefaultNOperatorElement(NOperatorSymbol.DOT));
            items.add(parsePrimary());
        }
        return new DefaultNFlatExprElement(items);
    }

    private boolean startsPrimary(int at) {
        if (at >= s.length()) {
            return false;
        }
        char c = s.charAt(at);
        return TsonSyntax.isNameStart(c) || c == '"' || c == '\'' || c == '`' || c == '(' || c == '[' || c == '{';
    }

    private NElement parsePrimary() {
        char c = peek();
        switch (c) {
            case '{':
                return new DefaultNObjectElement(null, null, parseItems('{', '}'));
            case '[':
                return new DefaultNArrayElement(null, null, parseItems('[', ']'));
            case '(':
                return afterParams(null, parseItems('(', ')'));
            case '"':
            case '\'':
                return new DefaultNPrimitiveElement(c == '"' ? NElementType.DOUBLE_QUOTED_STRING : NElementType.SINGLE_QUOTED_STRING, readQuoted(c));
            case '`':
                return readBackTicked();
            default:
                break;
        }
        if (c == '-' && s.startsWith("-Infinity", pos)) {
            pos += "-Infinity".length();
            return new DefaultNPrimitiveElement(NElementType.DOUBLE, Double.NEGATIVE_INFINITY);
        }
        if (Character.isDigit(c) || ((c == '-' || c == '+') && pos + 1 < s.length() && Character.isDigit(s.charAt(pos + 1)))) {
            return readNumber();
        }
        String name = readName();
        if (name == null) {
            throw error(pos >= s.length() ? "unexpected end of text" : "unexpected character '" + c + "'");
        }
        switch (name) {
            case "true":
                return new DefaultNPrimitiveElement(NElementType.BOOLEAN, true);
            case "false":
                return new DefaultNPrimitiveElement(NElementType.BOOLEAN, false);
            case "null":
                return new DefaultNPrimitiveElement(NElementType.NULL, null);
            case "NaN":
                return new DefaultNPrimitiveElement(NElementType.DOUBLE, Double.NaN);
            case "Infinity":
                return new DefaultNPrimitiveElement(NElementType.DOUBLE, Double.POSITIVE_INFINITY);
            default:
                break;
        }
        if (peek() == '[') {
            return new DefaultNArrayElement(name, null, parseItems('[', ']'));
        }
        int save = pos;
        skipWs();
        if (peek() == '(') {
            return afterParams(name, parseItems('(', ')'));
        }
        if (peek() == '{') {
            return new DefaultNObjectElement(name, null, parseItems('{', '}'));
        }
        pos = save;
        return new DefaultNPrimitiveElement(NElementType.NAME, name);
    }

    /**
     * After name(params): a following {..} or [..] body makes an object or array, else a tuple.
     */
    private NElement afterParams(String name, List<NElement> params) {
        int save = pos;
        skipWs();
        if (peek() == '{') {
            return new DefaultNObjectElement(name, params, parseItems('{', '}'));
        }
        if (peek() == '[') {
            return new DefaultNArrayElement(name, params, parseItems('[', ']'));
        }
        pos = save;
        return new DefaultNTupleElement(name, params);
    }

    private List<NElement> parseItems(char open, char close) {
        int start = pos;
        pos++;
        List<NElement> items = new ArrayList<>();
        while (true) {
            skipWs();
            if (pos >= s.length()) {
                pos = start;
                throw error("'" + open + "' is never closed by '" + close + "'");
            }
            if (peek() == close) {
                pos++;
                return items;
            }
            if (peek() == ',') {
                throw error("item expected before ','");
            }
            items.add(parseElement());
            skipWs();
            if (peek() == ',') {
                pos++;
            } else if (peek() != close && pos < s.length() && ":)]}".indexOf(peek()) >= 0) {
                throw error("unexpected '" + peek() + "'");
            }
        }
    }

    /** a name: starts with a letter, '_' or '$'; inner '-' and '.' are kept when a name character follows */
    private String readName() {
        if (pos >= s.length() || !TsonSyntax.isNameStart(s.charAt(pos))) {
            return null;
        }
        int start = pos;
        pos++;
        while (pos < s.length()) {
            char c = s.charAt(pos);
            if (TsonSyntax.isNamePart(c)) {
                pos++;
            } else if ((c == '-' || c == '.') && pos + 1 < s.length() && TsonSyntax.isNamePart(s.charAt(pos + 1))) {
                pos += 2;
            } else {
                break;
            }
        }
        return s.substring(start, pos);
    }

    /** a number; a number glued to name characters (10mn, 1.3.0) is read as a name */
    private NElement readNumber() {
        int start = pos;
        if (peek() == '-' || peek() == '+') {
            pos++;
        }
        while (Character.isDigit(peek())) {
            pos++;
        }
        if (peek() == '.' && pos + 1 < s.length() && Character.isDigit(s.charAt(pos + 1))) {
            pos++;
            while (Character.isDigit(peek())) {
                pos++;
            }
        }
        if ((peek() == 'e' || peek() == 'E')) {
            int save = pos;
            pos++;
            if (peek() == '-' || peek() == '+') {
                pos++;
            }
            if (Character.isDigit(peek())) {
                while (Character.isDigit(peek())) {
                    pos++;
                }
            } else {
                pos = save;
            }
        }
        if (pos < s.length() && (TsonSyntax.isNamePart(peek())
                || ((peek() == '.' || peek() == '-') && pos + 1 < s.length() && TsonSyntax.isNamePart(s.charAt(pos + 1)) && !startsPrimary(pos + 1)))) {
            while (pos < s.length()) {
                char c = s.charAt(pos);
                if (TsonSyntax.isNamePart(c)) {
                    pos++;
                } else if ((c == '-' || c == '.') && pos + 1 < s.length() && TsonSyntax.isNamePart(s.charAt(pos + 1))) {
                    pos += 2;
                } else {
                    break;
                }
            }
            return new DefaultNPrimitiveElement(NElementType.NAME, s.substring(start, pos));
        }
        String text = s.substring(start, pos);
        Number n = TsonSyntax.parseNumber(text);
        if (n == null) {
            throw error("invalid number " + text);
        }
        NElementType t = n instanceof Integer ? NElementType.INTEGER : n instanceof Long ? NElementType.LONG
                : n instanceof Double ? NElementType.DOUBLE : n instanceof java.math.BigInteger ? NElementType.BIG_INTEGER : NElementType.BIG_DECIMAL;
        return new DefaultNPrimitiveElement(t, n);
    }

    private String readQuoted(char q) {
        int start = pos;
        pos++;
        StringBuilder sb = new StringBuilder();
        while (pos < s.length()) {
            char c = s.charAt(pos++);
            if (c == q) {
                return sb.toString();
            }
            if (c == '\\' && pos < s.length()) {
                char e = s.charAt(pos++);
                switch (e) {
                    case 'n':
                        sb.append('\n');
                        break;
                    case 'r':
                        sb.append('\r');
                        break;
                    case 't':
                        sb.append('\t');
                        break;
                    case 'f':
                        sb.append('\f');
                        break;
                    case 'b':
                        sb.append('\b');
                        break;
                    case '0':
                        sb.append('\0');
                        break;
                    case 'u':
                        if (pos + 4 <= s.length()) {
                            try {
                                sb.append((char) Integer.parseInt(s.substring(pos, pos + 4), 16));
                                pos += 4;
                                break;
                            } catch (NumberFormatException ex) {
                                // kept as written below
                            }
                        }
                        sb.append('\\').append(e);
                        break;
                    default:
                        sb.append(e);
                }
            } else {
                sb.append(c);
            }
        }
        pos = start;
        throw error("string is never closed");
    }

    private NElement readBackTicked() {
        if (!s.startsWith("```", pos)) {
            throw error("unexpected character '`'");
        }
        int end = s.indexOf("```", pos + 3);
        if (end < 0) {
            throw error("``` string is never closed");
        }
        String v = s.substring(pos + 3, end);
        pos = end + 3;
        return new DefaultNPrimitiveElement(NElementType.TRIPLE_BACKTICK_STRING, v);
    }

    private char peek() {
        return pos < s.length() ? s.charAt(pos) : '\0';
    }

    private void skipWs() {
        while (pos < s.length()) {
            char c = s.charAt(pos);
            if (Character.isWhitespace(c)) {
                pos++;
            } else if (s.startsWith("//", pos)) {
                int e = s.indexOf('\n', pos);
                pos = e < 0 ? s.length() : e + 1;
            } else if (s.startsWith("/*", pos)) {
                int e = s.indexOf("*/", pos + 2);
                if (e < 0) {
                    throw error("comment is never closed");
                }
                pos = e + 2;
            } else {
                break;
            }
        }
    }

    private IllegalArgumentException error(String msg) {
        int line = 1;
        int col = 1;
        for (int i = 0; i < pos && i < s.length(); i++) {
            if (s.charAt(i) == '\n') {
                line++;
                col = 1;
            } else {
                col++;
            }
        }
        return new IllegalArgumentException("invalid TSON at line " + line + ", column " + col + ": " + msg);
    }
}
