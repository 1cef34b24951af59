// Stand-in for the outside nuts library (not the real library): how element names are compared with registered names.
package net.obnevex.nuts.elem;

public enum NNameSelectorStrategy {
    EXACT,
    /** equal once case and the separators '-', '_', '.' and spaces are ignored (sendTest == send-test) */
    FORMAT_INSENSITIVE;

    boolean matches(String name, String expected) {
        if (name == null || expected == null) {
            return name == expected;
        }
        switch (this) {
            case FORMAT_INSENSITIVE:
                return normalize(name).equals(normalize(expected));
            default:
                return name.equals(expected);
        }
    }

    private static String normalize(String s) {
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (c != '-' && c != '_' && c != '.' && !Character.isWhitespace(c)) {
                sb.append(Character.toLowerCase(c));
            }
        }
        return sb.toString();
    }
}
