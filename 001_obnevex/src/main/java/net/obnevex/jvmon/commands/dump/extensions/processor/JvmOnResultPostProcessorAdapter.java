/*
 * Base implementation of the result post-processor interface: it keeps the dump command passed to
 * configure and gives no extra entries for every other hook. Subclasses override only the hooks
 * they need, and getConfig returns null until configure has run.
 */
package net.obnevex.jvmon.commands.dump.extensions.processor;

import java.util.Map;

import net.obnevex.jvmon.api.commands.dump.JvmOnDumpCommand;
import net.obnevex.jvmon.api.event.JvmOnParam;
import net.obnevex.jvmon.api.extension.processor.JvmOnResultPostProcessor;
import net.obnevex.jvmon.api.util.ExtendedMap;
import net.obnevex.jvmon.api.util.ValuesTracker;

public class JvmOnResultPostProcessorAdapter implements JvmOnResultPostProcessor {

    protected JvmOnDumpCommand command;

    @Override
    public void configure(JvmOnDumpCommand command) {
        this.command = command;
    }

    public JvmOnDumpCommand getConfig() {
        return command;
    }

    @Override
    public ExtendedMap<JvmOnParam, Object> getExtraEntries(ValuesTracker result) {
        // Null means no extra entries for the whole result. The per-key hook below is the one the
        // pool subclass overrides.
        return null;
    }

    @Override
    public void processResult(ValuesTracker result) {
    }

    @Override
    public Map<JvmOnParam, Object> getExtraEntriesByKey(JvmOnParam k, Object v, ValuesTracker result) {
        return null;
    }
}
