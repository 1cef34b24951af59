/*
 * Shows one monitored VM in tabs and refreshes three of them from a background timer. setCurrentVM
 * marks the panels for reset when the VM changes. onShow then titles the window, resets the panels
 * if they are marked, and starts a daemon Timer. The timer fetches the VM's property map every
 * period seconds and passes it to each updatable panel. onHide cancels the timer, so no fetches
 * run while the window is hidden. createMainComponent must run and a VM must be set before onShow,
 * which walks the panel array and dereferences currentVM.
 */
package net.obnevex.jvmon.cui.windows;

import com.googlecode.lanterna.gui2.BasicWindow;
import com.googlecode.lanterna.gui2.Component;
import com.googlecode.lanterna.gui2.Label;

import java.util.Timer;
import java.util.TimerTask;

import net.obnevex.common.lanterna.TabbedPane;
import net.obnevex.jvmon.api.commands.GlobalConfig;
import net.obnevex.jvmon.api.event.JvmOnParam;
import net.obnevex.jvmon.api.extension.source.jvm.JvmOnMonitoredVm;
import net.obnevex.jvmon.api.util.ExtendedMap;
import net.obnevex.jvmon.cui.AbstractJvmWindow;
import net.obnevex.jvmon.cui.JvmGui;
import net.obnevex.jvmon.cui.components.JmxTreeComponent;
import net.obnevex.jvmon.cui.components.MemoryComponent;
import net.obnevex.jvmon.cui.components.OverviewComponent;
import net.obnevex.jvmon.cui.components.UpdatablePanel;
import net.obnevex.jvmon.service.JvmOnServiceImpl;
import net.obnevex.jvmon.util.JvmOnLog;
import net.obnevex.nuts.text.NMsg;

public class OverviewWindow extends AbstractJvmWindow{
    private JvmOnMonitoredVm currentVM;
    private Timer timer;
    /**
     * Refresh interval in seconds. The timer multiplies it by 1000, so 2 means a fetch every 2000
     * ms.
     */
    private int period = 2;
    private OverviewComponent overviewComponent;
    private MemoryComponent memoryComponent;
    private JmxTreeComponent jmxTreeComponent;
    private boolean needReset = false;
    private UpdatablePanel[] updatablePanels;

    public OverviewWindow(JvmGui parent) {
        super(parent,"Overview...");
    }

    @Override
    public Component createMainComponent() {
        TabbedPane pane=new TabbedPane(false);
        pane.addTab("Overview", overviewComponent=new OverviewComponent(this));
        pane.addTab("Memory", memoryComponent=new MemoryComponent(this));
        pane.addTab("Threads", new Label("Threads"));
        pane.addTab("Classes", new Label("Classes"));
        pane.addTab("VM Summary", new Label("MBeans"));
        pane.addTab("JMX Tree", jmxTreeComponent=new JmxTreeComponent(this));
        pane.setSelected(0);

        // Only these three tabs receive map updates and resets; the Label tabs never change.
        updatablePanels = new UpdatablePanel[]{
                overviewComponent,
                memoryComponent,
                jmxTreeComponent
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
        // Compares references, so passing the same VM object keeps the charts' history, while any
        // other object causes a reset on the next show.
        if(this.currentVM!=currentVM){
            needReset=true;
        }
        this.currentVM = currentVM;
    }


    @Override
    public void onHide() {
        timer.cancel();
    }

    public void setTitle(String text){
        ((BasicWindow)window).setTitle(text);
    }

    @Override
    public void onShow() {
        // A cancelled java.util.Timer cannot be scheduled again, so any earlier timer is stopped
        // here and a new one is created below.
        if(timer!=null){
            timer.cancel();
        }
        setTitle(currentVM.getShortName()+":"+currentVM.getVmid());
        if(needReset) {
            needReset=false;
            for (UpdatablePanel updatablePanel : updatablePanels) {
                updatablePanel.reset();
            }
        }
        // true makes the timer thread a daemon, so it does not keep the JVM alive. The zero delay
        // makes the first fetch run at once.
        timer=new Timer(true);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {

                ExtendedMap<JvmOnParam, Object> vmProps = null;
                try {
                    final JvmOnServiceImpl service = parent.getService();
                    vmProps = service.findMap(null, currentVM.getVmid(), null, new GlobalConfig());
                } catch (Exception ex) {
                    JvmOnLog.log(NMsg.ofC("error : %s",ex).asError(ex));
                }
                // A failed or null fetch becomes an empty map, so every panel is still called on
                // each tick.
                if (vmProps == null) {
                    vmProps = new ExtendedMap<>();
                }
                for (UpdatablePanel updatablePanel : updatablePanels) {
                    // Each panel has its own try, so a failing panel is logged and the rest still
                    // update.
                    try {
                        updatablePanel.update(vmProps);
                    } catch (Exception ex) {
                        JvmOnLog.log(NMsg.ofC("error : %s",ex).asError(ex));
                    }
                }
            }
        }, 0, 1000 * period);
    }

}
