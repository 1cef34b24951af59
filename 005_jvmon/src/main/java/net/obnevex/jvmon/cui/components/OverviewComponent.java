/*
 * Shows four rolling bar charts (heap, threads, classes and CPU) on one screen, each fed from the
 * same VM property map. update passes the map to each chart in turn. Each chart reads its values
 * with a default of 0, adds a percent sample and rewrites its text label. The class chart scales
 * against maxClasses, a bound held by this panel that only grows until reset sets it back to 0.
 */
package net.obnevex.jvmon.cui.components;

import com.googlecode.lanterna.TerminalSize;
import com.googlecode.lanterna.gui2.Borders;
import com.googlecode.lanterna.gui2.ComboBox;
import com.googlecode.lanterna.gui2.Label;

import net.obnevex.common.lanterna.GridCell;
import net.obnevex.common.util.BytesSizeFormat;
import net.obnevex.jvmon.api.event.NamePath;
import net.obnevex.jvmon.api.util.ExtendedMap;
import net.obnevex.jvmon.api.util.JvmOnUtils;
import net.obnevex.jvmon.cui.windows.OverviewWindow;

public class OverviewComponent extends UpdatablePanel {
    /**
     * Keys into the VM property map, one per MBean attribute shown. Each is parsed once when the
     * class loads.
     */
    private static final NamePath KEY_HEAP_USAGE = NamePath.parse("\"java.lang:type=Memory\".HeapMemoryUsage.used");
    private static final NamePath KEY_HEAP_COMMITTED = NamePath.parse("\"java.lang:type=Memory\".HeapMemoryUsage.committed");
    private static final NamePath KEY_HEAP_MAX = NamePath.parse("\"java.lang:type=Memory\".HeapMemoryUsage.max");
    private static final NamePath KEY_THREAD_COUNT = NamePath.parse("\"java.lang:type=Threading\".ThreadCount");
    private static final NamePath KEY_THREAD_TOTAL = NamePath.parse("\"java.lang:type=Threading\".TotalStartedThreadCount");
    private static final NamePath KEY_THREAD_PEAK = NamePath.parse("\"java.lang:type=Threading\".PeakThreadCount");
    private static final NamePath KEY_CLASS_TCOUNT = NamePath.parse("\"java.lang:type=ClassLoading\".TotalLoadedClassCount");
    private static final NamePath KEY_CLASS_COUNT = NamePath.parse("\"java.lang:type=ClassLoading\".LoadedClassCount");
    private static final NamePath KEY_CLASS_UCOUNT = NamePath.parse("\"java.lang:type=ClassLoading\".UnloadedClassCount");
    private static final NamePath KEY_CPU_PROC = NamePath.parse("\"java.lang:type=OperatingSystem\".ProcessCpuLoad");
    private static final NamePath KEY_CPU_SYS = NamePath.parse("\"java.lang:type=OperatingSystem\".SystemCpuLoad");
    BytesSizeFormat k0TF = new BytesSizeFormat("D1F");
    /**
     * Upper bound for the class chart. It starts at 0 and only grows until the panels are reset.
     */
    private int maxClasses = 0;
    private VBarChartAndLabel heapMemoryUsage;
    private VBarChartAndLabel threads;
    private VBarChartAndLabel classes;
    private VBarChartAndLabel cpu;
    private OverviewWindow parent;

    public OverviewComponent(OverviewWindow parent) {
        this.parent = parent;
        Label title = new Label("Time range : ");
        TerminalSize screenSize = parent.getParent().getScreen().getTerminalSize();
        ComboBox<String> times = new ComboBox<>(
                new String[]{"All", "1 min"}
        );
        times.setPreferredSize(new TerminalSize(20, 1));
        addComponent(title.setLayoutData(new GridCell("<")));
        addComponent(times.setLayoutData(new GridCell("<."))
        );

        // Sizes the four charts to share the screen two by two, using integer division. For
        // example, a 40x100 terminal gives h = (40-12)/2-2 = 12 and w = (100-13)/2-4 = 39.
        int h = (screenSize.getRows() - 12) / 2 - 2;
        int w = (screenSize.getColumns() - 13) / 2 - 4;

        heapMemoryUsage = new VBarChartAndLabel(h, w) {
            @Override
            public void update(ExtendedMap<NamePath, Object> vmProps) {
                long memHeapMax = vmProps.getLong(KEY_HEAP_MAX, 0);
                long memHeapUsed = vmProps.getLong(KEY_HEAP_USAGE, 0);
                long memHeapCommitted = vmProps.getLong(KEY_HEAP_COMMITTED, 0);
                heapMemoryUsage.rollValue(JvmOnUtils.percent(memHeapUsed, memHeapMax), k0TF.format(memHeapUsed));
                heapMemoryUsage.setLabelText("Used:{0} Committed:{1} Max:{2}",
                        k0TF.format(memHeapUsed),
                        k0TF.format(memHeapCommitted),
                        k0TF.format(memHeapMax));
            }
        };
        threads = new VBarChartAndLabel(h, w) {


            @Override
            public void update(ExtendedMap<NamePath, Object> vmProps) {
                int threadsPeak = vmProps.getInt(KEY_THREAD_PEAK, 0);
                int threadsCount = vmProps.getInt(KEY_THREAD_COUNT, 0);
                int threadsTotal = vmProps.getInt(KEY_THREAD_TOTAL, 0);
                // Live threads are plotted against 1.5 times the peak, so the bar stays below the
                // top. For example, peak 40 and live 30 give 30 of 60, which is 50%.
                threads.rollValue(JvmOnUtils.percent(threadsCount, (int) (threadsPeak * 1.5)), String.valueOf(threadsCount));
                threads.setLabelText("Live:{0} Peak:{1} Tot:{2}",
                        String.valueOf(threadsCount),
                        String.valueOf(threadsPeak),
                        String.valueOf(threadsTotal));
            }
        };


        classes = new VBarChartAndLabel(h, w) {
            @Override
            public void update(ExtendedMap<NamePath, Object> vmProps) {
                int classTotal = vmProps.getInt(KEY_CLASS_TCOUNT, 0);
                int classUnloaded = vmProps.getInt(KEY_CLASS_UCOUNT, 0);
                int classCount = vmProps.getInt(KEY_CLASS_COUNT, 0);
                // grow the scale so the current count stays below the top
                if (classCount >= maxClasses) {
                    maxClasses = (int) (classCount * 1.2);
                }
                classes.rollValue(JvmOnUtils.percent(classCount, maxClasses), String.valueOf(classCount));
                classes.setLabelText("Loaded:{0}, Unlo.:{1}, Tot:{2}",
                        String.valueOf(classCount),
                        String.valueOf(classUnloaded),
                        String.valueOf(classTotal));
            }
        };

        cpu = new VBarChartAndLabel(h, w) {
            @Override
            public void update(ExtendedMap<NamePath, Object> vmProps) {
                double dmax = vmProps.getDouble(KEY_CPU_SYS, 0.0);
                double dval = vmProps.getDouble(KEY_CPU_PROC, 0.0);
                // Process CPU load is plotted as a percent of system CPU load, not of total
                // capacity. The sample has no text label.
                cpu.rollValue(JvmOnUtils.percent(dval, dmax), null, 10);
                // The number pattern shows a fraction as a percentage; for example, 0.1234 shows
                // as 12.34%.
                cpu.setLabelText("Sys:{0,number,#.##%}, Proc:{1,number,#.##%}",
                        dmax,
                        dval);
            }
        };

        // The layout data on each chart places the four bordered charts on the grid. The second
        // and fourth GridCell strings differ from the first and third, which is how the pairs end
        // their rows.
        addComponent(heapMemoryUsage
                .setLayoutData(new GridCell("<+* !>")).withBorder(Borders.singleLine("Heap Memory Usage")));
        addComponent(threads
                .setLayoutData(new GridCell("<+* !>.")).withBorder(Borders.singleLine("Threads")));
        addComponent(classes
                .setLayoutData(new GridCell("<+* !>")).withBorder(Borders.singleLine("Classes")));
        addComponent(cpu
                .setLayoutData(new GridCell("<+*> !")).withBorder(Borders.singleLine("CPU usage")));

    }

    @Override
    public void update(ExtendedMap<NamePath, Object> vmProps) {
        // Skips the update until all four charts have been assigned.
        if (heapMemoryUsage == null || threads == null || classes == null || cpu == null) {
            return;
        }
        // A failure in one chart stops the charts after it for this update only. The stack trace
        // goes to standard output and the next update tries all four again.
        try {
        for (VBarChartAndLabel component : new VBarChartAndLabel[]{heapMemoryUsage,threads,classes,cpu}) {
            component.update(vmProps);
        }
        } catch (Exception ex) {
            ex.printStackTrace(System.out);
        }
    }

    @Override
    public void reset() {
        // maxClasses is reset too, so the class scale starts over.
        maxClasses = 0;
        heapMemoryUsage.reset();
        threads.reset();
        classes.reset();
        cpu.reset();
    }

}
