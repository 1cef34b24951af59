/*
 * Keeps per-name timing counters in memory and reports disk usage for the default file system.
 * Lookups and snapshots lock the counters map, but TimeData.inc runs after that lock is released.
 * getDiskInfo does not touch the counters: it first maps store names to a root path, then builds
 * one attribute map per file store, skipping pseudo file systems by name.
 */
package net.obnevex.jvmon.exporter;

import java.nio.file.FileStore;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class JvmOnPerfCounterMem implements JvmOnPerfCounter {

    /**
     * Store names left out of getDiskInfo; matching is exact and case-sensitive.
     */
    private static Set<String> ignoredStores = new HashSet<>(Arrays.asList(
            "proc", "sysfs", "devtmpfs", "securityfs", "tmpfs", "devpts", "cgroup", "cgroup2",
            "pstore", "efivarfs", "ramfs", "bpf", "configfs", "hugetlbfs", "mqueue",
            "gvfsd-fuse", "tracefs", "fusectl", "systemd", "systemd-1",
            "systemd-2", "systemd-3", "debugfs", "binfmt_misc"
    ));

    private final Map<String, TimeData> counters = new HashMap<>();

    @Override
    public void inc(String name, long time, boolean err) {
        forName(name).inc(time, err);
    }

    public Map<String, Map<String, Object>> getDiskInfo() {
        Map<String, Map<String, Object>> r = new HashMap<>();

        FileSystem aDefault = FileSystems.getDefault();
        Map<String, String> storeToPath = new HashMap<>();
        // Only root directories get a path; when several roots share a store, computeIfAbsent
        // keeps the first root seen.
        for (Path root : aDefault.getRootDirectories()) {
            FileStore store = null;
            try {
                store = Files.getFileStore(root);
            } catch (Exception e) {
            }
            if (store != null) {
                String name = store.name();
                storeToPath.computeIfAbsent(name, k -> root.toString());
            }
        }

        for (FileStore store : aDefault.getFileStores()) {
            String name = store.name();
            if (ignoredStores.contains(name)) {
                continue;
            }
            // -1 marks a size that could not be read; each key is added only when its getter
            // succeeds.
            long usableSpace = -1;
            long totalSpace = -1;
            long unallocatedSpace = -1;
            Double usableSpacePercent = Double.NaN;
            Map<String, Object> storeMap = new HashMap<>();
            String p=storeToPath.get(name);
            if(p!=null) {
                storeMap.put("path",p);
            }
            try {
                storeMap.put("usableSpace", usableSpace = store.getUsableSpace());
            } catch (Exception e) {
            }
            try {
                storeMap.put("totalSpace", totalSpace = store.getTotalSpace());
            } catch (Exception e) {
            }
            try {
                storeMap.put("unallocatedSpace", unallocatedSpace = store.getUnallocatedSpace());
            } catch (Exception e) {
            }
            // Usable over total times 100, e.g. 25 GB usable of 100 GB gives 25.0; omitted when
            // total is 0 or usable is unknown.
            if (usableSpace >= 0 && totalSpace > 0) {
                storeMap.put("usableSpacePercent", (usableSpacePercent = (((double) usableSpace) / ((double) totalSpace)) * 100));
            }
            // Stores with the same name overwrite each other, so the last one listed wins.
            r.put(String.valueOf(name), storeMap);
        }

        return r;
    }

    public Map<String, Map<String, Object>> getHits() {
        Map<String, Map<String, Object>> cc = new HashMap<>();
        synchronized (counters) {
            for (Map.Entry<String, TimeData> entry : counters.entrySet()) {
                cc.put(entry.getKey(), entry.getValue().toMap());
            }
        }
        return cc;
    }

    public TimeData forName(String s) {
        synchronized (counters) {
            return counters.computeIfAbsent(s, x -> new TimeData(x));
        }
    }

}
