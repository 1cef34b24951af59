package net.obnevex.jvmon.api.commands.dump;

import java.io.File;

import net.obnevex.jvmon.api.commands.GlobalConfig;
import net.obnevex.jvmon.api.expr.MessageEvaluatorBuilder;
import net.obnevex.jvmon.api.extension.notifier.JvmOnNotifierAction;
import net.obnevex.jvmon.api.extension.processor.JvmOnResultPostProcessor;

/**
 * A dump command once resolved for running: its config and run id, its triggers turned into
 * actions, its post-processors, file resolution relative to the config, and message templating.
 */
public interface JvmOnCommandContext {

    GlobalConfig getGlobalConfig();

    String getRunId();

    JvmOnDumpCommand getConfig();

    JvmOnResultPostProcessor[] getPostProcessors();

    JvmOnNotifierAction[] getActions();

    File resolveFolder(String path, boolean expand);

    File resolveFile(String path, String extension, boolean expand);

    MessageEvaluatorBuilder messageBuilder();
}
