package net.obnevex.common.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Shared logic of the human readable formats: the value is divided by the base until it is below
 * it, then printed with the matching unit, e.g. 1536 with base 1024 gives "1.5 KB".
 */
abstract class ScaledUnitFormat implements DoubleFormat {

    private final double base;
    private final String[] units;
    private final String separator;
    private int fractionDigits = 2;
    private boolean fixed;

    /**
     * @param units units[0] is the unit of the unscaled value, units[i] the unit of value/base^i
     */
    protected ScaledUnitFormat(double base, String separator, String... units) {
        this.base = base;
        this.separator = separator;
        this.units = units;
    }

    /**
     * Reads a pattern: "D" followed by digits sets the fraction digits (default 2), and "F" keeps
     * trailing zeros so the width stays stable. "D1F" gives "12.0 MB" where the default gives
     * "12 MB".
     */
    protected void applyPattern(String pattern) {
        if (pattern == null) {
            return;
        }
        for (int i = 0; i < pattern.length(); i++) {
            char c = Character.toUpperCase(pattern.charAt(i));
            if (c == 'D') {
                int j = i + 1;
                while (j < pattern.length() && Character.isDigit(pattern.charAt(j))) {
                    j++;
                }
                if (j > i + 1) {
                    fractionDigits = Integer.parseInt(pattern.substring(i + 1, j));
                }
                i = j - 1;
            } else if (c == 'F') {
                fixed = true;
            } else {
                throw new IllegalArgumentException("invalid format pattern " + pattern);
            }
        }
    }

    public String format(long value) {
        return format((double) value);
    }

    @Override
    public String format(double value) {
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            return String.valueOf(value);
        }
        if (value < 0) {
            return "-" + format(-value);
        }
        int u = 0;
        while (value >= base && u < units.length - 1) {
            value /= base;
            u++;
        }
        BigDecimal d = BigDecimal.valueOf(value).setScale(u == 0 && value == Math.rint(value) ? 0 : fractionDigits, RoundingMode.HALF_UP);
        if (!fixed && d.scale() > 0) {
            d = d.stripTrailingZeros();
            if (d.scale() < 0) {
                d = d.setScale(0);
            }
        }
        return d.toPlainString() + separator + units[u];
    }
}
