// Stand-in for the outside hadruplot plotting library (not the real library): fluent description of one plot (curves or bars).
package net.obnevex.scholar.hadruplot;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PlotBuilder {

    String id;
    String title;
    String folder;
    String xname;
    boolean bar;
    final List<List<Object>> ys = new ArrayList<>();
    final List<String> curveTitles = new ArrayList<>();
    String[] titles;
    List<Object> xsamples;
    Object yformat;

    public PlotBuilder() {
    }

    public PlotBuilder update(String id) {
        this.id = id;
        return this;
    }

    public PlotBuilder title(String title) {
        this.title = title;
        return this;
    }

    /**
     * Adds one curve of numbers.
     */
    public PlotBuilder add(List<Object> ys) {
        this.ys.add(ys);
        return this;
    }

    /**
     * Title of the next curve in add order.
     */
    public PlotBuilder addTitle(String title) {
        curveTitles.add(title);
        return this;
    }

    public PlotBuilder asBar() {
        bar = true;
        return this;
    }

    public PlotBuilder asCurve() {
        bar = false;
        return this;
    }

    /**
     * Folder (tab) of the plot.
     */
    public PlotBuilder cd(String path) {
        this.folder = path;
        return this;
    }

    /**
     * Labels of the bars, or of the x samples of the curves.
     */
    public PlotBuilder titles(String[] titles) {
        this.titles = titles;
        return this;
    }

    public PlotBuilder xname(String xname) {
        this.xname = xname;
        return this;
    }

    public PlotBuilder xsamples(List<Object> xsamples) {
        this.xsamples = xsamples;
        return this;
    }

    /**
     * Formatter of the y values: any object with a public {@code String format(double)} method.
     */
    public PlotBuilder yformat(Object format) {
        this.yformat = format;
        return this;
    }

    public Object plot() {
        return Plot.show(this);
    }

    public Object plot(double[] ys) {
        add(new ArrayList<>(Arrays.asList(Arrays.stream(ys).boxed().toArray())));
        return plot();
    }
}
