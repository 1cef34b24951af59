/*
 * Shows memory usage for the monitored VM as bar charts fed from the VM property map. A tabbed
 * pane holds one chart for heap, one for non-heap and one for each entry of POOL_NAMES. A side
 * chart shows the same eight usages together, one slot each. update passes the same map to every
 * tab, not only the visible one, and then to the side chart, so all charts advance together on
 * each refresh.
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
import net.obnevex.jvmon.api.event.JvmOnParam;
import net.obnevex.jvmon.api.util.ExtendedMap;
import net.obnevex.jvmon.api.util.JvmOnUtils;
import net.obnevex.jvmon.cui.windows.OverviewWindow;

public class MemoryComponent extends UpdatablePanel {

    /**
     * This order fixes both the pool tab order and side chart slots 2 to 7. Each name is matched
     * against the MemoryPool name key of the property ids.
     */
    private static final String[] POOL_NAMES = new String[]{"Par Eden Space", "Par Survivor Space",
            "CMS Old Gen", "Metaspace", "Code Cache", "Compressed Class Space"};
    private final VBarChartAndLabel memDetails;
    BytesSizeFormat k0TF = new BytesSizeFormat("D1F");
    TabbedPane tabbedPane = new TabbedPane(true);
    private OverviewWindow parent;

    public MemoryComponent(OverviewWindow parent) {
        this.parent = parent;
        TerminalSize screenSize = parent.getParent().getScreen().getTerminalSize();
        // Tab charts take two thirds of the rows left after reserving 20, and the columns minus
        // 24. For a 150x50 terminal that is (50-20)*2/3 = 20 rows and 126 columns.
        int rows0 = (screenSize.getRows() - 20);
        int rows = rows0 * 2 / 3;
        int columns = (screenSize.getColumns() - 24);
        tabbedPane.addTab("Heap Memory Usage", new VBarChartAndLabel(rows, columns) {
            @Override
            public void update(ExtendedMap<JvmOnParam, Object> vmProps) {
                JvmOnParam id = JvmOnParam.of("java.lang:type=Memory", "HeapMemoryUsage");
                // Missing values read as 0. The bar shows the used share of max from
                // JvmOnUtils.percent, labelled with the formatted used size. The label text fills
                // its three placeholders with used, committed and max, in that order.
                long memHeapMax = vmProps.getLong(id.resolve("max"), 0);
                long memHeapUsed = vmProps.getLong(id.resolve("used"), 0);
                long memHeapCommitted = vmProps.getLong(id.resolve("committed"), 0);
                rollValue(JvmOnUtils.percent(memHeapUsed, memHeapMax), k0TF.format(memHeapUsed));
                setLabelText("Used:{0} Committed:{1} Max:{2}",
                        k0TF.format(memHeapUsed),
                        k0TF.format(memHeapCommitted),
                        k0TF.format(memHeapMax)
                );
            }
        });
        tabbedPane.addTab("Non Heap Memory Usage", new VBarChartAndLabel(rows, columns) {
            @Override
            public void update(ExtendedMap<JvmOnParam, Object> vmProps) {
                // Same steps as the heap tab, read from the NonHeapMemoryUsage attribute.
                JvmOnParam id = JvmOnParam.of("java.lang:type=Memory", "NonHeapMemoryUsage");
                long memHeapMax = vmProps.getLong(id.resolve("max"), 0);
                long memHeapUsed = vmProps.getLong(id.resolve("used"), 0);
                long memHeapCommitted = vmProps.getLong(id.resolve("committed"), 0);
                rollValue(JvmOnUtils.percent(memHeapUsed, memHeapMax), k0TF.format(memHeapUsed));
                setLabelText("Used:{0} Committed:{1} Max:{2}",
                        k0TF.format(memHeapUsed),
                        k0TF.format(memHeapCommitted),
                        k0TF.format(memHeapMax)
                );
            }
        });
        for (String s : POOL_NAMES) {
            tabbedPane.addTab("Memory Pool " + s, new VBarChartAndLabel(rows, columns) {
                @Override
                public void update(ExtendedMap<JvmOnParam, Object> vmProps) {
                    // s is this iteration's loop variable, so each tab keeps its own pool name;
                    // its ids end in Usage.max, Usage.used and Usage.committed under that pool.
                    JvmOnParam id = JvmOnParam.of("java.lang:type=MemoryPool").set("name", s);
                    long memHeapMax = vmProps.getLong(id.resolve("Usage").resolve("max"), 0);
                    long memHeapUsed = vmProps.getLong(id.resolve("Usage").resolve("used"), 0);
                    long memHeapCommitted = vmProps.getLong(id.resolve("Usage").resolve("committed"), 0);
                    rollValue(JvmOnUtils.percent(memHeapUsed, memHeapMax), k0TF.format(memHeapUsed));
                    setLabelText("Used:{0} Committed:{1} Max:{2}",
                            k0TF.format(memHeapUsed),
                            k0TF.format(memHeapCommitted),
                            k0TF.format(memHeapMax)
                    );
                }
            });
        }
        addComponent(tabbedPane.setLayoutData(new GridCell("<*+! >.")));
        // The grid has two columns, so components go in as label/value pairs, and the empty labels
        // keep the pairs aligned.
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
        leftDetailsPanel.addComponent(new Label("27.823 seconds on ParNew (1,979 collections)"));
        leftDetailsPanel.addComponent(new Label(""));
        leftDetailsPanel.addComponent(new Label("12.310 seconds on ConcurrentMarkSweep (28 collections)"));
        addComponent(leftDetailsPanel.setLayoutData(new GridCell("<==+>"))
                .withBorder(Borders.singleLine("Details")));
        {
            memDetails = new VBarChartAndLabel(10, 30) {
                {
                    // Reserves eight slots: 0 for heap, 1 for non-heap, and 2 onward for the pools
                    // in POOL_NAMES order.
                    getChart().setMinValuesCount(2 + POOL_NAMES.length);
                    getChart().setShowLegend(true);
                }

                @Override
                public void update(ExtendedMap<JvmOnParam, Object> vmProps) {
                    // A null map leaves the chart as it was.
                    if (vmProps == null) {
                        return;
                    }
                    // memDetails is this same chart; the field is assigned in the constructor,
                    // before any update can run.
                    memDetails.getChart().setValue(0,
                            JvmOnUtils.percent(vmProps.getLong(JvmOnParam.of("java.lang:type=Memory", "HeapMemoryUsage", "used")), vmProps.getLong(JvmOnParam.of("java.lang:type=Memory", "HeapMemoryUsage", "max"))),
                            k0TF.format(vmProps.getLong(JvmOnParam.of("java.lang:type=Memory", "HeapMemoryUsage", "used")))
                    );
                    memDetails.getChart().setValue(1,
                            JvmOnUtils.percent(vmProps.getLong(JvmOnParam.of("java.lang:type=Memory", "NonHeapMemoryUsage", "used")), vmProps.getLong(JvmOnParam.of("java.lang:type=Memory", "NonHeapMemoryUsage", "max"))),
                            k0TF.format(vmProps.getLong(JvmOnParam.of("java.lang:type=Memory", "NonHeapMemoryUsage", "used")))
                    );
                    // Pool i goes to slot i + 2, after the heap and non-heap slots.
                    for (int i = 0; i < POOL_NAMES.length; i++) {
                        JvmOnParam id = JvmOnParam.of("java.lang:type=MemoryPool").set("name", POOL_NAMES[i]);
                        long memHeapMax = vmProps.getLong(id.resolve("Usage").resolve("max"), 0);
                        long memHeapUsed = vmProps.getLong(id.resolve("Usage").resolve("used"), 0);
                        memDetails.getChart().setValue(i + 2, JvmOnUtils.percent(memHeapUsed, memHeapMax),
                                k0TF.format(memHeapUsed)
                        );
                    }
                }
            };
            addComponent(memDetails.setLayoutData(new GridCell("<=+>."))
                    .withBorder(Borders.singleLine("Pools")));
        }
    }

    @Override
    public void update(ExtendedMap<JvmOnParam, Object> vmProps) {
        // The cast holds because every tab added in the constructor is a VBarChartAndLabel.
        int size = tabbedPane.size();
        for (int i = 0; i < size; i++) {
            VBarChartAndLabel tabComponent = (VBarChartAndLabel) tabbedPane.getTabComponent(i);
            tabComponent.update(vmProps);
        }
        memDetails.update(vmProps);
    }

    @Override
    public void reset() {
        int size = tabbedPane.size();
        for (int i = 0; i < size; i++) {
            VBarChartAndLabel tabComponent = (VBarChartAndLabel) tabbedPane.getTabComponent(i);
            tabComponent.reset();
        }
    }
}
