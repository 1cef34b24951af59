package net.obnevex.jvmon.commands.server;

/**
 * One history sample: a value and the time (epoch ms) it was collected.
 */
public class TimedValue {
    public final long timestamp;
    public final Object value;

    public TimedValue(long timestamp, Object value) {
        this.timestamp = timestamp;
        this.value = value;
    }

    @Override
    public String toString() {
        return timestamp + "=" + value;
    }
}
