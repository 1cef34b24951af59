/*
 * Holds the settings for dump passes: service, visitor, convert manager, output, header and footer
 * flags, and command context. The setters chain by returning this. Values from the config (app and
 * server ids, gc, incremental, post-processors, actions) are read through the context on every
 * call, so they follow later changes to it. The service serves as both the JVM manager and the
 * registry for map visitor listeners. setConfigContext must be called before any getter that reads
 * the config.
 */
package net.obnevex.jvmon.commands.dump;

import net.obnevex.jvmon.api.JvmOnConvertManager;
import net.obnevex.jvmon.api.action.JvmOnActionData;
import net.obnevex.jvmon.api.action.JvmOnActionLogger;
import net.obnevex.jvmon.api.commands.dump.JvmOnCommandContext;
import net.obnevex.jvmon.api.commands.dump.JvmOnDumpCommand;
import net.obnevex.jvmon.api.extension.notifier.JvmOnNotifierAction;
import net.obnevex.jvmon.api.extension.processor.JvmOnResultPostProcessor;
import net.obnevex.jvmon.api.extension.source.jvm.JvmOnJvmManager;
import net.obnevex.jvmon.api.visitor.JvmOnMapVisitorListener;
import net.obnevex.jvmon.api.visitor.NamePathVisitor;
import net.obnevex.jvmon.service.JvmOnService;

public class JvmOnActionDataImpl implements JvmOnActionData {

    private JvmOnService service;
    protected NamePathVisitor visitor;
    private JvmOnConvertManager convertManager;
    private boolean noHeader;
    private boolean noFooter;
    private JvmOnActionLogger out;
    private JvmOnCommandContext configContext;

    @Override
    public String getServerId() {
        return getConfig().getServerId();
    }

    @Override
    public JvmOnCommandContext getConfigContext() {
        return configContext;
    }

    /**
     * Revalidates the command when the context is attached, so later getters read a revalidated
     * config.
     */
    public JvmOnActionDataImpl setConfigContext(JvmOnCommandContext configContext) {
        this.configContext = configContext;
        this.configContext.getConfig().revalidate();
        return this;
    }

    @Override
    public String getAppId() {
        return getConfig().getAppId();
    }

    @Override
    public String getRunId() {
        return configContext.getRunId();
    }

    @Override
    public JvmOnJvmManager getJvmManager() {
        // The service itself is handed out as the JVM manager.
        return service;
    }

    @Override
    public void addMapVisitorListener(JvmOnMapVisitorListener jvmOnMapVisitorListener) {
        // Listeners are registered on the service, so they are shared by everything using that
        // service and not limited to this data object.
        service.addValuesListener(jvmOnMapVisitorListener);
    }

    @Override
    public void removeMapVisitorListener(JvmOnMapVisitorListener jvmOnMapVisitorListener) {
        service.removeValuesListener(jvmOnMapVisitorListener);
    }

    public JvmOnService getService() {
        return service;
    }

    public JvmOnActionDataImpl setService(JvmOnService service) {
        this.service = service;
        return this;
    }

    /**
     * Returns the same field as getVisitor().
     */
    public NamePathVisitor getVisitor0() {
        return visitor;
    }

    public JvmOnActionDataImpl setVisitor(NamePathVisitor visitor) {
        this.visitor = visitor;
        return this;
    }

    @Override
    public JvmOnConvertManager getConvertManager() {
        return convertManager;
    }

    public JvmOnActionDataImpl setConvertManager(JvmOnConvertManager convertManager) {
        this.convertManager = convertManager;
        return this;
    }

    @Override
    public boolean isNoHeader() {
        return noHeader;
    }

    /**
     * Both flags start false; the dump executor sets both only for its single non-repeating pass.
     */
    public JvmOnActionDataImpl setNoHeader(boolean noHeader) {
        this.noHeader = noHeader;
        return this;
    }

    @Override
    public JvmOnActionLogger getOut() {
        return out;
    }

    public JvmOnActionDataImpl setOut(JvmOnActionLogger out) {
        this.out = out;
        return this;
    }

    /**
     * Read from the config on each call, like isIncremental.
     */
    @Override
    public boolean isGc() {
        return getConfig().getGc();
    }

    @Override
    public boolean isNoFooter() {
        return noFooter;
    }

    public JvmOnActionDataImpl setNoFooter(boolean noFooter) {
        this.noFooter = noFooter;
        return this;
    }

    @Override
    public boolean isIncremental() {
        return getConfig().getIncremental();
    }

    @Override
    public NamePathVisitor getVisitor() {
        return visitor;
    }

    @Override
    public JvmOnResultPostProcessor[] getPostProcessors() {
        return configContext.getPostProcessors();
    }

    @Override
    public JvmOnNotifierAction[] getActions() {
        return configContext.getActions();
    }

    @Override
    public JvmOnDumpCommand getConfig() {
        return configContext.getConfig();
    }
}
