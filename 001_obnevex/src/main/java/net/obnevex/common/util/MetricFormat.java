package net.obnevex.common.util;

/**
 * Numbers with a metric prefix in 1000 steps, e.g. 12300 gives "12.3k".
 */
public class MetricFormat extends ScaledUnitFormat {

    public MetricFormat() {
        super(1000, "", "", "k", "M", "G", "T", "P", "E");
    }
}
