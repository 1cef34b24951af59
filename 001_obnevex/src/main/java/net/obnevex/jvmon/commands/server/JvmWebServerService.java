/*
 * Builds the variable map for a plot template. It groups every numeric-history parameter under its
 * parent and describes each one as a leaf with path, quote-escaped path, label and a fresh random
 * id. It then adds the history window size, a single plot id and the app and server ids. Extra
 * variables from the command are merged last, and only for keys not yet present, so they cannot
 * override computed entries.
 */
package net.obnevex.jvmon.commands.server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.obnevex.jvmon.api.event.JvmOnParam;
import net.obnevex.jvmon.service.JvmOnService;
import net.obnevex.nuts.collections.NMaps;

public class JvmWebServerService {
    private JvmOnServerCommand command;
    private JvmOnService service;

    public JvmWebServerService(JvmOnServerCommand command,JvmOnService service) {
        this.command = command;
        this.service=service;
    }

    public Map<String, Object> buildPlotVars() {
        Map<String, Object> vars = new LinkedHashMap<>();
        // Build grouped structure
        Map<JvmOnParam, List<JvmOnParam>> grouped = new LinkedHashMap<>();
        // The LinkedHashMap keeps groups and leaves in the history map's iteration order.
        for (Map.Entry<JvmOnParam, List<TimedValue>> e :
                service.findNumericHistory().entrySet()) {
            JvmOnParam np = e.getKey();
            JvmOnParam parent = np.getParent();
            // Parameters without a parent all share the EMPTY group key.
            if (parent == null) {
                parent=JvmOnParam.EMPTY;
            }
            grouped.computeIfAbsent(parent, k -> new ArrayList<>()).add(np);
        }

        // Convert to template-friendly structure
        List<Map<String, Object>> groups = new ArrayList<>();
        for (Map.Entry<JvmOnParam, List<JvmOnParam>> g : grouped.entrySet()) {
            List<Map<String, Object>> leaves = new ArrayList<>();
            for (JvmOnParam leaf : g.getValue()) {
                leaves.add(NMaps.of(
                        "path", leaf.toString(),
                        "escapedPath", leaf.toString().replace("\"", "&quot;"),
                        "label", leaf.getLastString(),
                        "id", "I" + UUID.randomUUID().toString().replace("-", "")
                ));
            }
            groups.add(NMaps.of(
                    "group", g.getKey().toString(),
                    "paths", leaves
            ));
        }
        vars.put("groups", groups);

        vars.put("windowMillis", service.getMaxHistorySize());
        vars.put("plotIds", Collections.singletonList("plot-1"));
        vars.put("appId", command.getAppId());
        vars.put("serverId", command.getServerId());
        if (command.getVars() != null) {
            for (Map.Entry<Object, Object> e : command.getVars().entrySet()) {
                // A key that is not a String throws ClassCastException here.
                String k = (String) e.getKey();
                if(!vars.containsKey(k)){
                    vars.put(k, e.getValue());
                }
            }
        }
        return vars;
    }
}
