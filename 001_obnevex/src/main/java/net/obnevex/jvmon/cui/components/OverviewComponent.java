/*
 * Shows four live charts for a monitored JVM: heap use, thread count, loaded classes and CPU load.
 * Each chart is an anonymous VBarChartAndLabel whose update reads its own JMX attribute keys from
 * the shared property map, rolls a new bar value and rewrites the label under the chart. The outer
 * update passes one map to all four charts. reset clears the charts and also the class-scale
 * ceiling kept in maxClasses. Chart sizes are fixed from the terminal size when the component is
 * built.
 */
package net.obnevex.jvmon.cui.components;

import com.googlecode.lanterna.TerminalSize;
import com.googlecode.lanterna.gui2.Borders;
import com.googlecode.lanterna.gui2.ComboBox;
import com.googlecode.lanterna.gui2.Label;

import net.obnevex.common.lanterna.GridCell;
import net.obnevex.common.util.BytesSizeFormat;
import net.obnevex.jvmon.api.event.JvmOnParam;
import net.obnevex.jvmon.api.util.ExtendedMap;
import net.obnevex.jvmon.api.util.JvmOnUtils;
import net.obnevex.jvmon.cui.windows.OverviewWindow;
import net.obnevex.jvmon.util.JvmOnLog;
import net.obnevex.nuts.text.NMsg;

public class OverviewComponent extends UpdatablePanel {

    /**
     * Each key names a JMX attribute as the quoted MBean object name, then the attribute, then a
     * composite-data item. Keys are parsed once when the class loads and shared by every instance.
     */
    private static final JvmOnParam KEY_HEAP_USAGE = JvmOnParam.parse("\"java.lang:type=Memory\".HeapMemoryUsage.used");
    private static final JvmOnParam KEY_HEAP_COMMITTED = JvmOnParam.parse("\"java.lang:type=Memory\".HeapMemoryUsage.committed");
    private static final JvmOnParam KEY_HEAP_MAX = JvmOnParam.parse("\"java.lang:type=Memory\".HeapMemoryUsage.max");

    private static final JvmOnParam KEY_THREAD_COUNT = JvmOnParam.parse("\"java.lang:type=Threading\".ThreadCount");
    private static final JvmOnParam KEY_THREAD_TOTAL = JvmOnParam.parse("\"java.lang:type=Threading\".TotalStartedThreadCount");
    private static final JvmOnParam KEY_THREAD_PEAK = JvmOnParam.parse("\"java.lang:type=Threading\".PeakThreadCount");

    private static final JvmOnParam KEY_CLASS_TCOUNT = JvmOnParam.parse("\"java.lang:type=ClassLoading\".TotalLoadedClassCount");
    private static final JvmOnParam KEY_CLASS_COUNT = JvmOnParam.parse("\"java.lang:type=ClassLoading\".LoadedClassCount");
    private static final JvmOnParam KEY_CLASS_UCOUNT = JvmOnParam.parse("\"java.lang:type=ClassLoading\".UnloadedClassCount");

    private static final JvmOnParam KEY_CPU_PROC = JvmOnParam.parse("\"java.lang:type=OperatingSystem\".ProcessCpuLoad");
    private static final JvmOnParam KEY_CPU_SYS = JvmOnParam.parse("\"java.lang:type=OperatingSystem\".SystemCpuLoad");
    
    
    BytesSizeFormat bytesSizeFormat = new BytesSizeFormat("D1F");
    /**
     * Running ceiling for the class chart: 0 until the first update, grown only by the classes
     * chart and set back to 0 by reset.
     */
    private int maxClasses = 0;
    private VBarChartAndLabel heapMemoryUsage;
    private VBarChartAndLabel threads;
    private VBarChartAndLabel classes;
    private VBarChartAndLabel cpu;
    private OverviewWindow parent;

    public OverviewComponent(final OverviewWindow parent) {
        this.parent = parent;
        Label l = new Label("Time range : ");
        TerminalSize terminalSize = parent.getParent().getScreen().getTerminalSize();
        ComboBox<String> times = new ComboBox<>("All", "1 min");
        times.setPreferredSize(new TerminalSize(20, 1));
        addComponent(l.setLayoutData(new GridCell("<")));
        addComponent(times.setLayoutData(new GridCell("<.")));
        // Each chart gets about half the space left after fixed margins, using integer division: a
        // 100x40 terminal gives rows (40-12)/2-2 = 12 and columns (100-13)/2-4 = 39. The size is
        // read once here, so later terminal resizes do not change it.
        int rows = (terminalSize.getRows() - 12) / 2 - 2;
        int columns = (terminalSize.getColumns() - 13) / 2 - 4;
        heapMemoryUsage = new VBarChartAndLabel(rows, columns) {
            @Override
            public void update(final ExtendedMap<JvmOnParam, Object> vmProps) {
                // Missing keys read as 0, so an empty map still produces a bar and a label.
                long memHeapMax = vmProps.getLong(KEY_HEAP_MAX, 0L);
                long memHeapUsed = vmProps.getLong(KEY_HEAP_USAGE, 0L);
                long memHeapCommitted = vmProps.getLong(KEY_HEAP_COMMITTED, 0L);
                // The bar compares used heap with max heap, and the formatted used size becomes
                // the bar's legend text.
                heapMemoryUsage.rollValue(JvmOnUtils.percent(memHeapUsed, memHeapMax), bytesSizeFormat.format(memHeapUsed));
                heapMemoryUsage.setLabelText("Used:{0} Committed:{1} Max:{2}",
                        bytesSizeFormat.format(memHeapUsed),
                        bytesSizeFormat.format(memHeapCommitted),
                        bytesSizeFormat.format(memHeapMax)
                );
            }
        };
        threads = new VBarChartAndLabel(rows, columns) {
            @Override
            public void update(ExtendedMap<JvmOnParam, Object> vmProps) {
                int threadsPeak = vmProps.getInt(KEY_THREAD_PEAK, 0);
                int threadsCount = vmProps.getInt(KEY_THREAD_COUNT, 0);
                int threadsTotal = vmProps.getInt(KEY_THREAD_TOTAL, 0);
                // The scale is half again the peak thread count: with a peak of 20 and 15 live
                // threads, the bar is 15 measured against 30, which leaves room above the peak.
                threads.rollValue(JvmOnUtils.percent(threadsCount, (int) (threadsPeak * 1.5)), String.valueOf(threadsCount));
                threads.setLabelText("Live:{0} Peak:{1} Tot:{2}",
                        String.valueOf(threadsCount),
                        String.valueOf(threadsPeak),
                        String.valueOf(threadsTotal)
                );
            }
        };
        classes = new VBarChartAndLabel(rows, columns) {
            @Override
            public void update(ExtendedMap<JvmOnParam, Object> vmProps) {
                int classTotal = vmProps.getInt(KEY_CLASS_TCOUNT, 0);
                int classUnloaded = vmProps.getInt(KEY_CLASS_UCOUNT, 0);
                int classCount = vmProps.getInt(KEY_CLASS_COUNT, 0);
                // grow the chart scale with 20% headroom once the count reaches it
                if (classCount >= maxClasses) {
                    // With 1000 classes on the first update the ceiling goes from 0 to 1200. A
                    // later count of 1150 leaves it at 1200, and reaching 1200 raises it to 1440.
                    // The ceiling never shrinks before reset.
                    maxClasses = (int) (classCount * 1.2);
                }
                classes.rollValue(JvmOnUtils.percent(classCount, maxClasses), String.valueOf(classCount));
                classes.setLabelText("Loaded:{0}, Unlo.:{1}, Tot:{2}",
                        String.valueOf(classCount),
                        String.valueOf(classUnloaded),
                        String.valueOf(classTotal)
                );
            }
        };
        cpu = new VBarChartAndLabel(rows, columns) {
            @Override
            public void update(ExtendedMap<JvmOnParam, Object> vmProps) {
                // Process CPU load is charted against whole-system load, not against 100%, with no
                // bar label and a limit of 10 passed to the chart.
                double dmax = vmProps.getDouble(KEY_CPU_SYS, 0.0);
                double dval = vmProps.getDouble(KEY_CPU_PROC, 0.0);
                cpu.rollValue(JvmOnUtils.percent(dval, dmax), null, 10);
                // The MessageFormat percent pattern multiplies by 100, so a load of 0.125 shows as
                // 12.5%.
                cpu.setLabelText("Sys:{0,number,#.##%}, Proc:{1,number,#.##%}", dmax, dval);
            }
        };
        addComponent(heapMemoryUsage.setLayoutData(new GridCell("<+* !>"))
                .withBorder(Borders.singleLine("Heap Memory Usage")));
        addComponent(threads.setLayoutData(new GridCell("<+* !>."))
                .withBorder(Borders.singleLine("Threads")));
        addComponent(classes.setLayoutData(new GridCell("<+* !>"))
                .withBorder(Borders.singleLine("Classes")));
        addComponent(cpu.setLayoutData(new GridCell("<+*> !"))
                .withBorder(Borders.singleLine("CPU usage")));
    }

    @Override
    public void update(ExtendedMap<JvmOnParam, Object> vmProps) {
        if (heapMemoryUsage == null || threads == null || classes == null || cpu == null) {
            return;
        }
        // One try wraps the whole loop, so an exception in one chart is logged and the charts
        // after it (in the order heap, threads, classes, cpu) are not updated on that tick.
        try {
            for (VBarChartAndLabel chartPanel : new VBarChartAndLabel[]{heapMemoryUsage, threads, classes, cpu}) {
                chartPanel.update(vmProps);
            }
        } catch (Exception ex) {
            JvmOnLog.log(NMsg.ofC("error : %s",ex).asError(ex));
        }
    }

    @Override
    public void reset() {
        heapMemoryUsage.reset();
        threads.reset();
        classes.reset();
        // Clearing the ceiling lets the class scale grow again from the next sample, for example
        // after a switch to another VM.
        maxClasses = 0;
        cpu.reset();
    }

}
