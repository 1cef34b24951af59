package net.obnevex.jvmon.api.util;

/**
 * How well a value converter accepts a value: a negative level means not accepted, and the
 * highest level wins. The hint tells the converter which rendering it chose while accepting.
 */
public class AcceptanceLevel {

    public static final AcceptanceLevel NON_ACCEPTABLE = new AcceptanceLevel(-1);

    private final int level;
    private final int hint;

    public AcceptanceLevel(int level) {
        this(level, 0);
    }

    public AcceptanceLevel(int level, int hint) {
        this.level = level;
        this.hint = hint;
    }

    public int getLevel() {
        return level;
    }

    public int getHint() {
        return hint;
    }

    @Override
    public String toString() {
        return "AcceptanceLevel{" + "level=" + level + ", hint=" + hint + '}';
    }
}
