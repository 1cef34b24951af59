// Stand-in for the outside nuts library (not the real library): a version text, compared part by part (numbers numerically).
package net.obnevex.nuts.artifact;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.obnevex.nuts.util.NBlankable;

public final class NVersion implements Comparable<NVersion>, NBlankable {
    private static final Pattern PART = Pattern.compile("[0-9]+|[A-Za-z]+");
    private final String value;

    private NVersion(String value) {
        this.value = value == null ? "" : value.trim();
    }

    public static NVersion of(String value) {
        return new NVersion(value);
    }

    public String value() {
        return value;
    }

    @Override
    public boolean isBlank() {
        return value.isEmpty();
    }

    /** Numeric parts compare as numbers (1.8 < 1.9 < 11), other parts as text; a number ranks above text. */
    @Override
    public int compareTo(NVersion o) {
        List<String> a = parts(value);
        List<String> b = parts(o == null ? "" : o.value);
        for (int i = 0; i < Math.max(a.size(), b.size()); i++) {
            if (i >= a.size()) {
                return -1;
            }
            if (i >= b.size()) {
                return 1;
            }
            String x = a.get(i);
            String y = b.get(i);
            boolean xn = Character.isDigit(x.charAt(0));
            boolean yn = Character.isDigit(y.charAt(0));
            int c;
            if (xn && yn) {
                c = new java.math.BigInteger(x).compareTo(new java.math.BigInteger(y));
            } else if (xn != yn) {
                c = xn ? 1 : -1;
            } else {
                c = x.compareToIgnoreCase(y);
            }
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }

    private static List<String> parts(String v) {
        List<String> r = new ArrayList<>();
        Matcher m = PART.matcher(v);
        while (m.find()) {
            r.add(m.group());
        }
        return r;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof NVersion && ((NVersion) o).value.equals(value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public String toString() {
        return value;
    }
}
