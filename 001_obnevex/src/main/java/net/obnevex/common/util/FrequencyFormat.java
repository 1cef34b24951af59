package net.obnevex.common.util;

/**
 * Human readable frequencies (events per second) in 1000 steps, e.g. 2500 gives "2.5 kHz".
 */
public class FrequencyFormat extends ScaledUnitFormat {

    public static final FrequencyFormat INSTANCE = new FrequencyFormat();

    public FrequencyFormat() {
        super(1000, " ", "Hz", "kHz", "MHz", "GHz", "THz");
    }
}
