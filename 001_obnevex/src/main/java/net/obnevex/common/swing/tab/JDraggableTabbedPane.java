package net.obnevex.common.swing.tab;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Icon;
import javax.swing.JTabbedPane;

/**
 * JTabbedPane whose tabs can be reordered by dragging a tab header to another position.
 */
public class JDraggableTabbedPane extends JTabbedPane {

    private int dragIndex = -1;

    public JDraggableTabbedPane() {
        MouseAdapter a = new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                dragIndex = indexAtLocation(e.getX(), e.getY());
            }

            @Override
            public void mouseDragged(MouseEvent e) {
                int to = indexAtLocation(e.getX(), e.getY());
                if (dragIndex >= 0 && to >= 0 && to != dragIndex) {
                    moveTab(dragIndex, to);
                    dragIndex = to;
                }
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                dragIndex = -1;
            }
        };
        addMouseListener(a);
        addMouseMotionListener(a);
    }

    private void moveTab(int from, int to) {
        String title = getTitleAt(from);
        Icon icon = getIconAt(from);
        String tip = getToolTipTextAt(from);
        boolean enabled = isEnabledAt(from);
        Component c = getComponentAt(from);
        Component header = getTabComponentAt(from);
        removeTabAt(from);
        insertTab(title, icon, c, tip, to);
        setEnabledAt(to, enabled);
        setTabComponentAt(to, header);
        setSelectedIndex(to);
    }
}
