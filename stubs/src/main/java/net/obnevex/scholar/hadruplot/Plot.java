// Stand-in for the outside hadruplot plotting library (not the real library): entry point; plots are shown in one Swing window, one tab per folder.
package net.obnevex.scholar.hadruplot;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

public class Plot {

    private static JFrame frame;
    private static JTabbedPane folders;
    private static final Map<String, JPanel> folderPanels = new HashMap<>();
    private static final Map<String, PlotPanel> plots = new HashMap<>();

    /**
     * Builder of the plot with this id: plotting it again later replaces its content.
     */
    public static PlotBuilder update(String windowId) {
        return new PlotBuilder().update(windowId);
    }

    static PlotPanel show(PlotBuilder b) {
        PlotPanel.Model model = new PlotPanel.Model(b);
        String id = b.id == null ? (b.title == null ? "plot" : b.title) : b.id;
        String folder = b.folder == null ? "/" : b.folder;
        PlotPanel[] result = new PlotPanel[1];
        Runnable r = () -> {
            if (frame == null) {
                frame = new JFrame("Plots");
                frame.setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
                folders = new JTabbedPane();
                frame.getContentPane().add(folders, BorderLayout.CENTER);
                frame.setSize(1000, 700);
            }
            PlotPanel p = plots.get(id);
            if (p == null) {
                JPanel fp = folderPanels.get(folder);
                if (fp == null) {
                    fp = new JPanel(new GridLayout(0, 2, 4, 4));
                    folderPanels.put(folder, fp);
                    JPanel north = new JPanel(new BorderLayout());
                    north.add(fp, BorderLayout.NORTH);
                    folders.addTab(folder, new JScrollPane(north));
                }
                p = new PlotPanel();
                plots.put(id, p);
                fp.add(p);
                fp.revalidate();
            }
            p.setModel(model);
            if (!frame.isVisible()) {
                frame.setVisible(true);
            }
            result[0] = p;
        };
        if (SwingUtilities.isEventDispatchThread()) {
            r.run();
        } else {
            try {
                SwingUtilities.invokeAndWait(r);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return result[0];
    }
}
