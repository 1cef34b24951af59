package net.obnevex.jvmon.gui;

import net.obnevex.scholar.hadruplot.PlotBuilder;

/**
 * Swing side of the KPI plots: hands out the builders that draw them.
 */
public class JvmOnGuiService {

    /**
     * A new builder; its plot goes to the shared plot window under the id given to update.
     */
    public PlotBuilder newPlot() {
        return new PlotBuilder();
    }
}
