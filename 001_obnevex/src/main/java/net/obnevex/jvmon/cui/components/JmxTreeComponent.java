/*
 * Browses a tree of JMX values for the VM selected in the overview window, one level at a time in
 * a list box. Refresh asks the service for a tree matching the search text and lists the root's
 * children. Choosing a branch lists its children, and a leading "..." entry climbs back to the
 * parent. Each call to update0 rebuilds the whole list from the node it is given.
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
import net.obnevex.jvmon.util.JvmOnLog;
import net.obnevex.jvmon.util.Node;
import net.obnevex.nuts.text.NMsg;
import net.obnevex.nuts.util.NStringLiteralFormat;

public class JmxTreeComponent extends UpdatablePanel{
    private ActionListBox actionListBox;
    private TextBox textBox;
    private OverviewWindow parent;
    DefaultJvmOnConvertManager convertManager = new DefaultJvmOnConvertManager();

    public JmxTreeComponent(OverviewWindow parent) {
        this.parent = parent;
        TerminalSize screenSize = parent.getParent().getScreen().getTerminalSize();
        int rows = (screenSize.getRows() - 7 - 2);
        int columns = (screenSize.getColumns() - 10 - 4);
        TerminalSize terminalSize = new TerminalSize(columns, rows);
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
        textBox = new TextBox();

        addComponent(new Label("search:").setLayoutData(new GridCell("<")));
        addComponent(textBox.setLayoutData(new GridCell("<-=")));
        addComponent(new Button("Refresh", new Runnable() {
                    @Override
                    public void run() {
                        // Passing null makes update0 fetch a fresh tree instead of reusing a node.
                        update0(null);
                    }
                }).setLayoutData(new GridCell(">.")));
        addComponent(actionListBox.setLayoutData(new GridCell("<+*!!  >")));

    }

    /**
     * Clears the list first, so if the lookup or a child throws, the error is logged and the list
     * keeps only the entries added before the failure. A null node means fetching a new tree from
     * the service with the search box text and the current VM's id.
     */
    public void update0(Node n) {
        actionListBox.clearItems();
        try {
            if (n == null) {
                n = parent.getParent().getService().findTree(textBox.getText(),
                        parent.getCurrentVM().getVmid(),
                        convertManager, new GlobalConfig());
            }
            // The up entry appears only for a node below the root with a non-empty path; a node
            // without a parent gets none.
            if (n.getParent() != null && n.getPath().length() > 0) {
                // This copy is needed because n is reassigned above, so the anonymous Runnable
                // can't capture n itself.
                final Node finalN = n;
                actionListBox.addItem("... (" + n.getPath().toString() + ")", new Runnable() {
                    @Override
                    public void run() {
                        update0(finalN.getParent());
                    }
                });
            }
            for (Node node : n.getChildren()) {
                String label = null;
                if (node.isLeaf()) {
                    Object value = node.getValue();
                    String svalue = "";
                    // Containers show only "[]" or "{}", strings and other values go through the
                    // Java string literal format, and primitives print as they are. For example, a
                    // primitive leaf named Count holding 42 gives "Count=42".
                    switch (node.getValueType()) {
                        case NULL: {
                            svalue = "null";
                            break;
                        }
                        case ARRAY: {
                            svalue = "[]";
                            break;
                        }
                        case OBJECT: {
                            svalue = "{}";
                            break;
                        }
                        case STRING: {
                            svalue = NStringLiteralFormat.JAVA_STRING.format(String.valueOf(value));
                            break;
                        }
                        case PRIMITIVE: {
                            svalue = String.valueOf(value);
                            break;
                        }
                        case OTHER: {
                            svalue = NStringLiteralFormat.JAVA_STRING.format(String.valueOf(value));
                            break;
                        }
                    }
                    label = node.getPath().getLastString().toString() + "=" + svalue;
                } else {
                    // Branches show their last path segment in brackets, such as "[Memory]".
                    label = "[" + node.getPath().getLastString().toString() + "]";
                }
                actionListBox.addItem(label, new Runnable() {
                    @Override
                    public void run() {
                        // Selecting a leaf, or a branch with no children, leaves the list
                        // unchanged.
                        if (!node.getChildren().isEmpty()) {
                            update0(node);
                        }
                    }
                });
            }
        } catch (Exception e) {
            JvmOnLog.log(NMsg.ofC("error : %s", e).asError(e));
        }
    }

    @Override
    public void reset() {
        // Drops the list without fetching; the next Refresh fills it again.
        actionListBox.clearItems();
    }
}
