/*
 * Turns file store sizes into monitoring values on each run. parse builds a JvmOnSourceDiskConfig
 * from a list element, and acceptRequirement adds required paths to that same config. visit reads
 * the config back and collects either the store behind each configured path or every store of the
 * default file system. It then emits five values for each store whose total size is positive. A
 * failing path is printed as an error, and the remaining paths still run.
 */
package net.obnevex.jvmon.extension.source.disk;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.file.FileStore;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.obnevex.jvmon.api.commands.dump.JvmOnSourceRequiredSource;
import net.obnevex.jvmon.api.event.JvmOnParam;
import net.obnevex.jvmon.api.extension.source.JvmOnSource;
import net.obnevex.jvmon.api.extension.source.JvmOnSourceConfig;
import net.obnevex.jvmon.api.extension.source.JvmOnSourceRunContext;
import net.obnevex.jvmon.api.util.JvmOnIterateOp;
import net.obnevex.jvmon.api.util.JvmOnTsonUtils;
import net.obnevex.jvmon.api.visitor.NamePathVisitor;
import net.obnevex.jvmon.util.JvmOnLogUtils;
import net.obnevex.jvmon.util.JvmOnStringUtils;
import net.obnevex.nuts.elem.NElement;
import net.obnevex.nuts.elem.NListContainerElement;

/**
 * Reports size figures for the file store of each configured path, named by that path, or for each
 * file store of the default file system when no path is set. It is registered under both "disk"
 * and "partition".
 */
public class JvmOnSourceDisk implements JvmOnSource {

    /**
     * When no path is set, stores whose FileStore.name() is in this set are never reported.
     * Matching is exact and case-sensitive.
     */
    private Set<String> ignoredFs= new HashSet<>(Arrays.asList("efivarfs","tmpfs","devtmpfs"));
    @Override
    public String[] names() {
        return new String[]{"disk","partition"};
    }

    @Override
    public JvmOnSourceConfig parse(NElement element) {
        NListContainerElement container = element.asListContainer().get();
        JvmOnSourceDiskConfig c = new JvmOnSourceDiskConfig();
        // The four keys are alternatives, so "paths", "partitions", "path" or "partition" all fill
        // the same array.
        c.partitions =
                JvmOnTsonUtils.stringArrayArg(
                        container,
                        "paths", "partitions", "path", "partition"
                );
        // orNull leaves enabled null when the key is absent instead of forcing true or false.
        c.enabled = JvmOnTsonUtils.booleanArg(container,"enabled").orNull();
        return c;
    }

    @Override
    public boolean acceptRequirement(JvmOnSourceConfig source, JvmOnSourceRequiredSource requiredSource) {
        // Only a disk config is changed; for any other config type nothing is touched and false is
        // returned.
        if(source instanceof JvmOnSourceDiskConfig){
            JvmOnSourceDiskConfig c = (JvmOnSourceDiskConfig) source;
            // The requirement's args are appended to the stored paths in place, so every later
            // visit also reports them.
            c.partitions= JvmOnStringUtils.appendStringArray(c.partitions,requiredSource.getArgs(),true);
            return true;
        }
        return false;
    }

    @Override
    public Class<? extends JvmOnSourceConfig>[] configTypes() {
        return new Class[]{JvmOnSourceDiskConfig.class};
    }

    @Override
    public JvmOnIterateOp visit(JvmOnSourceRunContext context) {
        // The cast relies on the context carrying the config built by parse, the only type listed
        // by configTypes.
        JvmOnSourceDiskConfig configSource = (JvmOnSourceDiskConfig) context.sourceConfig();
        NamePathVisitor visitor = context.visitor();
        // Every store is examined on each run, and each reported store gets its own group keyed by
        // its path, or by its name when no path is set. A path that has no store gives an error
        // line.
        List<Map.Entry<String, FileStore>> stores = new ArrayList<>();
        if (configSource.partitions != null && configSource.partitions.length > 0) {
            for (String path : configSource.partitions) {
                try {
                    // Each path is paired with its own store, so two paths on the same store give
                    // two groups with equal figures.
                    stores.add(Map.entry(path, Files.getFileStore(Paths.get(path))));
                } catch (Exception ex) {
                    // A path whose store cannot be resolved only prints this error line; the loop
                    // goes on with the next path.
                    context.data().getOut().println(JvmOnLogUtils.error(context.now(), context.data().getRunId(), path, "path not found"));
                }
            }
        } else {
            for (FileStore fileStore : FileSystems.getDefault().getFileStores()) {
                stores.add(Map.entry(fileStore.name(), fileStore));
            }
        }
        for (Map.Entry<String, FileStore> store : stores) {
            String name = store.getKey();
            FileStore fileStore = store.getValue();
            if(!ignoredFs.contains(name)){
                long totalSpace=0;
                long unallocatedSpace=0;
                long usableSpace=0;
                try {
                    totalSpace = fileStore.getTotalSpace();
                    usableSpace = fileStore.getUsableSpace();
                    unallocatedSpace = fileStore.getUnallocatedSpace();
                }catch (Exception ex){
                    // sizes stay at zero and the store is skipped
                }
                // Only stores with a positive total are reported, which also keeps the divisions
                // below from dividing by zero.
                if(totalSpace>0) {
                    // The quotient keeps the dividend's scale of zero and is cut to a whole
                    // number: usable 333 of total 1000 gives 33300 / 1000 = 33.3, reported as 33.
                    double usableSpacePercent = totalSpace <= 0 ? 0 :
                            BigDecimal.valueOf(usableSpace).multiply(BigDecimal.valueOf(100))
                                    .divide(BigDecimal.valueOf(totalSpace), RoundingMode.DOWN).doubleValue();
                    // Used space is total minus usable, not minus unallocated; with the same
                    // figures it is 66700 / 1000 = 66.7, reported as 66, so the two percentages
                    // can sum to less than 100.
                    double usedSpacePercent = totalSpace <= 0 ? 0 :
                            BigDecimal.valueOf(totalSpace - usableSpace).multiply(BigDecimal.valueOf(100))
                                    .divide(BigDecimal.valueOf(totalSpace), RoundingMode.DOWN).doubleValue();
                    // All five values share this base path and differ only in the resolved leaf,
                    // with the store key carried in the name attribute.
                    JvmOnParam np = JvmOnParam.parse("net.obnevex.jvmon.extensions.DiskMonitor").set("name", name);
                    visitor.visitPrimitive(np.resolve("totalSpace"), totalSpace, false);
                    visitor.visitPrimitive(np.resolve("usableSpace"), usableSpace, false);
                    visitor.visitPrimitive(np.resolve("unallocatedSpace"), unallocatedSpace, false);
                    visitor.visitPrimitive(np.resolve("usableSpacePercent"),
                            usableSpacePercent, false);
                    visitor.visitPrimitive(np.resolve("usedSpacePercent"),
                            usedSpacePercent, false);
                }
            }
        }
        return JvmOnIterateOp.CONTINUE;
    }

}
