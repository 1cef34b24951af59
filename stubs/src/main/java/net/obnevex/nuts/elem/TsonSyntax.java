// Stand-in for the outside nuts library (not the real library): lexical rules of TSON shared by the reader and the writer.
package net.obnevex.nuts.elem;

import java.math.BigDecimal;
import java.math.BigInteger;

final class TsonSyntax {
    private TsonSyntax() {
    }

    static boolean isNameStart(char c) {
        return Character.isJavaIdentifierStart(c);
    }

    static boolean isNamePart(char c) {
        return Character.isJavaIdentifierPart(c) && !Character.isIdentifierIgnorable(c);
    }

    static boolean isKeyword(String s) {
        return s.equals("true") || s.equals("false") || s.equals("null") || s.equals("NaN") || s.equals("Infinity");
    }

    /** an identifier, possibly with inner dashes, and no dots: what ofNameOrString writes bare */
    static boolean isSimpleName(String s) {
        if (s.isEmpty() || !isNameStart(s.charAt(0)) || isKeyword(s)) {
            return false;
        }
        for (int i = 1; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '-') {
                if (i + 1 >= s.length() || !isNamePart(s.charAt(i + 1))) {
                    return false;
                }
            } else if (!isNamePart(c)) {
                return false;
            }
        }
        return true;
    }

    /** decimal integer or floating number text, or null */
    static Number parseNumber(String s) {
        if (s == null || s.isEmpty()) {
            return null;
        }
        try {
            if (s.matches("[-+]?\\d+")) {
                BigInteger b = new BigInteger(s);
                if (b.bitLength() < 32) {
                    return b.intValue();
                }
                if (b.bitLength() < 64) {
                    return b.longValue();
                }
                return b;
            }
            if (s.matches("[-+]?(\\d+\\.?\\d*|\\.\\d+)([eE][-+]?\\d+)?")) {
                double d = Double.parseDouble(s);
                if (Double.isInfinite(d)) {
                    return new BigDecimal(s);
                }
                return d;
            }
        } catch (NumberFormatException ex) {
            return null;
        }
        return null;
    }

    static String quote(String s, char q) {
        StringBuilder sb = new StringBuilder(s.length() + 2);
        sb.append(q);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '\\':
                    sb.append("\\\\");
                    break;
                case '\n':
                    sb.append("\\n");
                    break;
                case '\r':
                    sb.append("\\r");
                    break;
                case '\t':
                    sb.append("\\t");
                    break;
                case '\f':
                    sb.append("\\f");
                    break;
                case '\b':
                    sb.append("\\b");
                    break;
                default:
                    if (c == q) {
                        sb.append('\\').append(c);
                    } else if (c < 0x20) {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
        }
        sb.append(q);
        return sb.toString();
    }
}
