package net.obnevex.common.lanterna;

import com.googlecode.lanterna.TerminalPosition;
import com.googlecode.lanterna.TerminalSize;
import com.googlecode.lanterna.gui2.AbstractInteractableComponent;
import com.googlecode.lanterna.gui2.Component;
import com.googlecode.lanterna.gui2.InteractableRenderer;
import com.googlecode.lanterna.gui2.LayoutManager;
import com.googlecode.lanterna.gui2.TextGUIGraphics;
import com.googlecode.lanterna.input.KeyStroke;
import com.googlecode.lanterna.input.KeyType;

import java.util.ArrayList;
import java.util.List;

/**
 * Tabbed container: a focusable tab bar and, beside it, the component of the selected tab. The
 * tab bar is a row of titles above the content, or a column of titles on its left when vertical.
 * With the tab bar focused, the arrow keys along the bar (Home and End too) change the selected
 * tab; the other keys move the focus as usual.
 */
public class TabbedPane extends PanelExt {

    private final boolean vertical;
    private final List<String> titles = new ArrayList<>();
    private final List<Component> tabs = new ArrayList<>();
    private final TabBar tabBar = new TabBar();
    private int selected = -1;

    /**
     * @param vertical true for the titles in a column on the left, false for a row on top
     */
    public TabbedPane(boolean vertical) {
        super();
        this.vertical = vertical;
        setLayoutManager(new TabLayout());
        addComponent(tabBar);
    }

    public void addTab(String title, Component content) {
        titles.add(title);
        tabs.add(content);
        if (selected < 0) {
            setSelected(0);
        }
        tabBar.invalidate();
    }

    public Component getTabComponent(int index) {
        return tabs.get(index);
    }

    public int size() {
        return tabs.size();
    }

    public void setSelected(int index) {
        if (index < 0 || index >= tabs.size() || index == selected) {
            return;
        }
        if (selected >= 0) {
            removeComponent(tabs.get(selected));
        }
        selected = index;
        addComponent(tabs.get(index));
        tabBar.invalidate();
        invalidate();
    }

    @Override
    public TerminalSize getMinimumSize() {
        TerminalSize bar = tabBar.getPreferredSize();
        TerminalSize content = TerminalSize.ONE;
        if (selected >= 0 && tabs.get(selected) instanceof ComponentExt) {
            content = ((ComponentExt<?>) tabs.get(selected)).getMinimumSize();
        }
        return vertical
                ? new TerminalSize(Math.min(bar.getColumns(), 8) + content.getColumns(), content.getRows())
                : new TerminalSize(content.getColumns(), bar.getRows() + content.getRows());
    }

    private String label(int i) {
        return " " + titles.get(i) + " ";
    }

    /**
     * Places the tab bar and gives the rest to the selected component. A vertical bar takes at
     * most a third of the width (8 columns at least).
     */
    private class TabLayout implements LayoutManager {

        @Override
        public TerminalSize getPreferredSize(List<Component> components) {
            TerminalSize bar = tabBar.getPreferredSize();
            int cols = 0;
            int rows = 0;
            for (Component tab : tabs) {
                TerminalSize p = tab.getPreferredSize();
                cols = Math.max(cols, p.getColumns());
                rows = Math.max(rows, p.getRows());
            }
            return vertical
                    ? new TerminalSize(bar.getColumns() + cols, Math.max(bar.getRows(), rows))
                    : new TerminalSize(Math.max(bar.getColumns(), cols), bar.getRows() + rows);
        }

        @Override
        public void doLayout(TerminalSize area, List<Component> components) {
            TerminalSize bar = tabBar.getPreferredSize();
            TerminalPosition contentPosition;
            TerminalSize contentSize;
            if (vertical) {
                int w = Math.min(bar.getColumns(), Math.max(8, area.getColumns() / 3));
                tabBar.setPosition(TerminalPosition.TOP_LEFT_CORNER);
                tabBar.setSize(new TerminalSize(w, area.getRows()));
                contentPosition = new TerminalPosition(w, 0);
                contentSize = new TerminalSize(Math.max(0, area.getColumns() - w), area.getRows());
            } else {
                int h = Math.min(bar.getRows(), area.getRows());
                tabBar.setPosition(TerminalPosition.TOP_LEFT_CORNER);
                tabBar.setSize(new TerminalSize(area.getColumns(), h));
                contentPosition = new TerminalPosition(0, h);
                contentSize = new TerminalSize(area.getColumns(), Math.max(0, area.getRows() - h));
            }
            for (Component c : components) {
                if (c != tabBar) {
                    c.setPosition(contentPosition);
                    c.setSize(contentSize);
                }
            }
        }

        @Override
        public boolean hasChanged() {
            return false;
        }
    }

    private class TabBar extends AbstractInteractableComponent<TabBar> {

        @Override
        protected Result handleKeyStroke(KeyStroke keyStroke) {
            KeyType k = keyStroke.getKeyType();
            int s = selected;
            if (k == (vertical ? KeyType.ArrowUp : KeyType.ArrowLeft) && s > 0) {
                setSelected(s - 1);
                return Result.HANDLED;
            }
            if (k == (vertical ? KeyType.ArrowDown : KeyType.ArrowRight) && s < tabs.size() - 1) {
                setSelected(s + 1);
                return Result.HANDLED;
            }
            if (k == KeyType.Home && !tabs.isEmpty()) {
                setSelected(0);
                return Result.HANDLED;
            }
            if (k == KeyType.End && !tabs.isEmpty()) {
                setSelected(tabs.size() - 1);
                return Result.HANDLED;
            }
            return super.handleKeyStroke(keyStroke);
        }

        @Override
        protected InteractableRenderer<TabBar> createDefaultRenderer() {
            return new InteractableRenderer<TabBar>() {
                @Override
                public TerminalPosition getCursorLocation(TabBar component) {
                    return null;
                }

                @Override
                public TerminalSize getPreferredSize(TabBar component) {
                    int w = 0;
                    for (int i = 0; i < titles.size(); i++) {
                        w = vertical ? Math.max(w, label(i).length()) : w + label(i).length() + 1;
                    }
                    return vertical ? new TerminalSize(w + 1, titles.size()) : new TerminalSize(w, 2);
                }

                @Override
                public void drawComponent(TextGUIGraphics g, TabBar component) {
                    TerminalSize size = g.getSize();
                    g.applyThemeStyle(getThemeDefinition().getNormal());
                    g.fill(' ');
                    if (vertical) {
                        int w = size.getColumns() - 1;
                        for (int i = 0; i < titles.size() && i < size.getRows(); i++) {
                            style(g, i);
                            String s = label(i);
                            g.putString(0, i, s.length() > w ? s.substring(0, Math.max(0, w)) : String.format("%-" + Math.max(1, w) + "s", s));
                        }
                        g.applyThemeStyle(getThemeDefinition().getNormal());
                        g.drawLine(w, 0, w, size.getRows() - 1, '\u2502');
                        return;
                    }
                    // scroll so that the selected title is fully visible
                    int end = 0;
                    for (int i = 0; i <= selected && i < titles.size(); i++) {
                        end += label(i).length() + 1;
                    }
                    int x = -Math.max(0, end - size.getColumns());
                    for (int i = 0; i < titles.size(); i++) {
                        String s = label(i);
                        if (x + s.length() > 0 && x < size.getColumns()) {
                            style(g, i);
                            g.putString(x, 0, s);
                            g.applyThemeStyle(getThemeDefinition().getNormal());
                            g.putString(x + s.length(), 0, "\u2502");
                        }
                        x += s.length() + 1;
                    }
                    if (size.getRows() > 1) {
                        g.drawLine(0, 1, size.getColumns() - 1, 1, '\u2500');
                    }
                }

                private void style(TextGUIGraphics g, int i) {
                    if (i != selected) {
                        g.applyThemeStyle(getThemeDefinition().getNormal());
                    } else if (isFocused()) {
                        g.applyThemeStyle(getThemeDefinition().getActive());
                    } else {
                        g.applyThemeStyle(getThemeDefinition().getSelected());
                    }
                }
            };
        }
    }
}
