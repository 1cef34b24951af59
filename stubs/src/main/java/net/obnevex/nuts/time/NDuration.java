// Stand-in for the outside nuts library (not the real library): a duration printed in human-readable form (e.g. "1h 2mn 3s 4ms").
package net.obnevex.nuts.time;

import java.util.StringJoiner;

public final class NDuration {
    private final long nanos;

    private NDuration(long nanos) {
        this.nanos = nanos;
    }

    public static NDuration ofNanos(long nanos) {
        return new NDuration(nanos);
    }

    public static NDuration ofMillis(long millis) {
        return new NDuration(millis * 1_000_000L);
    }

    public static NDuration ofSeconds(long seconds) {
        return new NDuration(seconds * 1_000_000_000L);
    }

    public long toMillis() {
        return nanos / 1_000_000L;
    }

    public NDuration truncatedToMillis() {
        return new NDuration(toMillis() * 1_000_000L);
    }

    /** Non-zero parts among d, h, mn, s, ms, us, ns, e.g. "1h 2mn 3s 4ms"; zero is "0ms". */
    @Override
    public String toString() {
        if (nanos == 0) {
            return "0ms";
        }
        long n = Math.abs(nanos);
        long[] sizes = {86_400_000_000_000L, 3_600_000_000_000L, 60_000_000_000L, 1_000_000_000L, 1_000_000L, 1_000L, 1L};
        String[] units = {"d", "h", "mn", "s", "ms", "us", "ns"};
        StringJoiner sj = new StringJoiner(" ", nanos < 0 ? "-" : "", "");
        for (int i = 0; i < sizes.length; i++) {
            long v = n / sizes[i];
            n %= sizes[i];
            if (v > 0) {
                sj.add(v + units[i]);
            }
        }
        return sj.toString();
    }
}
