// Stand-in for the outside jeep library (not the real library): splits a text into tokens. At
// each place the longest token wins; on a tie, strings, numbers, separators and operators come
// before identifiers. Whitespace only separates tokens.
package net.obnevex.jeep;

import java.util.ArrayList;
import java.util.List;

public class JTokenizer {
    private final List<JToken> tokens = new ArrayList<>();
    private final JOperators operators;
    private int index;

    public JTokenizer(String text, JTokenConfig config, JOperators operators) {
        this.operators = operators;
        int pos = 0;
        int n = text.length();
        while (pos < n) {
            char c = text.charAt(pos);
            if (Character.isWhitespace(c)) {
                pos++;
                continue;
            }
            JToken best = null;
            if ((c == '"' && config.parseDoubleQuotesString) || (c == '\'' && config.parseSimpleQuotesString)) {
                best = readString(text, pos, c);
            } else if (config.parseIntNumber && c >= '0' && c <= '9') {
                best = readNumber(text, pos);
            }
            for (JTokenPattern p : config.separators) {
                best = longer(best, p.matchLength(text, pos), JToken.TT_SEPARATOR, text, pos);
            }
            for (String op : operators.images()) {
                if (text.startsWith(op, pos)) {
                    best = longer(best, op.length(), JToken.TT_OPERATOR, text, pos);
                }
            }
            best = longer(best, config.idPattern.matchLength(text, pos), JToken.TT_IDENTIFIER, text, pos);
            if (best == null) {
                throw new IllegalArgumentException("unexpected character '" + c + "' at " + pos + " in: " + text);
            }
            tokens.add(best);
            pos += best.image.length();
        }
        tokens.add(new JToken(JToken.TT_EOF, "", null, n));
    }

    private static JToken longer(JToken best, int len, int ttype, String text, int pos) {
        if (len > 0 && (best == null || len > best.image.length())) {
            String image = text.substring(pos, pos + len);
            return new JToken(ttype, image, ttype == JToken.TT_IDENTIFIER ? image : null, pos);
        }
        return best;
    }

    private static JToken readString(String text, int start, char quote) {
        StringBuilder sb = new StringBuilder();
        int i = start + 1;
        while (i < text.length()) {
            char c = text.charAt(i);
            if (c == quote) {
                return new JToken(JToken.TT_STRING, text.substring(start, i + 1), sb.toString(), start);
            }
            if (c == '\\' && i + 1 < text.length()) {
                char e = text.charAt(++i);
                switch (e) {
                    case 'n': sb.append('\n'); break;
                    case 't': sb.append('\t'); break;
                    case 'r': sb.append('\r'); break;
                    default: sb.append(e);
                }
            } else {
                sb.append(c);
            }
            i++;
        }
        throw new IllegalArgumentException("unterminated string at " + start + " in: " + text);
    }

    /**
     * Digits give an Integer (a Long when too large); digits '.' digits give a Double.
     */
    private static JToken readNumber(String text, int start) {
        int i = start;
        while (i < text.length() && Character.isDigit(text.charAt(i))) {
            i++;
        }
        if (i + 1 < text.length() && text.charAt(i) == '.' && Character.isDigit(text.charAt(i + 1))) {
            i++;
            while (i < text.length() && Character.isDigit(text.charAt(i))) {
                i++;
            }
            String s = text.substring(start, i);
            return new JToken(JToken.TT_NUMBER, s, Double.parseDouble(s), start);
        }
        String s = text.substring(start, i);
        long v = Long.parseLong(s);
        return new JToken(JToken.TT_NUMBER, s, v <= Integer.MAX_VALUE ? (Object) (int) v : (Object) v, start);
    }

    public JOperators getOperators() {
        return operators;
    }

    public JToken peek() {
        return tokens.get(index);
    }

    public JToken next() {
        JToken t = tokens.get(index);
        if (t.ttype != JToken.TT_EOF) {
            index++;
        }
        return t;
    }
}
