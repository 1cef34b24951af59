/*
 * Shows one level of a tree of VM properties in a list, with a search box and a Refresh button
 * above it. Refresh calls update0 with null, which asks the service for a new tree matching the
 * search text for the current VM. Selecting a branch row calls update0 on that node to go down one
 * level, and the "..." row calls it on the parent to go back up. The list is the only state: each
 * update0 call clears it and rebuilds it from the given node.
 */
package net.obnevex.jvmon.cui.components;

import com.googlecode.lanterna.TerminalSize;
import com.googlecode.lanterna.gui2.ActionListBox;
import com.googlecode.lanterna.gui2.Button;
import com.googlecode.lanterna.gui2.Label;
import com.googlecode.lanterna.gui2.TextBox;

import net.obnevex.common.lanterna.GridCell;
import net.obnevex.jvmon.api.commands.GlobalConfig;
import net.obnevex.jvmon.commands.dump.connectors.formatters.DefaultJvmOnConvertManager;
import net.obnevex.jvmon.cui.windows.OverviewWindow;
import net.obnevex.jvmon.util.JvmOnStringUtils;
import net.obnevex.jvmon.util.Node;

public class JmxTreeComponent extends UpdatablePanel {

    /**
     * Converter passed to the service with every tree request; one instance is kept for the life
     * of the panel.
     */
    DefaultJvmOnConvertManager convertManager=new DefaultJvmOnConvertManager();

    private ActionListBox actionListBox;
    private TextBox textBox;
    private OverviewWindow parent;

    public JmxTreeComponent(OverviewWindow parent) {
        this.parent = parent;
        TerminalSize screenSize = parent.getParent().getScreen().getTerminalSize();
        int rows1 = screenSize.getRows() - 7 - 2;
        int h = rows1;
        int w = screenSize.getColumns() - 10 - 4;
        TerminalSize size = new TerminalSize(w, h);
        actionListBox = new ActionListBox(null);
        actionListBox.addItem("Hi 1", new Runnable() {
            @Override
            public void run() {

            }
        });
        actionListBox.addItem("Hi 2", new Runnable() {
            @Override
            public void run() {

            }
        });
        textBox=new TextBox();

        addComponent(new Label("search:").setLayoutData(new GridCell("<")));
        addComponent(textBox.setLayoutData(new GridCell("<-=")));
        // A null node makes update0 fetch a new tree rather than redraw a cached one.
        addComponent(new Button("Refresh", new Runnable() {
            @Override
            public void run() {
                update0(null);
            }
        }).setLayoutData(new GridCell(">.")));
        addComponent(actionListBox.setLayoutData(new GridCell("<+*!!  >")));
    }

    /**
     * Rebuilds the list for node n. Null means fetch a new tree from the service for the current
     * VM, filtered by the search text. The list is cleared first, so an exception leaves it empty
     * or partly filled, and the exception is shown as a row at the end of the list.
     */
    public void update0(Node n){
        actionListBox.clearItems();
        try {
            if(n==null){
                n=parent.getParent().getService().findTree(textBox.getText(),parent.getCurrentVM().getVmid(),convertManager,new GlobalConfig());
            }

            // The "..." row is added only for a node that has a parent and a non-empty path.
            // Selecting it rebuilds the list from the parent node.
            if(n.getParent()!=null && n.getPath().length()>0) {
                // n is reassigned above, so it cannot be captured by the anonymous Runnable
                // directly; this final copy can.
                final Node finalN = n;
                actionListBox.addItem("... ("+n.getPath().toString()+")", new Runnable() {
                    @Override
                    public void run() {
                        update0(finalN.getParent());
                    }
                });
            }
            for (final Node node : n.getChildren()) {
                String label=null;
                // A leaf is shown as "name=value" and a branch as "[name]". For example, a
                // primitive leaf named Uptime with value 1234 gives "Uptime=1234", and a leaf of
                // type NULL gives "Uptime=null".
                if(node.isLeaf()){
                    Object value = node.getValue();
                    String svalue="";
                    // Arrays and objects are shown only as "[]" or "{}". String and OTHER values
                    // are escaped so they fit on one row.
                    switch (node.getValueType()){
                        case NULL:{svalue="null";break;}
                        case ARRAY:{svalue="[]";break;}
                        case OBJECT:{svalue="{}";break;}
                        case STRING:{svalue=JvmOnStringUtils.escapeString(String.valueOf(value));break;}
                        case PRIMITIVE:{svalue=String.valueOf(value);break;}
                        case OTHER:{svalue=JvmOnStringUtils.escapeString(String.valueOf(value));break;}
                    }
                    label=node.getPath().getLastString().toString()+"="+svalue;
                }else{
                    label="["+node.getPath().getLastString().toString()+"]";
                }

                actionListBox.addItem(label, new Runnable() {
                    @Override
                    public void run() {
                        // Selecting a leaf or a branch with no children does nothing, so the list
                        // only ever moves to nodes that have rows to show.
                        if(!node.getChildren().isEmpty()) {
                            update0(node);
                        }
                    }
                });
            }

        }catch (Exception e){
            // The error row has a no-op action, so selecting it leaves the list as it is.
            actionListBox.addItem("Error: "+e, new Runnable() {
                @Override
                public void run() {

                }
            });
        }
    }

    @Override
    public void reset() {
        // Clears only the list; the search text stays for the next Refresh.
        actionListBox.clearItems();
    }
}
