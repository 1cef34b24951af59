/*
 * Contract for components that a dump command configures. Once configured, a component supplies
 * extra entries from a visit's tracked values, either for the whole visit or for one key and
 * value, and post-processes that visit's result.
 */
package net.obnevex.jvmon.api.extension.processor;

import java.util.Map;

import net.obnevex.jvmon.api.commands.dump.JvmOnDumpCommand;
import net.obnevex.jvmon.api.event.JvmOnParam;
import net.obnevex.jvmon.api.util.ExtendedMap;
import net.obnevex.jvmon.api.util.ValuesTracker;

public interface JvmOnResultPostProcessor {

    void configure(JvmOnDumpCommand configurable);

    ExtendedMap<JvmOnParam, Object> getExtraEntries(ValuesTracker valuesTracker);

    void processResult(ValuesTracker valuesTracker);

    Map<JvmOnParam, Object> getExtraEntriesByKey(JvmOnParam namePath, Object value, ValuesTracker valuesTracker);
}
