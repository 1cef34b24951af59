// Stand-in for the outside hadruplot plotting library (not the real library): Swing panel drawing one plot as lines or bars.
package net.obnevex.scholar.hadruplot;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.JPanel;

class PlotPanel extends JPanel {

    private static final Color[] COLORS = {Color.BLUE, Color.RED, new Color(0, 140, 0), Color.MAGENTA,
            Color.ORANGE, Color.CYAN.darker(), Color.GRAY, Color.PINK.darker()};
    private Model model;

    PlotPanel() {
        setPreferredSize(new Dimension(460, 300));
        setBackground(Color.WHITE);
    }

    void setModel(Model model) {
        this.model = model;
        repaint();
    }

    /**
     * Copy of a builder's data taken when plotted, so that later changes of the caller's lists do
     * not reach the painting.
     */
    static class Model {
        final String title;
        final String xname;
        final boolean bar;
        final List<double[]> curves = new ArrayList<>();
        final List<String> curveTitles;
        final String[] titles;
        final String firstX;
        final String lastX;
        final Object yformat;

        Model(PlotBuilder b) {
            title = b.title;
            xname = b.xname;
            bar = b.bar;
            for (List<Object> y : b.ys) {
                Object[] a = y == null ? new Object[0] : y.toArray();
                double[] d = new double[a.length];
                for (int i = 0; i < a.length; i++) {
                    d[i] = a[i] instanceof Number ? ((Number) a[i]).doubleValue() : Double.NaN;
                }
                curves.add(d);
            }
            curveTitles = new ArrayList<>(b.curveTitles);
            titles = b.titles == null ? null : b.titles.clone();
            Object[] xs = b.xsamples == null ? new Object[0] : b.xsamples.toArray();
            firstX = xs.length == 0 ? null : xText(xs[0]);
            lastX = xs.length < 2 ? null : xText(xs[xs.length - 1]);
            yformat = b.yformat;
        }

        private static String xText(Object x) {
            return x instanceof Date ? new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) x) : String.valueOf(x);
        }

        String formatY(double v) {
            if (yformat != null) {
                try {
                    Method m = yformat.getClass().getMethod("format", double.class);
                    m.setAccessible(true);
                    return String.valueOf(m.invoke(yformat, v));
                } catch (ReflectiveOperationException ex) {
                    // falls back to the plain number
                }
            }
            return v == Math.rint(v) && Math.abs(v) < 1e15 ? String.valueOf((long) v) : String.format("%.3g", v);
        }
    }

    @Override
    protected void paintComponent(Graphics g0) {
        super.paintComponent(g0);
        Model m = model;
        if (m == null) {
            return;
        }
        Graphics2D g = (Graphics2D) g0;
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        FontMetrics fm = g.getFontMetrics();
        int left = 80, right = 10, top = 25, bottom = 40;
        int w = getWidth() - left - right, h = getHeight() - top - bottom;
        g.setColor(Color.BLACK);
        if (m.title != null) {
            g.drawString(m.title, (getWidth() - fm.stringWidth(m.title)) / 2, fm.getAscent() + 4);
        }
        if (w <= 0 || h <= 0) {
            return;
        }
        double min = Double.POSITIVE_INFINITY, max = Double.NEGATIVE_INFINITY;
        int n = 0;
        for (double[] c : m.curves) {
            n = Math.max(n, c.length);
            for (double v : c) {
                if (!Double.isNaN(v)) {
                    min = Math.min(min, v);
                    max = Math.max(max, v);
                }
            }
        }
        if (min > max) {
            min = 0;
            max = 1;
        }
        if (m.bar) {
            min = Math.min(0, min);
        }
        if (max == min) {
            max = min + 1;
        }
        g.drawRect(left, top, w, h);
        for (int i = 0; i <= 4; i++) {
            double v = min + (max - min) * i / 4;
            int y = top + h - (int) (h * (v - min) / (max - min));
            String s = m.formatY(v);
            g.setColor(Color.LIGHT_GRAY);
            g.drawLine(left + 1, y, left + w - 1, y);
            g.setColor(Color.BLACK);
            g.drawString(s, left - fm.stringWidth(s) - 4, y + fm.getAscent() / 2);
        }
        if (m.firstX != null) {
            g.drawString(m.firstX, left, top + h + fm.getHeight());
        }
        if (m.lastX != null) {
            g.drawString(m.lastX, left + w - fm.stringWidth(m.lastX), top + h + fm.getHeight());
        }
        if (m.xname != null) {
            g.drawString(m.xname, left + (w - fm.stringWidth(m.xname)) / 2, top + h + 2 * fm.getHeight());
        }
        if (m.bar && !m.curves.isEmpty()) {
            double[] c = m.curves.get(0);
            int bw = c.length == 0 ? 0 : w / c.length;
            for (int i = 0; i < c.length; i++) {
                if (Double.isNaN(c[i])) {
                    continue;
                }
                int y0 = top + h - (int) (h * (0 - min) / (max - min));
                int y1 = top + h - (int) (h * (c[i] - min) / (max - min));
                g.setColor(COLORS[i % COLORS.length]);
                g.fillRect(left + i * bw + bw / 8, Math.min(y0, y1), Math.max(1, bw * 3 / 4), Math.abs(y0 - y1));
                g.setColor(Color.BLACK);
                String label = (m.titles != null && i < m.titles.length ? m.titles[i] + " " : "") + m.formatY(c[i]);
                g.drawString(label, left + i * bw + bw / 8, Math.min(y0, y1) - 2);
            }
            return;
        }
        for (int k = 0; k < m.curves.size(); k++) {
            double[] c = m.curves.get(k);
            g.setColor(COLORS[k % COLORS.length]);
            int px = -1, py = -1;
            for (int i = 0; i < c.length; i++) {
                if (Double.isNaN(c[i])) {
                    px = -1;
                    continue;
                }
                int x = left + (n <= 1 ? w / 2 : (int) ((long) w * i / (n - 1)));
                int y = top + h - (int) (h * (c[i] - min) / (max - min));
                if (px >= 0) {
                    g.drawLine(px, py, x, y);
                } else {
                    g.fillRect(x - 1, y - 1, 3, 3);
                }
                px = x;
                py = y;
            }
            if (k < m.curveTitles.size() && m.curveTitles.get(k) != null) {
                g.drawString(m.curveTitles.get(k), left + 6, top + (k + 1) * fm.getHeight());
            }
        }
    }
}
