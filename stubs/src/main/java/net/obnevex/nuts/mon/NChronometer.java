// Stand-in for the outside nuts library (not the real library): measures elapsed time between start and stop.
package net.obnevex.nuts.mon;

import net.obnevex.nuts.time.NDuration;

public final class NChronometer {
    private long startNanos;
    private long stopNanos;
    private boolean running;

    private NChronometer() {
        start();
    }

    /** A chronometer already started. */
    public static NChronometer of() {
        return new NChronometer();
    }

    public synchronized NChronometer start() {
        startNanos = System.nanoTime();
        running = true;
        return this;
    }

    public synchronized NChronometer stop() {
        if (running) {
            stopNanos = System.nanoTime();
            running = false;
        }
        return this;
    }

    /** Elapsed time up to stop, or up to now while running. */
    public synchronized NDuration duration() {
        return NDuration.ofNanos((running ? System.nanoTime() : stopNanos) - startNanos);
    }

    @Override
    public String toString() {
        return duration().truncatedToMillis().toString();
    }
}
