/*
 * Pairs a bar chart with a one-line label beneath it in a BorderLayout. The chart is fixed to a 0
 * to 100 range, shows at least 20 values and labels bars only in its legend. rollValue passes each
 * new sample straight to the chart. Subclasses supply update, which turns a property map into a
 * sample and label text.
 */
package net.obnevex.jvmon.cui.components;

import com.googlecode.lanterna.TerminalSize;
import com.googlecode.lanterna.gui2.BorderLayout;
import com.googlecode.lanterna.gui2.Label;

import java.text.MessageFormat;

import net.obnevex.common.lanterna.BarChart;
import net.obnevex.common.lanterna.PanelExt;
import net.obnevex.jvmon.cui.VmPropsUpdatable;
import net.obnevex.jvmon.util.JvmOnStringUtils;

public abstract class VBarChartAndLabel extends PanelExt implements VmPropsUpdatable {

    private static final int LEGEND_SIZE = 6;
    private BarChart chart;
    private Label label;

    public VBarChartAndLabel(int rows, int columns) {
        setLayoutManager(new BorderLayout());
        setChart(createChart(rows, columns));
        setLabel(new Label(""));
        addComponent(getChart().setLayoutData(BorderLayout.Location.CENTER));
        addComponent(getLabel().setLayoutData(BorderLayout.Location.BOTTOM));
    }

    private BarChart createChart(int rows, int columns) {
        return new BarChart()
                .setRange(0.0, 100.0)
                .setLegendSize(LEGEND_SIZE)
                .setMinValuesCount(20)
                .setShowLabelsOnBars(false)
                .setShowLabelsInLegend(true)
                .setShowLegend(true)
                .setPreferredSize(new TerminalSize(columns, rows));
    }

    public BarChart getChart() {
        return chart;
    }

    public void setChart(BarChart chart) {
        this.chart = chart;
    }

    public void setLabelText(String text, Object... objects) {
        // The text is a MessageFormat pattern, so {n} placeholders take the arguments and single
        // quotes act as quoting. The result is indented by LEGEND_SIZE spaces, the same width
        // given to the chart legend.
        getLabel().setText(JvmOnStringUtils.fillString(' ', LEGEND_SIZE) + new MessageFormat(text).format(objects));
    }

    public Label getLabel() {
        return label;
    }

    public void setLabel(Label label) {
        this.label = label;
    }

    /**
     * Empties the chart history and the label. The panel stays in its layout and can take new
     * samples at once.
     */
    public void reset() {
        getChart().reset();
        getLabel().setText("");
    }

    public void rollValue(double value, String label){
        getChart().rollValue(value,label);
    }

    public void rollValue(double value, String label, int maxValues){
        getChart().rollValue(value,label,maxValues);
    }
}
