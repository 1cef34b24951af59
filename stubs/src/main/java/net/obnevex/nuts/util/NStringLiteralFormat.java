// Stand-in for the outside nuts library (not the real library): writes a text as a Java name or Java string literal.
package net.obnevex.nuts.util;

public enum NStringLiteralFormat {
    /** the text as is when it is a Java identifier, else a double-quoted Java string */
    JAVA_NAME,
    /** a double-quoted Java string literal with escapes */
    JAVA_STRING;

    public String format(String s) {
        if (s == null) {
            return "null";
        }
        if (this == JAVA_NAME && isJavaName(s)) {
            return s;
        }
        StringBuilder sb = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            switch (c) {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                case '\f': sb.append("\\f"); break;
                case '\b': sb.append("\\b"); break;
                case '\0': sb.append("\\0"); break;
                default:
                    if (c < 32) {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
        }
        return sb.append('"').toString();
    }

    private static boolean isJavaName(String s) {
        if (s.isEmpty() || !Character.isJavaIdentifierStart(s.charAt(0))) {
            return false;
        }
        for (int i = 1; i < s.length(); i++) {
            if (!Character.isJavaIdentifierPart(s.charAt(i))) {
                return false;
            }
        }
        return true;
    }
}
