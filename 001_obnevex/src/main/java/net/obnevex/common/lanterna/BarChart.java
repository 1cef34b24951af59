package net.obnevex.common.lanterna;

import com.googlecode.lanterna.SGR;
import com.googlecode.lanterna.TerminalSize;
import com.googlecode.lanterna.TextColor;
import com.googlecode.lanterna.gui2.AbstractComponent;
import com.googlecode.lanterna.gui2.ComponentRenderer;
import com.googlecode.lanterna.gui2.TextGUIGraphics;

import java.util.ArrayList;
import java.util.List;

/**
 * Vertical bar chart over a fixed range. Values are either rolled in (the oldest value leaves when
 * the chart is full, as a history) or set per slot. Each bar may carry a label. The optional legend
 * on the left shows the range and the level of the newest bar; its label is shown there when it
 * fits, else its formatted value.
 */
public class BarChart extends AbstractComponent<BarChart> implements ComponentExt<BarChart> {

    private static final char[] BLOCKS = {' ', '\u2581', '\u2582', '\u2583', '\u2584', '\u2585', '\u2586', '\u2587', '\u2588'};
    private final List<Bar> bars = new ArrayList<>();
    private final BarValueFormatter valueFormatter = (value, index, name) ->
            value == Math.rint(value) ? String.valueOf((long) value) : String.format("%.1f", value);
    private double min = 0;
    private double max = 100;
    private int legendSize = 6;
    private int minValuesCount = 1;
    private boolean showLabelsOnBars;
    private boolean showLabelsInLegend;
    private boolean showLegend;

    private static class Bar {
        final double value;
        final String label;

        Bar(double value, String label) {
            this.value = value;
            this.label = label;
        }
    }

    public BarChart setRange(double min, double max) {
        this.min = min;
        this.max = max;
        invalidate();
        return this;
    }

    /**
     * Width of the legend, in columns.
     */
    public BarChart setLegendSize(int legendSize) {
        this.legendSize = legendSize;
        invalidate();
        return this;
    }

    /**
     * Number of bar slots laid out at least, so that the bars keep their width while few values
     * are known.
     */
    public BarChart setMinValuesCount(int minValuesCount) {
        this.minValuesCount = minValuesCount;
        invalidate();
        return this;
    }

    public BarChart setShowLabelsOnBars(boolean showLabelsOnBars) {
        this.showLabelsOnBars = showLabelsOnBars;
        invalidate();
        return this;
    }

    public BarChart setShowLabelsInLegend(boolean showLabelsInLegend) {
        this.showLabelsInLegend = showLabelsInLegend;
        invalidate();
        return this;
    }

    public BarChart setShowLegend(boolean showLegend) {
        this.showLegend = showLegend;
        invalidate();
        return this;
    }

    public void reset() {
        synchronized (bars) {
            bars.clear();
        }
        invalidate();
    }

    /**
     * Appends a value; the chart keeps as many values as it has columns for its bars (at least the
     * minimum values count).
     */
    public void rollValue(double value, String label) {
        rollValue(value, label, Math.max(minValuesCount, barsWidth(getSize() == null || getSize().getColumns() == 0 ? getPreferredSize() : getSize())));
    }

    /**
     * Appends a value, dropping the oldest ones beyond maxValues.
     */
    public void rollValue(double value, String label, int maxValues) {
        synchronized (bars) {
            bars.add(new Bar(value, label));
            while (bars.size() > Math.max(1, maxValues)) {
                bars.remove(0);
            }
        }
        invalidate();
    }

    /**
     * Sets the bar of the given slot, empty slots before it showing nothing.
     */
    public void setValue(int index, double value, String label) {
        synchronized (bars) {
            while (bars.size() <= index) {
                bars.add(null);
            }
            bars.set(index, new Bar(value, label));
        }
        invalidate();
    }

    @Override
    public TerminalSize getMinimumSize() {
        return new TerminalSize(legendWidth() + 4, 3);
    }

    private int legendWidth() {
        return showLegend ? Math.max(0, legendSize) : 0;
    }

    private int barsWidth(TerminalSize size) {
        return Math.max(1, size.getColumns() - legendWidth());
    }

    private String text(Bar bar, int index) {
        return bar.label != null ? bar.label : valueFormatter.format(bar.value, index, null);
    }

    private static String fit(String s, int width) {
        return s.length() <= width ? s : s.substring(0, Math.max(0, width));
    }

    @Override
    protected ComponentRenderer<BarChart> createDefaultRenderer() {
        return new ComponentRenderer<BarChart>() {
            @Override
            public TerminalSize getPreferredSize(BarChart component) {
                int n;
                synchronized (bars) {
                    n = bars.size();
                }
                return new TerminalSize(legendWidth() + Math.max(Math.max(minValuesCount, n), 1), 10);
            }

            @Override
            public void drawComponent(TextGUIGraphics g, BarChart component) {
                List<Bar> list;
                synchronized (bars) {
                    list = new ArrayList<>(bars);
                }
                TerminalSize size = g.getSize();
                int legend = Math.min(legendWidth(), size.getColumns());
                int top = showLabelsOnBars ? 1 : 0;
                int height = size.getRows() - top;
                g.applyThemeStyle(getThemeDefinition().getNormal());
                g.fill(' ');
                if (height <= 0) {
                    return;
                }
                double range = max > min ? max - min : 1;
                if (legend > 1) {
                    int tw = legend - 1;
                    for (int r = 0; r < height; r++) {
                        g.setCharacter(tw, top + r, '\u2502');
                    }
                    g.putString(0, top, fit(valueFormatter.format(max, -1, "max"), tw));
                    g.putString(0, top + height - 1, fit(valueFormatter.format(min, -1, "min"), tw));
                    if (showLabelsInLegend && !list.isEmpty() && list.get(list.size() - 1) != null) {
                        int i = list.size() - 1;
                        Bar last = list.get(i);
                        int level = (int) Math.round((last.value - min) / range * (height - 1));
                        int row = top + height - 1 - Math.max(0, Math.min(height - 1, level));
                        String s = text(last, i);
                        if (s.length() > tw) {
                            s = valueFormatter.format(last.value, i, null);
                        }
                        g.putString(0, row, String.format("%" + tw + "s", fit(s, tw)), SGR.BOLD);
                        g.setCharacter(tw, row, '\u2524');
                    }
                }
                int width = size.getColumns() - legend;
                int slots = Math.max(Math.max(minValuesCount, list.size()), 1);
                int slotWidth = Math.max(1, width / slots);
                int barWidth = slotWidth >= 3 ? slotWidth - 1 : slotWidth;
                for (int i = 0; i < list.size(); i++) {
                    Bar bar = list.get(i);
                    int x = legend + i * slotWidth;
                    if (bar == null || x >= size.getColumns()) {
                        continue;
                    }
                    double ratio = Math.max(0, Math.min(1, (bar.value - min) / range));
                    int eighths = (int) Math.round(ratio * height * 8);
                    if (eighths == 0 && bar.value > min) {
                        eighths = 1;
                    }
                    g.setForegroundColor(ratio >= 0.9 ? TextColor.ANSI.RED : ratio >= 0.75 ? TextColor.ANSI.YELLOW : TextColor.ANSI.GREEN);
                    for (int r = 0; r < height && eighths > 0; r++, eighths -= 8) {
                        char c = BLOCKS[Math.min(8, eighths)];
                        for (int k = 0; k < barWidth && x + k < size.getColumns(); k++) {
                            g.setCharacter(x + k, top + height - 1 - r, c);
                        }
                    }
                    g.applyThemeStyle(getThemeDefinition().getNormal());
                    if (showLabelsOnBars) {
                        int h = (int) Math.ceil(ratio * height);
                        g.putString(x, Math.max(0, top + height - 1 - h), fit(text(bar, i), slotWidth));
                    }
                }
            }
        };
    }
}
