/*
 * No-op base for result post-processors. It stores the dump command passed to configure and
 * returns it from getConfig, adds no extra entries, and leaves the result unchanged, so subclasses
 * override only the hooks they need.
 */
package net.obnevex.jvmon.commands.dump.extensions.processor;

import java.util.Map;

import net.obnevex.jvmon.api.commands.dump.JvmOnDumpCommand;
import net.obnevex.jvmon.api.event.NamePath;
import net.obnevex.jvmon.api.extension.processor.JvmOnResultPostProcessor;
import net.obnevex.jvmon.api.util.ExtendedMap;
import net.obnevex.jvmon.api.util.ValuesTracker;

public class JvmOnResultPostProcessorAdapter implements JvmOnResultPostProcessor {
    protected JvmOnDumpCommand command;

    @Override
    public void configure(JvmOnDumpCommand command) {
        this.command=command;
    }

    public JvmOnDumpCommand getConfig() {
        return command;
    }

    @Override
    public ExtendedMap<NamePath, Object> getExtraEntries(ValuesTracker result) {
        // Null means no extra entries for the whole result.
        return null;
    }

    @Override
    public void processResult(ValuesTracker result) {

    }

    @Override
    public Map<NamePath, Object> getExtraEntriesByKey(NamePath k, Object v, ValuesTracker result) {
        // Null means this key adds nothing.
        return null;
    }
}
