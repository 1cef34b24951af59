package net.obnevex.jvmon.api.io;

import java.io.IOException;

import net.obnevex.jvmon.api.util.JmxMonitoredData;

/**
 * Reads recorded samples forwards or backwards from the current position.
 */
public interface RandomAccessJmxMonitoredDataReader {

    /**
     * The next sample in the current direction, or null when there is none.
     */
    JmxMonitoredData next() throws IOException;

    boolean hasNext() throws IOException;

    /**
     * Position of the last sample read, counted from the start.
     */
    int getIndex();

    /**
     * true reads forwards, false backwards.
     */
    void setOrientation(boolean forward) throws IOException;

    void close() throws IOException;
}
