/*
 * Shows one monitored VM in a tabbed window and refreshes three of its tabs from a background
 * timer. createMainComponent builds the tabs and records the updatable panels, and setCurrentVM
 * marks a reset when the VM changes. onShow applies that reset, sets the title and schedules a
 * task that fetches the VM's property map through the parent's service every period seconds and
 * hands it to each panel; onHide cancels the task. onShow reads updatablePanels and currentVM, so
 * createMainComponent must have run and a VM must have been set first.
 */
package net.obnevex.jvmon.cui.windows;

import com.googlecode.lanterna.gui2.BasicWindow;
import com.googlecode.lanterna.gui2.Component;
import com.googlecode.lanterna.gui2.Label;

import java.util.Timer;
import java.util.TimerTask;

import net.obnevex.common.lanterna.TabbedPane;
import net.obnevex.jvmon.api.commands.GlobalConfig;
import net.obnevex.jvmon.api.event.NamePath;
import net.obnevex.jvmon.api.extension.source.jvm.JvmOnMonitoredVm;
import net.obnevex.jvmon.api.util.ExtendedMap;
import net.obnevex.jvmon.cui.AbstractJvmWindow;
import net.obnevex.jvmon.cui.JvmGui;
import net.obnevex.jvmon.cui.components.JmxTreeComponent;
import net.obnevex.jvmon.cui.components.MemoryComponent;
import net.obnevex.jvmon.cui.components.OverviewComponent;
import net.obnevex.jvmon.cui.components.UpdatablePanel;
import net.obnevex.jvmon.service.JvmOnJvmOnServiceImpl;

public class OverviewWindow extends AbstractJvmWindow {

    private JvmOnMonitoredVm currentVM;
    private Timer timer;
    /**
     * Refresh interval in seconds; onShow multiplies it by 1000, so 2 gives a 2000 ms period.
     */
    private int period = 2;
    private OverviewComponent overviewComponent;
    private MemoryComponent memoryComponent;
    private JmxTreeComponent jmxTreeComponent;

    private boolean needReset = false;
    /**
     * Only these panels get reset and update calls; the Threads, Classes and VM Summary tabs are
     * plain labels.
     */
    private UpdatablePanel[] updatablePanels;

    public OverviewWindow(JvmGui parent) {
        super(parent, "Overview...");
    }

    @Override
    public Component createMainComponent() {
        TabbedPane pane = new TabbedPane(false);
        pane.addTab("Overview", overviewComponent = new OverviewComponent(this));
        pane.addTab("Memory", memoryComponent = new MemoryComponent(this));
        pane.addTab("Threads", new Label("Threads"));
        pane.addTab("Classes", new Label("Classes"));
        pane.addTab("VM Summary", new Label("MBeans"));
        pane.addTab("JMX Tree", jmxTreeComponent = new JmxTreeComponent(this));
        pane.setSelected(0);
        updatablePanels = new UpdatablePanel[]{
            overviewComponent, memoryComponent, jmxTreeComponent
        };
        return pane;
    }

    @Override
    public void onClose() {
        parent.onGotoLogin();
    }

    public JvmOnMonitoredVm getCurrentVM() {
        return currentVM;
    }

    public void setCurrentVM(JvmOnMonitoredVm currentVM) {
        // Compared by reference, so passing the same instance again keeps the panels' state.
        if (this.currentVM != currentVM) {
            needReset = true;
        }
        this.currentVM = currentVM;
    }

    @Override
    public void onHide() {
        timer.cancel();
    }

    public void setTitle(String text) {
        ((BasicWindow) window).setTitle(text);
    }

    @Override
    public void onShow() {
        // Cancels the task from an earlier show so two refresh tasks never run at once; a
        // cancelled Timer accepts no new tasks, hence the new one below.
        if (timer != null) {
            timer.cancel();
        }
        setTitle(currentVM.getShortName() + ":" + currentVM.getVmid());
        if (needReset) {
            needReset = false;
            for (UpdatablePanel updatablePanel : updatablePanels) {
                updatablePanel.reset();
            }
        }
        // Daemon thread, so the timer does not keep the JVM alive; delay 0 makes the first refresh
        // immediate.
        timer = new Timer(true);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                ExtendedMap<NamePath, Object> vmProps = null;
                try {
                    JvmOnJvmOnServiceImpl service = parent.getService();
                    vmProps = service.findMap(null, currentVM.getVmid(), null, new GlobalConfig());
                } catch (Exception ex) {
                    ex.printStackTrace(System.out);
                }
                // After a failed fetch the panels still get an update, with an empty map.
                if (vmProps == null) {
                    vmProps = new ExtendedMap<>();
                }
                for (UpdatablePanel updatablePanel : updatablePanels) {
                    // Caught per panel so one failing panel neither skips the rest nor escapes
                    // run, which would cancel the Timer.
                    try {
                        updatablePanel.update(vmProps);
                    } catch (Exception ex) {
                        ex.printStackTrace(System.out);
                    }
                }
            }
        }, 0, (1000 * period));

    }

}
