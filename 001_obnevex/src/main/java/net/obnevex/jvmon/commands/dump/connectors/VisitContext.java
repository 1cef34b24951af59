/*
 * Mutable bundle of what a visit needs: the monitored VM, visitor, converter, filter, notifier
 * actions and post-processors. Every setter returns this, so a context can be built in one chained
 * expression. No field is initialised or checked, so each getter returns null until its setter has
 * been called.
 */
package net.obnevex.jvmon.commands.dump.connectors;

import net.obnevex.jvmon.api.JvmOnConvertManager;
import net.obnevex.jvmon.api.extension.notifier.JvmOnNotifierAction;
import net.obnevex.jvmon.api.extension.processor.JvmOnResultPostProcessor;
import net.obnevex.jvmon.api.extension.source.jvm.JvmOnMonitoredVm;
import net.obnevex.jvmon.api.visitor.NamePathFilter;
import net.obnevex.jvmon.api.visitor.NamePathVisitor;

public class VisitContext {
    private JvmOnMonitoredVm cli;
    private NamePathVisitor visitor;
    private JvmOnConvertManager convertManager;
    private NamePathFilter filter;
    /**
     * Arrays are stored by reference, so later changes to the caller's array show through the
     * getters.
     */
    private JvmOnNotifierAction[] actions;
    private JvmOnResultPostProcessor[] postProcessors;

    public JvmOnMonitoredVm getCli() {
        return cli;
    }

    /**
     * For example, new VisitContext().setCli(vm).setVisitor(v) sets two fields and leaves the rest
     * null.
     */
    public VisitContext setCli(JvmOnMonitoredVm cli) {
        this.cli = cli;
        return this;
    }

    public NamePathVisitor getVisitor() {
        return visitor;
    }

    public VisitContext setVisitor(NamePathVisitor visitor) {
        this.visitor = visitor;
        return this;
    }

    public JvmOnConvertManager getConvertManager() {
        return convertManager;
    }

    public VisitContext setConvertManager(JvmOnConvertManager convertManager) {
        this.convertManager = convertManager;
        return this;
    }

    public NamePathFilter getFilter() {
        return filter;
    }

    public VisitContext setFilter(NamePathFilter filter) {
        this.filter = filter;
        return this;
    }

    public JvmOnNotifierAction[] getActions() {
        return actions;
    }

    public VisitContext setActions(JvmOnNotifierAction[] actions) {
        this.actions = actions;
        return this;
    }

    public JvmOnResultPostProcessor[] getPostProcessors() {
        return postProcessors;
    }

    public VisitContext setPostProcessors(JvmOnResultPostProcessor[] postProcessors) {
        this.postProcessors = postProcessors;
        return this;
    }
}
