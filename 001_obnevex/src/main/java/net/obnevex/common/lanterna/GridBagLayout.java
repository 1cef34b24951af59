package net.obnevex.common.lanterna;

import com.googlecode.lanterna.TerminalPosition;
import com.googlecode.lanterna.TerminalSize;
import com.googlecode.lanterna.gui2.Component;
import com.googlecode.lanterna.gui2.LayoutManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Grid layout driven by {@link GridCell} layout data: components fill a row left to right until a
 * cell ends the row. Columns and rows take the preferred sizes of their cells; extra space goes to
 * the weighted columns and rows, and missing space is taken from the weighted ones first, down to
 * the minimum sizes ({@link ComponentExt#getMinimumSize()}, one character for other components).
 * With no weight in a direction, the grid is centered in that direction. In a right-to-left
 * {@link ContainerExt} the columns are mirrored. Invisible components take no
 * cell. A component without GridCell data is centered in a single cell.
 */
public class GridBagLayout implements LayoutManager {

    private static final GridCell DEFAULT_CELL = new GridCell("");
    private boolean changed = true;

    private static class Cell {
        Component component;
        GridCell data;
        int row;
        int col;
        int span;
    }

    private static class Grid {
        List<Cell> cells = new ArrayList<>();
        int[] colSizes;
        int[] rowSizes;
        int[] colMins;
        int[] rowMins;
        double[] colWeights;
        double[] rowWeights;
    }

    @Override
    public TerminalSize getPreferredSize(List<Component> components) {
        Grid g = grid(components);
        return new TerminalSize(sum(g.colSizes), sum(g.rowSizes));
    }

    public TerminalSize getMinimumSize(List<Component> components) {
        Grid g = grid(components);
        return new TerminalSize(sum(g.colMins), sum(g.rowMins));
    }

    @Override
    public void doLayout(TerminalSize area, List<Component> components) {
        Grid g = grid(components);
        fit(g.colSizes, g.colMins, g.colWeights, area.getColumns());
        fit(g.rowSizes, g.rowMins, g.rowWeights, area.getRows());
        boolean rightToLeft = false;
        if (!components.isEmpty() && components.get(0).getParent() instanceof ContainerExt) {
            ContainerExt parent = (ContainerExt) components.get(0).getParent();
            rightToLeft = parent.getComponentOrientation() != null && !parent.getComponentOrientation().isLeftToRight();
        }
        int width = sum(g.colSizes);
        int offsetX = Math.max(0, area.getColumns() - width) / 2;
        int offsetY = Math.max(0, area.getRows() - sum(g.rowSizes)) / 2;
        for (Component c : components) {
            if (!c.isVisible()) {
                c.setSize(TerminalSize.ZERO);
            }
        }
        for (Cell cell : g.cells) {
            int x = 0;
            for (int i = 0; i < cell.col; i++) {
                x += g.colSizes[i];
            }
            int y = 0;
            for (int i = 0; i < cell.row; i++) {
                y += g.rowSizes[i];
            }
            int cw = 0;
            for (int i = cell.col; i < cell.col + cell.span; i++) {
                cw += g.colSizes[i];
            }
            int ch = g.rowSizes[cell.row];
            TerminalSize pref = cell.component.getPreferredSize();
            int w = cell.data.isFillHorizontal() ? cw : Math.min(pref.getColumns(), cw);
            int h = cell.data.isFillVertical() ? ch : Math.min(pref.getRows(), ch);
            if (cell.data.isAnchorRight() && !cell.data.isAnchorLeft()) {
                x += cw - w;
            } else if (!cell.data.isAnchorLeft()) {
                x += (cw - w) / 2;
            }
            if (rightToLeft) {
                x = width - x - w;
            }
            cell.component.setPosition(new TerminalPosition(offsetX + x, offsetY + y));
            cell.component.setSize(new TerminalSize(w, h));
        }
        changed = false;
    }

    @Override
    public boolean hasChanged() {
        return changed;
    }

    private Grid grid(List<Component> components) {
        Grid g = new Grid();
        int row = 0;
        int col = 0;
        int columns = 0;
        for (Component c : components) {
            if (!c.isVisible()) {
                continue;
            }
            Cell cell = new Cell();
            cell.component = c;
            cell.data = c.getLayoutData() instanceof GridCell ? (GridCell) c.getLayoutData() : DEFAULT_CELL;
            cell.row = row;
            cell.col = col;
            cell.span = cell.data.getColumnSpan();
            g.cells.add(cell);
            col += cell.span;
            columns = Math.max(columns, col);
            if (cell.data.isEndOfRow()) {
                row++;
                col = 0;
            }
        }
        int rows = col == 0 ? row : row + 1;
        g.colSizes = new int[columns];
        g.colMins = new int[columns];
        g.colWeights = new double[columns];
        g.rowSizes = new int[rows];
        g.rowMins = new int[rows];
        g.rowWeights = new double[rows];
        for (Cell cell : g.cells) {
            if (cell.data.isEndOfRow()) {
                cell.span = Math.max(cell.span, columns - cell.col);
            }
            TerminalSize pref = cell.component.getPreferredSize();
            TerminalSize min = minimumSize(cell.component).min(pref);
            g.rowSizes[cell.row] = Math.max(g.rowSizes[cell.row], pref.getRows());
            g.rowMins[cell.row] = Math.max(g.rowMins[cell.row], min.getRows());
            g.rowWeights[cell.row] = Math.max(g.rowWeights[cell.row], cell.data.getWeightY());
            if (cell.span == 1) {
                g.colSizes[cell.col] = Math.max(g.colSizes[cell.col], pref.getColumns());
                g.colMins[cell.col] = Math.max(g.colMins[cell.col], min.getColumns());
                g.colWeights[cell.col] = Math.max(g.colWeights[cell.col], cell.data.getWeightX());
            }
        }
        // Spanning cells come second: they widen the columns they cover only when these are too
        // narrow for them, preferring the weighted columns, else the last one.
        for (Cell cell : g.cells) {
            if (cell.span > 1) {
                TerminalSize pref = cell.component.getPreferredSize();
                TerminalSize min = minimumSize(cell.component).min(pref);
                int end = cell.col + cell.span;
                spread(g.colSizes, g.colWeights, cell.col, end, pref.getColumns());
                spread(g.colMins, g.colWeights, cell.col, end, min.getColumns());
                double w = 0;
                for (int i = cell.col; i < end; i++) {
                    w += g.colWeights[i];
                }
                if (w == 0 && cell.data.getWeightX() > 0) {
                    g.colWeights[end - 1] = cell.data.getWeightX();
                }
            }
        }
        return g;
    }

    private static TerminalSize minimumSize(Component c) {
        if (c instanceof ComponentExt) {
            TerminalSize m = ((ComponentExt<?>) c).getMinimumSize();
            if (m != null) {
                return m;
            }
        }
        return TerminalSize.ONE;
    }

    private static void spread(int[] sizes, double[] weights, int from, int to, int needed) {
        int missing = needed;
        double w = 0;
        for (int i = from; i < to; i++) {
            missing -= sizes[i];
            w += weights[i];
        }
        if (missing <= 0) {
            return;
        }
        if (w == 0) {
            sizes[to - 1] += missing;
            return;
        }
        int given = 0;
        int last = -1;
        for (int i = from; i < to; i++) {
            if (weights[i] > 0) {
                int d = (int) (missing * weights[i] / w);
                sizes[i] += d;
                given += d;
                last = i;
            }
        }
        sizes[last] += missing - given;
    }

    /**
     * Grows or shrinks sizes so that they add up to total: extra space is shared by weight (none
     * when nothing is weighted), missing space is taken from the weighted sizes first, then from
     * all, one character at a time from the size farthest above its minimum.
     */
    private static void fit(int[] sizes, int[] mins, double[] weights, int total) {
        int diff = total - sum(sizes);
        if (diff > 0) {
            double w = 0;
            for (double x : weights) {
                w += x;
            }
            if (w == 0) {
                return;
            }
            int given = 0;
            int last = -1;
            for (int i = 0; i < sizes.length; i++) {
                if (weights[i] > 0) {
                    int d = (int) (diff * weights[i] / w);
                    sizes[i] += d;
                    given += d;
                    last = i;
                }
            }
            sizes[last] += diff - given;
            return;
        }
        for (boolean weightedOnly : new boolean[]{true, false}) {
            while (diff < 0) {
                int best = -1;
                for (int i = 0; i < sizes.length; i++) {
                    if ((!weightedOnly || weights[i] > 0) && sizes[i] > mins[i]
                            && (best < 0 || sizes[i] - mins[i] > sizes[best] - mins[best])) {
                        best = i;
                    }
                }
                if (best < 0) {
                    break;
                }
                sizes[best]--;
                diff++;
            }
        }
    }

    private static int sum(int[] a) {
        int s = 0;
        for (int x : a) {
            s += x;
        }
        return s;
    }
}
