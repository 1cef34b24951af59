package net.obnevex.jvmon.extension;

import java.util.Map;

import net.obnevex.nuts.util.NBlankable;

/**
 * Running statistics of one value variable within one group: every registered row is counted, and
 * min, max and avg are taken over the values that read as numbers. The row parameters seen with
 * the min and the max are kept with them.
 */
public class KpiGroupValue {

    final KpiGroupKey key;
    Double min;
    Double max;
    long count;
    Map<String, String> minParams;
    Map<String, String> maxParams;
    private double sum;
    private long numericCount;

    public KpiGroupValue(KpiGroupKey key) {
        this.key = key;
    }

    public void register(String value, Map<String, String> rowParams) {
        count++;
        if (NBlankable.isBlank(value)) {
            return;
        }
        double d;
        try {
            d = Double.parseDouble(value.trim());
        } catch (NumberFormatException ex) {
            return;
        }
        numericCount++;
        sum += d;
        if (min == null || d < min) {
            min = d;
            minParams = rowParams;
        }
        if (max == null || d > max) {
            max = d;
            maxParams = rowParams;
        }
    }

    public Object min() {
        return toNumber(min);
    }

    public Object max() {
        return toNumber(max);
    }

    public Object count() {
        return count;
    }

    /**
     * Average of the numeric values, null when there was none.
     */
    public Object avg() {
        return numericCount == 0 ? null : sum / numericCount;
    }

    /**
     * Whole values are given as Long, so that 12.0 is published as 12.
     */
    private static Object toNumber(Double d) {
        if (d == null) {
            return null;
        }
        if (d == Math.rint(d) && Math.abs(d) < Long.MAX_VALUE) {
            return d.longValue();
        }
        return d;
    }
}
