/*
 * Shows memory use of the monitored VM as a tabbed set of rolling bar charts plus a "Pools" chart
 * with one bar per area. The tabs cover heap, non-heap and one fixed list of pool names. update
 * passes the same property map to every tab and then to the Pools chart. Each chart reads max,
 * used and committed for its area and plots used as a percent of max. reset clears the tab charts
 * only.
 */
package net.obnevex.jvmon.cui.components;

import com.googlecode.lanterna.TerminalSize;
import com.googlecode.lanterna.gui2.Borders;
import com.googlecode.lanterna.gui2.GridLayout;
import com.googlecode.lanterna.gui2.Label;

import net.obnevex.common.lanterna.GridCell;
import net.obnevex.common.lanterna.PanelExt;
import net.obnevex.common.lanterna.TabbedPane;
import net.obnevex.common.util.BytesSizeFormat;
import net.obnevex.jvmon.api.event.NamePath;
import net.obnevex.jvmon.api.util.ExtendedMap;
import net.obnevex.jvmon.api.util.JvmOnUtils;
import net.obnevex.jvmon.cui.windows.OverviewWindow;

public class MemoryComponent extends UpdatablePanel {
    /**
     * Pool names looked up in the property map. A pool the VM does not report reads as 0 in the
     * tabs, because every read there passes a default of 0.
     */
    private static final String[] POOL_NAMES = new String[] {
            "Par Eden Space",
            "Par Survivor Space",
            "CMS Old Gen",
            "Metaspace",
            "Code Cache",
            "Compressed Class Space"
    };
    private final VBarChartAndLabel memDetails;
    /**
     * Byte formatter shared by all charts for the used, committed and max values.
     */
    BytesSizeFormat k0TF = new BytesSizeFormat("D1F");
    TabbedPane tabbedPane=new TabbedPane(true);
    private OverviewWindow parent;

    public MemoryComponent(OverviewWindow parent) {
        this.parent = parent;
        TerminalSize screenSize = parent.getParent().getScreen().getTerminalSize();

        // Chart height is two thirds of the rows left after 20 are set aside. For example, a
        // 50-row screen gives h0 = 30 and baseHeight = 20.
        int h0=screenSize.getRows() - 20;
        int baseHeight=h0*2/3;
        int w = screenSize.getColumns() - 24;
        int baseChartWidth=w;

        tabbedPane.addTab("Heap Memory Usage", new VBarChartAndLabel(baseHeight, baseChartWidth) {
            @Override
            public void update(ExtendedMap<NamePath, Object> vmProps) {
                // Key path is the Memory MBean, then the HeapMemoryUsage attribute, then max, used
                // or committed.
                NamePath id = NamePath.of("java.lang:type=Memory", "HeapMemoryUsage");
                long memHeapMax = vmProps.getLong(id.resolve("max"), 0);
                long memHeapUsed = vmProps.getLong(id.resolve("used"), 0);
                long memHeapCommitted = vmProps.getLong(id.resolve("committed"), 0);
                // Adds one sample: used as a percent of max, labelled with the formatted used
                // size.
                rollValue(JvmOnUtils.percent(memHeapUsed, memHeapMax), k0TF.format(memHeapUsed));
                setLabelText("Used:{0} Committed:{1} Max:{2}",
                        k0TF.format(memHeapUsed),
                        k0TF.format(memHeapCommitted),
                        k0TF.format(memHeapMax));
            }
        });
        tabbedPane.addTab("Non Heap Memory Usage", new VBarChartAndLabel(baseHeight, baseChartWidth) {
            @Override
            public void update(ExtendedMap<NamePath, Object> vmProps) {
                NamePath id = NamePath.of("java.lang:type=Memory", "NonHeapMemoryUsage");
                long memHeapMax = vmProps.getLong(id.resolve("max"), 0);
                long memHeapUsed = vmProps.getLong(id.resolve("used"), 0);
                long memHeapCommitted = vmProps.getLong(id.resolve("committed"), 0);
                rollValue(JvmOnUtils.percent(memHeapUsed, memHeapMax), k0TF.format(memHeapUsed));
                setLabelText("Used:{0} Committed:{1} Max:{2}",
                        k0TF.format(memHeapUsed),
                        k0TF.format(memHeapCommitted),
                        k0TF.format(memHeapMax));
            }
        });
        // One tab per pool. poolName is a fresh variable on each pass, so every anonymous chart
        // keeps its own name.
        for (String poolName : POOL_NAMES) {
            tabbedPane.addTab("Memory Pool " +poolName, new VBarChartAndLabel(baseHeight,baseChartWidth) {
                @Override
                public void update(ExtendedMap<NamePath, Object> vmProps) {
                    // The pool name is set as the name key property of the MemoryPool object name.
                    // The three values are then read from under its Usage attribute.
                    NamePath id = NamePath.of("java.lang:type=MemoryPool").set("name", poolName);
                    long memHeapMax = vmProps.getLong(id.resolve("Usage").resolve("max"), 0);
                    long memHeapUsed = vmProps.getLong(id.resolve("Usage").resolve("used"), 0);
                    long memHeapCommitted = vmProps.getLong(id.resolve("Usage").resolve("committed"), 0);
                    rollValue(JvmOnUtils.percent(memHeapUsed, memHeapMax), k0TF.format(memHeapUsed));
                    setLabelText("Used:{0} Committed:{1} Max:{2}",
                            k0TF.format(memHeapUsed),
                            k0TF.format(memHeapCommitted),
                            k0TF.format(memHeapMax));
                }
            });
        }

        addComponent(tabbedPane.setLayoutData(new GridCell("<*+! >.")));

        // Two columns, so each caption label is followed by its value label in the same row.
        PanelExt leftDetailsPanel = new PanelExt(new GridLayout(2));
        leftDetailsPanel.addComponent(new Label("Time:").setLayoutData(new GridCell("<")));
        leftDetailsPanel.addComponent(new Label("2018-02-03 23:18:08").setLayoutData(new GridCell("<-=")));
        leftDetailsPanel.addComponent(new Label("Used:"));
        leftDetailsPanel.addComponent(new Label(""));
        leftDetailsPanel.addComponent(new Label("Committed:"));
        leftDetailsPanel.addComponent(new Label(""));
        leftDetailsPanel.addComponent(new Label("Max:"));
        leftDetailsPanel.addComponent(new Label(""));
        leftDetailsPanel.addComponent(new Label("GC Time:"));
        leftDetailsPanel.addComponent(new Label("27.823 seconds on ParNew (1,979 collections)"
        ));
        leftDetailsPanel.addComponent(new Label(""));
        leftDetailsPanel.addComponent(new Label("12.310 seconds on ConcurrentMarkSweep (28 collections)"
        ));

        addComponent(leftDetailsPanel.setLayoutData(new GridCell("<==+>")).withBorder(Borders.singleLine("Details")));

        // Fixed-slot chart: slot 0 is heap, slot 1 is non-heap, and slots 2 and up are the pools
        // in POOL_NAMES order.
        memDetails = new VBarChartAndLabel(10, 30) {
            {
                // heap, non heap, then one value per pool
                getChart().setMinValuesCount(2 + POOL_NAMES.length);
                getChart().setShowLegend(true);
            }

            @Override
            public void update(ExtendedMap<NamePath, Object> vmProps) {
                // Guards against a null map, since this chart reads the map directly without a
                // default for heap and non-heap.
                if (vmProps == null) {
                    return;
                }
                memDetails.getChart().setValue(0,
                        JvmOnUtils.percent(
                                vmProps.getLong(NamePath.of("java.lang:type=Memory", "HeapMemoryUsage", "used")),
                                vmProps.getLong(NamePath.of("java.lang:type=Memory", "HeapMemoryUsage", "max")))
                        , k0TF.format(vmProps.getLong(NamePath.of("java.lang:type=Memory", "HeapMemoryUsage", "used"))));
                memDetails.getChart().setValue(1,
                        JvmOnUtils.percent(
                                vmProps.getLong(NamePath.of("java.lang:type=Memory", "NonHeapMemoryUsage", "used")),
                                vmProps.getLong(NamePath.of("java.lang:type=Memory", "NonHeapMemoryUsage", "max")))
                        , k0TF.format(vmProps.getLong(NamePath.of("java.lang:type=Memory", "NonHeapMemoryUsage", "used"))));
                for (int i = 0; i < POOL_NAMES.length; i++) {
                    // The pool key is built here as one segment holding both the type and the
                    // name, unlike the set("name", ...) form used by the pool tabs.
                    NamePath id = NamePath.of("java.lang:type=MemoryPool,name=" + POOL_NAMES[i]);
                    long memHeapMax = vmProps.getLong(id.resolve("Usage").resolve("max"), 0);
                    long memHeapUsed = vmProps.getLong(id.resolve("Usage").resolve("used"), 0);
                    // The offset of 2 skips the heap and non-heap slots. For example, the third
                    // pool name (i = 2) goes to slot 4.
                    memDetails.getChart().setValue(i + 2, JvmOnUtils.percent(memHeapUsed, memHeapMax), k0TF.format(memHeapUsed));
                }
            }
        };
        addComponent(memDetails.setLayoutData(new GridCell("<=+>."))
                .withBorder(Borders.singleLine("Pools")));
    }

    /**
     * Every tab is cast to VBarChartAndLabel, so each tab added must be one, or this throws
     * ClassCastException. The tabs are updated before the Pools chart.
     */
    @Override
    public void update(ExtendedMap<NamePath, Object> vmProps) {
        int size = tabbedPane.size();
        for (int i = 0; i < size; i++) {
            VBarChartAndLabel tabComponent = (VBarChartAndLabel) tabbedPane.getTabComponent(i);
            tabComponent.update(vmProps);
        }
        memDetails.update(vmProps);
    }

    /**
     * Only the tab charts are cleared. The Pools chart keeps its bars until the next update writes
     * over each slot.
     */
    @Override
    public void reset() {
        int size = tabbedPane.size();
        for (int i = 0; i < size; i++) {
            VBarChartAndLabel tabComponent = (VBarChartAndLabel) tabbedPane.getTabComponent(i);
            tabComponent.reset();
        }
    }
}
