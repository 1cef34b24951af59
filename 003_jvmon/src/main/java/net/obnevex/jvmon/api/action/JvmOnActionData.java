package net.obnevex.jvmon.api.action;

import net.obnevex.jvmon.api.JvmOnConvertManager;
import net.obnevex.jvmon.api.commands.dump.JvmOnCommandContext;
import net.obnevex.jvmon.api.commands.dump.JvmOnDumpCommand;
import net.obnevex.jvmon.api.extension.notifier.JvmOnNotifierAction;
import net.obnevex.jvmon.api.extension.processor.JvmOnResultPostProcessor;
import net.obnevex.jvmon.api.extension.source.jvm.JvmOnJvmManager;
import net.obnevex.jvmon.api.visitor.JvmOnMapVisitorListener;
import net.obnevex.jvmon.api.visitor.NamePathVisitor;

/**
 * Everything one dump run needs: its config and ids, the output, the visitor, the converters, the
 * JVM manager, the post-processors and the trigger actions.
 */
public interface JvmOnActionData {

    JvmOnDumpCommand getConfig();

    JvmOnCommandContext getConfigContext();

    String getServerId();

    String getAppId();

    String getRunId();

    JvmOnJvmManager getJvmManager();

    void addMapVisitorListener(JvmOnMapVisitorListener listener);

    void removeMapVisitorListener(JvmOnMapVisitorListener listener);

    JvmOnConvertManager getConvertManager();

    boolean isNoHeader();

    boolean isNoFooter();

    boolean isGc();

    boolean isIncremental();

    JvmOnActionLogger getOut();

    NamePathVisitor getVisitor();

    JvmOnResultPostProcessor[] getPostProcessors();

    JvmOnNotifierAction[] getActions();
}
