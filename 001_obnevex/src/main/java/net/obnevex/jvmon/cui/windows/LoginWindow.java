/*
 * Lists the JVMs the service reports and hands the one the user picks to the GUI. Each entry shows
 * the vmid and long name, and its action stores the VM in selected before calling
 * onSelectVirtualMachine. The list is filled when the component is created and rebuilt on every
 * show, so VMs that started or stopped in between appear or vanish. Closing the window asks the
 * GUI to exit.
 */
package net.obnevex.jvmon.cui.windows;

import com.googlecode.lanterna.TerminalSize;
import com.googlecode.lanterna.gui2.ActionListBox;
import com.googlecode.lanterna.gui2.Component;

import net.obnevex.jvmon.api.extension.source.jvm.JvmOnMonitoredVm;
import net.obnevex.jvmon.cui.AbstractJvmWindow;
import net.obnevex.jvmon.cui.JvmGui;

public class LoginWindow extends AbstractJvmWindow{
    private JvmOnMonitoredVm selected = null;
    private JvmOnMonitoredVm[] vms;
    ActionListBox actionListBox;

    public LoginWindow(JvmGui parent) {
        super(parent,"Login");
    }

    @Override
    public Component createMainComponent() {
        TerminalSize size = new TerminalSize(200, 10);
        actionListBox = new ActionListBox(size);
        vms = parent.getService().findVms();
        for (final JvmOnMonitoredVm vm : vms) {
            actionListBox.addItem(vm.getVmid()+" : "+vm.getLongName(), new Runnable() {
                @Override
                public void run() {
                    selected = vm;
                    parent.onSelectVirtualMachine(selected);
                }
            });
        }
        return actionListBox;
    }

    @Override
    public void onResizeScreen() {
        // If the screen or the list does not exist yet, there is nothing to size.
        if(parent.getScreen()==null){
            return;
        }
        if(actionListBox==null){
            return;
        }
        TerminalSize terminalSize = parent.getScreen().getTerminalSize();
        // The list fills the terminal minus a margin: a 120x40 terminal gives a 114x32 list.
        actionListBox.setPreferredSize(new TerminalSize(terminalSize.getColumns()-6, terminalSize.getRows()-8));
    }

    @Override
    public void onShow() {
        super.onShow();
        vms = parent.getService().findVms();
        // Old items are cleared first so the rebuilt list holds no duplicates of earlier entries.
        actionListBox.clearItems();
        for (final JvmOnMonitoredVm vm : vms) {
            actionListBox.addItem(vm.getVmid()+" : "+vm.getLongName(), new Runnable() {
                @Override
                public void run() {
                    selected = vm;
                    parent.onSelectVirtualMachine(selected);
                }
            });
        }
        onResizeScreen();
    }

    public JvmOnMonitoredVm getSelected() {
        return selected;
    }

    @Override
    public void onClose() {
        parent.onExit();
    }
}
