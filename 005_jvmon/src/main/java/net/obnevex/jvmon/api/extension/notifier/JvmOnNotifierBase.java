/*
 * Buffers the name-path events seen during one visit and, when the visit ends, hands them to a
 * subclass's onFireNotifications, throttled per distinct set of condition ids. configure must run
 * first, since the other methods read the context and config it stores. Each visit then goes
 * onStartVisit, onNamePathValue repeatedly, and onEndVisit. The events list and the lastCalls map
 * carry state across those calls. Helpers build variable maps, evaluate message templates with the
 * visit start as "now", and render events as text or as a detail log file.
 */
package net.obnevex.jvmon.api.extension.notifier;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import net.obnevex.jvmon.api.commands.dump.JvmOnCommandContext;
import net.obnevex.jvmon.api.event.JvmOnEventMessage;
import net.obnevex.jvmon.api.event.NamePath;
import net.obnevex.jvmon.api.expr.MessageEvaluator;
import net.obnevex.jvmon.api.util.ItemLocation;
import net.obnevex.jvmon.api.util.JvmOnUtils;
import net.obnevex.jvmon.api.util.ValuesTracker;
import net.obnevex.jvmon.api.visitor.JvmOnNamePathEvent;
import net.obnevex.jvmon.util.JvmOnDateUtils;
import net.obnevex.jvmon.util.JvmOnLog;
import net.obnevex.nuts.io.NPath;
import net.obnevex.nuts.io.NPathRenameOptions;
import net.obnevex.nuts.text.NMsg;
import net.obnevex.nuts.util.NBlankable;
import net.obnevex.nuts.util.NStringBuilder;

public abstract class JvmOnNotifierBase implements JvmOnNotifier {

    /**
     * Cleared at each visit start and filled until the visit ends; the same list instance is
     * passed to onFireNotifications.
     */
    private List<JvmOnNamePathEvent> events = new ArrayList<>();
    private JvmOnCommandContext context;
    protected JvmOnNotifierConfig config;
    /**
     * Created lazily; maps the joined condition-id key of a visit's events to the epoch millis of
     * its last fired notification.
     */
    private Map<String, Long> lastCalls;
    private String hashString;
    protected Map<String, Object> varMap;

    public JvmOnNotifierBase() {
    }

    @Override
    public void configure(JvmOnNotifierConfig configNotifier, JvmOnCommandContext context, Map<String, Object> varMap, ItemLocation location) {
        this.config = configNotifier;
        this.context = context;
        this.varMap = varMap;
    }

    public boolean isEnabled() {
        // An unset enabled flag counts as enabled; only an explicit false disables the notifier.
        return config.enabled == null || config.enabled;
    }

    /**
     * Prefers the visit start time, so every timestamp in one visit agrees; wall-clock time is
     * used only without a tracker.
     */
    protected Instant now(ValuesTracker valuesTracker) {
        Instant now;
        if (valuesTracker != null) {
            now = valuesTracker.getStartVisitTime();
        } else {
            now = Instant.now();
        }
        return now;
    }

    /**
     * Later maps override earlier ones. The order is system properties, then appId/serverId, then
     * the config map, then varMap, then extra. For example, an "appId" in extra replaces the
     * configured one.
     */
    protected Map<String, Object> vars(Map<String, Object> extra, ValuesTracker valuesTracker) {
        Map<String, Object> allVars = new HashMap<>();
        Map<String, Object> values2 = new HashMap<>((Map) System.getProperties());
        values2.put("appId", getContext().getConfig().getAppId());
        values2.put("serverId", getContext().getConfig().getServerId());
        allVars.putAll(values2);
        Map<String, Object> m = JvmOnUtils.createMap(getContext().getConfig());
        if (m != null) {
            allVars.putAll(m);
        }
        if (varMap != null) {
            allVars.putAll(varMap);
        }
        if (extra != null) {
            allVars.putAll(extra);
        }
        return allVars;
    }

    public JvmOnCommandContext getContext() {
        return context;
    }

    @Override
    public void onStartVisit() {
        events.clear();
    }

    @Override
    public void onNamePathValue(JvmOnNamePathEvent event) {
        if (!isEnabled()) {
            return;
        }
        events.add(event);
    }

    @Override
    public final void onEndVisit(ValuesTracker valuesTracker) {
        if (!isEnabled()) {
            return;
        }
        // A visit with no events fires nothing and leaves the throttle times untouched.
        if (events.size() > 0) {
            // Throttling is measured against the visit start time, not the wall clock.
            long now = Date.from(valuesTracker.getStartVisitTime()).getTime();
            // on first call : initialize hashString
            String newHash = getEventsHash();
            if (hashString == null || newHash.equals(hashString)) {
                hashString = newHash;
            }
            long lastCall = getLastCall();
            // A missing or unparseable minInterval becomes 0, which disables throttling.
            long distinctEventInterval = JvmOnDateUtils.parseMillis(config.minInterval, TimeUnit.MILLISECONDS).orElse(0L);
            // Fires on the first occurrence of this condition set, when the interval is 0 or 1 ms,
            // or once enough time has passed. For example, with an interval of 60000, a last call
            // at 1000 and now at 50000, 49000 < 60000 and nothing fires; at now 61000 it fires.
            if (lastCall == 0 || distinctEventInterval <= 1 || (now - lastCall >= distinctEventInterval)) {
                // The time is recorded before firing, so a notification that throws still starts a
                // new throttle window.
                setLastCall(now);
                String uuid = UUID.randomUUID().toString();
                try {
                    onFireNotifications(uuid, valuesTracker, events);
                } catch (Exception ex) {
                    JvmOnLog.log(NMsg.ofC("failed to fire %s notifications : %s", names()[0], ex).asSevere());
                }
            }
        }
    }

    /**
     * Collects every non-blank condition id from all message trees with an explicit stack rather
     * than recursion. The TreeSet sorts and deduplicates, so event order does not matter. For
     * example, ids b, a, b give "a;b". All events without ids share one key.
     */
    private String getEventsHash() {
        TreeSet<String> all = new TreeSet<>();
        Stack<JvmOnEventMessage> s = new Stack<>();
        for (JvmOnNamePathEvent v : events) {
            JvmOnEventMessage m = v.getMessages();
            if (m != null) {
                s.push(m);
            }
        }
        while (!s.isEmpty()) {
            JvmOnEventMessage m = s.pop();
            String cid = m.getConditionId();
            if (!NBlankable.isBlank(cid)) {
                all.add(cid);
            }
            List<JvmOnEventMessage> children = m.getChildren();
            if (children != null) {
                for (JvmOnEventMessage child : children) {
                    if (child != null) {
                        s.push(child);
                    }
                }
            }
        }
        return String.join(";", all);
    }

    public abstract void onFireNotifications(String uuid, ValuesTracker valuesTracker, List<JvmOnNamePathEvent> events);

    /**
     * A null template gives an empty string. Caller values override system properties and
     * appId/serverId. The bound method reference needs a non-null valuesTracker and supplies the
     * visit start as the evaluator's current time.
     */
    public String buildMessage(String message, ValuesTracker valuesTracker, Map<String, Object> values) {
        if (message == null) {
            return "";
        }
        Map<String, Object> values2 = new HashMap<>((Map) System.getProperties());
        values2.put("appId", getContext().getConfig().getAppId());
        values2.put("serverId", getContext().getConfig().getServerId());
        if (values != null) {
            values2.putAll(values);
        }
        MessageEvaluator b = context.messageBuilder()
                .setProcessDates(true)
                .setVariables(values2)
                .setNowSupplier(valuesTracker::getStartVisitTime)
                .setProcessExpressions(true)
                .build();
        return b.processMessage(message);
    }

    /**
     * The PrintStream and the String both use the platform default charset, so the bytes decode
     * the same way they were written.
     */
    public String writeLogToString(String uuid, ValuesTracker valuesTracker, List<JvmOnNamePathEvent> events, boolean header) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        PrintStream ps = new PrintStream(o);
        writeLog(uuid, valuesTracker, events, ps, header);
        ps.flush();
        return new String(o.toByteArray());
    }

    /**
     * For each event, writes its message tree at a two-tab base indent. If it has values, it adds
     * a line break and then each value as " ; path=value". Every event ends with a newline.
     */
    public void writeLog(String uuid, ValuesTracker valuesTracker, List<JvmOnNamePathEvent> events, PrintStream out, boolean header) {
        Instant date = valuesTracker.getStartVisitTime();
        if (header) {
            out.println("==========================================");
            out.println("ALERT <" + uuid + "> : <" + getContext().getConfig().getAppId() + "/" + getContext().getConfig().getServerId() + "> " + JvmOnUtils.formatTimeStamp(date));
        }
        for (JvmOnNamePathEvent event : events) {
            NStringBuilder sb = new NStringBuilder();
            if (event.getMessages() != null) {
                writeLog_EventMessage(event.getMessages(), sb, "\t\t");
            }
            if (event.getEventValues().size() > 0) {
                sb.println("");
            }
            for (Map.Entry<NamePath, Object> ev : event.getEventValues().entrySet()) {
                sb.append(" ; ").append(ev.getKey()).append("=").append(ev.getValue());
            }
            sb.println();
            out.print(sb);
        }
    }

    /**
     * Renders a message tree recursively, prefixing non-blank condition ids as "[id] ". PLAIN
     * writes its text. LIST writes its children at the same indent, one per line. AND and OR start
     * a new line, indent their children two more spaces, and put an "AND"/"OR" line between them.
     * Types outside these four write nothing.
     */
    private void writeLog_EventMessage(JvmOnEventMessage msg, NStringBuilder sb, String indent) {
        String condId = msg.getConditionId();
        if (!NBlankable.isBlank(condId)) {
            condId = "[" + condId + "] ";
        } else {
            condId = "";
        }
        switch (msg.getType()) {
            case PLAIN:
                sb.append(indent).append(condId + msg.getPlain());
                break;
            case LIST: {
                List<JvmOnEventMessage> children = msg.getChildren();
                for (int i = 0; i < children.size(); i++) {
                    if (i > 0) {
                        sb.println();
                    }
                    JvmOnEventMessage child = children.get(i);
                    writeLog_EventMessage(child, sb, indent);
                }
                break;
            }
            case AND: {
                List<JvmOnEventMessage> children = msg.getChildren();
                sb.println();
                for (int i = 0; i < children.size(); i++) {
                    if (i > 0) {
                        sb.println(indent + condId + "AND");
                        sb.println();
                    }
                    JvmOnEventMessage child = children.get(i);
                    writeLog_EventMessage(child, sb, indent + "  ");
                }
                break;
            }
            case OR: {
                List<JvmOnEventMessage> children = msg.getChildren();
                sb.println();
                for (int i = 0; i < children.size(); i++) {
                    if (i > 0) {
                        sb.println(indent + condId + "OR");
                        sb.println();
                    }
                    JvmOnEventMessage child = children.get(i);
                    writeLog_EventMessage(child, sb, indent + "  ");
                }
                break;
            }
        }
    }

    /**
     * Dumps every name path the tracker holds with its value, one tab-indented line each, after an
     * optional dotted header.
     */
    public void writeLogDetails(String uuid, ValuesTracker namePathObjectMap, List<JvmOnNamePathEvent> events,
            PrintStream out, boolean header) {
        Instant date = namePathObjectMap.getStartVisitTime();
        if (header) {
            out.println("..........................................");
            out.println("ALERT LOG <" + uuid + "> : <" + getContext().getConfig().getAppId() + "/" + getContext().getConfig().getServerId() + "> " + JvmOnUtils.formatTimeStamp(date));
        }
        for (NamePath namePath : namePathObjectMap.allKeySet()) {
            Object v = namePathObjectMap.getAllValue(namePath);
            out.println("\t" + namePath + " = " + v);
        }

    }

    /**
     * Returned to subclasses so they can attach the detail file and rendered message to their
     * notifications.
     */
    protected static class LogDetails {

        public Map<String, Object> values;
        public String message;
        public String folder;
        public String file;

    }

    /**
     * Null names default to "notifier-folder" and "notifier-details". The folder is resolved, and
     * created, through the context. The file takes a "log" extension and gets its parent
     * directories created before being written.
     */
    protected LogDetails writeLogDetails(String uuid, ValuesTracker valuesTracker, List<JvmOnNamePathEvent> events,
            String messageFolder, String messageFileName) {
        LogDetails log = new LogDetails();
        if (messageFileName == null) {
            messageFileName = "notifier-details";
        }
        if (messageFolder == null) {
            messageFolder = "notifier-folder";
        }
        File localF = getContext().resolveFolder(messageFolder, true);
        NPath file = NPath.of(localF).resolve(messageFileName).resolveSibling(NPathRenameOptions.ofExtension("log")).mkParentDirs();
        // Try-with-resources closes the stream, so the file is complete before its path is handed
        // out.
        try (PrintStream ps = file.getPrintStream()) {
            writeLog(uuid, valuesTracker, events, ps, true);
            // Writes both the event summary and the full tracked-value dump into the same file.
            writeLogDetails(uuid, valuesTracker, events, ps, true);
        }
        log.file = file.toString();
        log.folder = localF.toString();
        Instant date = valuesTracker.getStartVisitTime();
        log.values = new HashMap<>();
        log.values.put("uuid", uuid);
        log.values.put("detailFilePath", log.file);
        log.values.put("appId", getContext().getConfig().getAppId());
        log.values.put("server", getContext().getConfig().getServerId());
        log.values.put("date", JvmOnUtils.formatTimeStamp(date));
        log.values.put("events", events);
        // The summary is rendered again as a string with a header and stored both in message and
        // under the "message" key.
        log.values.put("message", log.message = writeLogToString(uuid, valuesTracker, events, true));
        return log;
    }

    /**
     * Keyed by the current events' condition ids, so this must run while events still holds this
     * visit's events.
     */
    private void setLastCall(long value) {
        if (lastCalls == null) {
            lastCalls = new HashMap<>();
        }
        lastCalls.put(getEventsHash(), value);
    }

    private long getLastCall() {
        Long aLong = lastCalls == null ? null : lastCalls.get(getEventsHash());
        if (aLong == null) {
            return 0L;
        }
        return aLong;
    }

    public JvmOnNotifierConfig getConfig() {
        return config;
    }

    public boolean isTestMode() {
        Boolean test = getConfig().dry;
        // An unset dry flag means not in test mode.
        return test != null && test;
    }
}
