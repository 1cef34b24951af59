package net.obnevex.jvmon.api.extension.source;

import java.io.File;
import java.time.Instant;

import net.obnevex.jvmon.api.JvmOnConvertManager;
import net.obnevex.jvmon.api.action.JvmOnActionData;
import net.obnevex.jvmon.api.commands.JvmOnCommand;
import net.obnevex.jvmon.api.extension.source.jvm.JvmOnJvmManager;
import net.obnevex.jvmon.api.io.JmxMonitoredDataReader;
import net.obnevex.jvmon.api.visitor.NamePathFilter;
import net.obnevex.jvmon.api.visitor.NamePathVisitor;
import net.obnevex.nuts.core.NSession;

/**
 * What a source receives when it is visited: where to send its values, the filter and
 * converters, the run's command and data, the JVM manager, the time of the pass and the source's
 * own config.
 */
public interface JvmOnSourceRunContext {

    NamePathVisitor visitor();

    NamePathFilter filter();

    JvmOnConvertManager convertManager();

    /**
     * True when the values are extra ones (added after the pass, e.g. by post-processors).
     */
    boolean extra();

    NSession session();

    JvmOnCommand command();

    JvmOnJvmManager jvmManager();

    JvmOnActionData data();

    Instant now();

    JvmOnSourceConfig sourceConfig();

    JmxMonitoredDataReader createReader(File file);
}
