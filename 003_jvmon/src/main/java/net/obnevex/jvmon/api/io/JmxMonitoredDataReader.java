package net.obnevex.jvmon.api.io;

import java.io.Closeable;
import java.io.IOException;

import net.obnevex.jvmon.api.util.JmxMonitoredData;

/**
 * Reads recorded samples one after the other.
 */
public interface JmxMonitoredDataReader extends Closeable {

    /**
     * The next sample, or null at the end.
     */
    JmxMonitoredData next() throws IOException;

    @Override
    void close() throws IOException;
}
