package net.obnevex.jvmon.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import net.obnevex.common.swing.tab.JDraggableTabbedPane;
import net.obnevex.common.swing.tree.JTreeUtil;
import net.obnevex.common.swing.tree.TreeCellTextRenderer;
import net.obnevex.common.swing.tree.TreeFilterDecorator;
import net.obnevex.jvmon.api.event.JvmOnParam;
import net.obnevex.jvmon.api.extension.source.jvm.MThread;
import net.obnevex.jvmon.api.io.RandomAccessJmxMonitoredDataReader;
import net.obnevex.jvmon.api.util.JmxMonitoredData;
import net.obnevex.jvmon.api.util.JmxMonitoredEntry;
import net.obnevex.jvmon.io.RandomAccessJmxMonitoredDataReaderImpl;

/**
 * Steps through monitored samples from a file. It shows each one as a parameter tree, raw text,
 * header and parsed thread stacks.
 */
public class JmxMonDetailsPanel extends JPanel {
    final JButton previousButton = new JButton("<");
    final JButton currentButton = new JButton("000");
    final JButton nextButton = new JButton(">");
    final JLabel dateLabel = new JLabel("");
    final JTree tree = new JTree();
    JTextArea rawText=new JTextArea();
    JTextArea headerText=new JTextArea();
    JTextArea stacktraceText=new JTextArea();
    JTextArea valueText=new JTextArea("");
    
    private File file;
    private JmxMonitoredData data;
    private RandomAccessJmxMonitoredDataReader reader;

    public JmxMonDetailsPanel(File file) throws FileNotFoundException {
        super(new BorderLayout());
        setPreferredSize(new Dimension(800,600));
        this.file = file;
        reader = new RandomAccessJmxMonitoredDataReaderImpl(file);
        rawText.setEditable(false);
        stacktraceText.setEditable(false);
        JTabbedPane p=new JDraggableTabbedPane();
        p.addTab("Header",new JScrollPane(headerText));
        p.addTab("Tree",prepareTree());
        p.addTab("StackTrace",new JScrollPane(stacktraceText));
        p.addTab("Raw Text",new JScrollPane(rawText));
        add(p,BorderLayout.CENTER);
        JToolBar toolbar = new JToolBar();
        nextButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                try {
                    // Orientation picks the direction of the next read: true moves forward, false
                    // moves backward.
                    reader.setOrientation(true);
                    next();
                } catch (IOException ex) {
                    Logger.getLogger(JmxMonDetailsPanel.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        });
        previousButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                try {
                    reader.setOrientation(false);
                    next();
                } catch (IOException ex) {
                    Logger.getLogger(JmxMonDetailsPanel.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        });
        toolbar.add(previousButton);
        toolbar.add(currentButton);
        toolbar.add(nextButton);
        toolbar.add(dateLabel);
        add(toolbar,BorderLayout.NORTH);
        // Starts with an empty tree and cleared text, with both navigation buttons enabled.
        setData(null);
    }

    private Component prepareTree() {
        TreeFilterDecorator filterDecorator = TreeFilterDecorator.decorator(tree)
                .setTextRenderer(new TreeCellTextRenderer() {
                    @Override
                    public String renderText(Object value) {
                        // Shows only the last element of each parameter, so each tree level
                        // displays its own segment instead of the full path.
                        if (value instanceof DefaultMutableTreeNode) {
                            value = ((DefaultMutableTreeNode) value).getUserObject();
                        }
                        if (value instanceof JvmOnParam) {
                            value = ((JvmOnParam) value).getLastElement();
                        }
                        return value == null ? "" : String.valueOf(value);
                    }
                }).decorate();
        // Lets the tree avoid caching every row height, since a sample can contain many
        // parameters.
        tree.setLargeModel(true);
        tree.addTreeSelectionListener(new TreeSelectionListener() {
            @Override
            public void valueChanged(TreeSelectionEvent e) {
                TreePath p = e.getNewLeadSelectionPath();
                if (p != null) {
                    Object tn = p.getLastPathComponent();
                    if (tn != null && (tn instanceof DefaultMutableTreeNode)) {
                        tn = ((DefaultMutableTreeNode) tn).getUserObject();
                    }
                    // Intermediate nodes that have no value of their own in the sample show an
                    // empty value pane.
                    if (tn instanceof JvmOnParam && data!=null) {
                        Object o = data.getData().get(tn);
                        valueText.setText((o==null?"":String.valueOf(o)));
                        return;
                    }
                }
                valueText.setText("");
            }
        });
        valueText.setEditable(false);
        JTreeUtil.setTreeExpandedState(tree, true);
        JPanel pp = new JPanel(new BorderLayout());
        pp.add(filterDecorator.getFilterField(), BorderLayout.NORTH);
        pp.add(new JScrollPane(tree), BorderLayout.CENTER);
        JSplitPane pp2=new JSplitPane(JSplitPane.VERTICAL_SPLIT,pp,new JScrollPane(valueText));
        return pp2;
    }

    /**
     * Disables both buttons before reading, so a second click cannot start another read on the
     * same reader while this one runs.
     */
    private void next() {
        previousButton.setEnabled(false);
        nextButton.setEnabled(false);
        new Thread() {

            @Override
            public void run() {
                try {
                    // The reader is read off the event thread. All Swing updates are posted back
                    // with invokeLater.
                    if (reader.hasNext()) {
                        data = reader.next();
                        String text = String.valueOf(reader.getIndex());
                        SwingUtilities.invokeLater(() -> {
                            try {
                                currentButton.setText(text);
                                // setData keeps the buttons disabled until its own worker finishes
                                // formatting the text.
                                setData(data);
                            } catch (Exception ex) {
                                Logger.getLogger(JmxMonDetailsPanel.class.getName()).log(Level.SEVERE, null, ex);
                            }
                        });
                    } else {
                        // nothing more in this direction: let the user navigate again
                        SwingUtilities.invokeLater(() -> {
                            previousButton.setEnabled(true);
                            nextButton.setEnabled(true);
                        });
                    }
                } catch (IOException | UncheckedIOException ex) {
                    Logger.getLogger(JmxMonDetailsPanel.class.getName()).log(Level.SEVERE, null, ex);
                    // a failed read must not leave the panel without navigation
                    SwingUtilities.invokeLater(() -> {
                        previousButton.setEnabled(true);
                        nextButton.setEnabled(true);
                    });
                }
            }
        }.start();
    }

    /**
     * Builds a node for a parameter and, recursively, for each ancestor. Nodes are cached by
     * parameter, so shared prefixes become a single node.
     */
    private DefaultMutableTreeNode toTreeNode(JvmOnParam path, Map<JvmOnParam, DefaultMutableTreeNode> nodes) {
        DefaultMutableTreeNode node = nodes.get(path);
        if (node == null) {
            node = new DefaultMutableTreeNode((path), true);
            nodes.put(path, node);
        }
        JvmOnParam parent = path.getParent();
        if (parent != null) {
            DefaultMutableTreeNode p = toTreeNode(parent, nodes);
            // DefaultMutableTreeNode.add first detaches the node from its current parent.
            // Re-adding under the same parent moves it to the end and never creates a duplicate.
            p.add(node);
        }
        return node;
    }

    private TreeNode toRootTreeNode(JmxMonitoredData data) {
        JvmOnParam rootPath = new JvmOnParam();
        DefaultMutableTreeNode n = new DefaultMutableTreeNode((rootPath), true);
        Map<JvmOnParam, DefaultMutableTreeNode> nodes = new HashMap<>();
        // Parameters attach under this root only when their parent chain reaches a key equal to
        // rootPath.
        nodes.put(rootPath, n);
        if (data != null) {
            for (JmxMonitoredEntry entry : data.getDataList()) {
                JvmOnParam i = entry.getKey();
                toTreeNode(i, nodes);
            }
        }
        return n;
    }

    private void setData(JmxMonitoredData data) {
        // The tree is rebuilt on every call, so the filter and expansion state come from the new
        // model.
        tree.setModel(new DefaultTreeModel(toRootTreeNode(data)));
        if (data == null) {
            rawText.setText("");
            headerText.setText("");
            stacktraceText.setText("");
            dateLabel.setText("");
            previousButton.setEnabled(true);
            nextButton.setEnabled(true);
        } else {
            // The timestamp is shown to the millisecond. A null date leaves the label blank.
            this.dateLabel.setText(data.getDate()==null?"": new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(data.getDate()));
            previousButton.setEnabled(false);
            nextButton.setEnabled(false);
            // The three texts, including thread parsing, are built off the event thread and
            // applied together in one invokeLater.
            new Thread() {
                @Override
                public void run() {
                    try {

                        StringBuilder sb1 = new StringBuilder();
                        for (JmxMonitoredEntry e : data.getDataList()) {
                            sb1.append(e.getKey()).append(" = ").append(e.getValue()).append("\n");
                        }
                        StringBuilder sb3 = new StringBuilder();
                        sb3.append("Date").append(" = ").append(data.getDate()).append("\n");
                        // The header tab starts with the date and the file name and path, followed
                        // by the sample's own header entries.
                        sb3.append("File").append(" = ").append(file.getName()+" ( "+file.getPath()+")").append("\n");
                        for (Map.Entry e : data.getHeader().entrySet()) {
                            sb3.append(e.getKey()).append(" = ").append(e.getValue()).append("\n");
                        }

                        StringBuilder sb2 = new StringBuilder();
                        for (MThread e : data.parseMThreads()) {
                            sb2.append(e).append("\n");
                        }
                        SwingUtilities.invokeLater(new Runnable() {
                            @Override
                            public void run() {
                                rawText.setText(sb1.toString());
                                stacktraceText.setText(sb2.toString());
                                headerText.setText(sb3.toString());
                            }
                        });
                    } finally {
                        // The buttons are enabled again even if formatting throws.
                        previousButton.setEnabled(true);
                        nextButton.setEnabled(true);

                    }
                }
            }.start();
        }
    }

}
