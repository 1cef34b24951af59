/*
 * Gates, throttles and formats alert batches before a subclass delivers them through
 * onFireNotificationsImpl. configure must run first, because it stores the config, command context
 * and variables that the checks, the variable builders and the log writers all read.
 * onFireNotifications checks the enabled flag and the minimum severity, then throttles per events
 * hash against a map of last send times, and only then calls the subclass, logging rather than
 * rethrowing its failures. The writeLog methods render events as text to a stream, to a string or
 * to a log file under a context folder, and return values that a subclass can feed into
 * buildMessage templates.
 */
package net.obnevex.jvmon.api.extension.notifier;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.time.Instant;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import net.obnevex.jvmon.api.commands.dump.JvmOnCommandContext;
import net.obnevex.jvmon.api.event.JvmOnEventMessage;
import net.obnevex.jvmon.api.event.JvmOnParam;
import net.obnevex.jvmon.api.expr.MessageEvaluator;
import net.obnevex.jvmon.api.expr.MessageEvaluatorBuilder;
import net.obnevex.jvmon.api.util.ItemLocation;
import net.obnevex.jvmon.api.util.JvmOnUtils;
import net.obnevex.jvmon.api.util.Severity;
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

    private JvmOnCommandContext context;
    protected JvmOnNotifierConfig config;
    /**
     * last sent time per event hash
     */
    private Map<String, Long> lastCalls;
    private String hashString;
    /**
     * Variables handed to configure; vars layers them above system properties and config fields.
     */
    protected Map<String, Object> varMap;

    @Override
    public void configure(JvmOnNotifierConfig configNotifier, JvmOnCommandContext context, Map<String, Object> varMap, ItemLocation location) {
        this.config = configNotifier;
        this.context = context;
        this.varMap = varMap;
    }

    /**
     * A null flag counts as enabled, so only an explicit false turns the notifier off.
     */
    public boolean isEnabled() {
        return config.enabled == null || config.enabled;
    }

    /**
     * Prefers the tracker's visit start time, so all timestamps of one visit agree; the wall clock
     * is used only when no tracker is given.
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

    protected Map<String, Object> vars(Map<String, Object> extra, ValuesTracker valuesTracker) {
        Map<String, Object> allVars = new HashMap<>();
        // System properties are copied into a fresh map, and appId and serverId are put after
        // them, so a system property with either name is replaced.
        Map<String, Object> sysValues = new HashMap<>((Map) System.getProperties());
        sysValues.put("appId", getContext().getConfig().getAppId());
        sysValues.put("serverId", getContext().getConfig().getServerId());
        allVars.putAll(sysValues);
        // Later putAll calls win on equal keys: system values, then config fields, then
        // configured vars, then the extra values.
        Map<String, Object> configMap = JvmOnUtils.createMap(getContext().getConfig());
        if (configMap != null) {
            allVars.putAll(configMap);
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
    public void onFireNotifications(String uuid, ValuesTracker valuesTracker, List<JvmOnNamePathEvent> events, String eventsHash) {
        if (!isEnabled()) {
            return;
        }
        if (!acceptsSeverity(events)) {
            return;
        }
        // "Now" is the visit start time, not the clock, so every batch of one visit is throttled
        // against the same instant; valuesTracker must not be null here.
        long now = Date.from(valuesTracker.getStartVisitTime()).getTime();
        long lastCall = getLastCall(eventsHash);
        // When parseMillis yields no value the interval becomes 0, which turns throttling off.
        long distinctEventInterval = JvmOnDateUtils.parseMillis(config.minInterval,
                TimeUnit.MILLISECONDS).orElse(0L);
        // Sends when this hash was never sent, when the interval is at most 1 ms, or when enough
        // time has passed; with minInterval 60000, a last send at 100000 and a visit at 130000,
        // the batch is skipped, while a visit at 160000 sends it. The time is recorded before the
        // send, so a send that throws still counts against the interval.
        if (lastCall == 0 || distinctEventInterval <= 1 || (now - lastCall) >= distinctEventInterval) {
            setLastCall(now, eventsHash);
            try {
                onFireNotificationsImpl(uuid, valuesTracker, events);
            } catch (Exception ex) {
                // Errors are logged with the first of names() and swallowed, so the caller keeps
                // running.
                JvmOnLog.log(NMsg.ofC("failed to fire %s notifications : %s", names()[0], ex).asSevere());
            }
        }

    }

    /**
     * Passes when any non-null event ranks at or above minSeverity. With a blank minimum
     * everything passes; with a minimum set, an empty or all-null list fails.
     */
    protected boolean acceptsSeverity(List<JvmOnNamePathEvent> events) {
        String min = config == null ? null : config.minSeverity;
        if (NBlankable.isBlank(min)) {
            return true; // default: accept all
        }
        int minRank = Severity.rank(min);
        for (JvmOnNamePathEvent event : events) {
            if (event == null) {
                continue;
            }
            int r = Severity.rank(event.getSeverity());
            if (r >= minRank) {
                return true; // at least one event with required level
            }
        }
        return false;
    }

    public abstract void onFireNotificationsImpl(String uuid, ValuesTracker valuesTracker, List<JvmOnNamePathEvent> events);

    /**
     * Builds variables like vars but without config fields or configured vars: system properties,
     * then appId and serverId, then the given values, each layer winning over the one before. A
     * null message gives an empty string, and dates in the message take the visit start time as
     * now.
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
        MessageEvaluator evaluator = context.messageBuilder()
                .setProcessDates(MessageEvaluatorBuilder.DateMode.USER)
                .setVariables(values2)
                .setNowSupplier(valuesTracker::getStartVisitTime)
                .setProcessExpressions(true)
                .build();
        String r = evaluator.processMessage(message);
        return r;
    }

    /**
     * Both the PrintStream and toString use the platform default charset, so the bytes decode back
     * to the same text.
     */
    public String writeLogToString(String uuid, ValuesTracker valuesTracker, List<JvmOnNamePathEvent> events, boolean header) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        PrintStream ps = new PrintStream(bytes);
        writeLog(uuid, valuesTracker, events, ps, header);
        ps.flush();
        return bytes.toString();
    }

    public void writeLog(String uuid, ValuesTracker valuesTracker, List<JvmOnNamePathEvent> events, PrintStream out, boolean header) {
        Instant date = valuesTracker.getStartVisitTime();
        if (header) {
            out.println("==========================================");
            out.println("ALERT <" + uuid + "> : <" + getContext().getConfig().getAppId() + "/" + getContext().getConfig().getServerId() + ">" + " " + JvmOnUtils.formatTimeStamp(date));
        }
        // Each event prints its message tree, then on a new line its values as " ; key=value"
        // pairs, e.g. " ; cpu=0.93 ; heap=812".
        for (JvmOnNamePathEvent event : events) {
            NStringBuilder sb = NStringBuilder.of();
            writeLog_EventMessage(event.getMessages(), sb, "\t\t");
            if (event.getEventValues().size() > 0) {
                sb.println("");
            }
            for (Map.Entry<JvmOnParam, Object> entry : event.getEventValues().entrySet()) {
                sb.append(" ; ").append(entry.getKey()).append("=").append(entry.getValue());
            }
            sb.println();
            out.print(sb);
        }
    }

    /**
     * Renders a message tree recursively: a PLAIN leaf prints at the current indent with its
     * condition id and a RESOLVED marker; LIST children follow each other at the same indent, one
     * per line; AND and OR children start on a new line, are indented two more spaces and are
     * separated by the operator word. Any other type prints nothing.
     */
    private void writeLog_EventMessage(JvmOnEventMessage msg, NStringBuilder sb, String indent) {
        String condId = msg.getConditionId();
        if (!NBlankable.isBlank(condId)) {
            // A condition id "c1" becomes the prefix "[c1] "; a blank id adds no prefix.
            condId = "[" + condId + "] ";
        } else {
            condId = "";
        }
        switch (msg.getType()) {
            case PLAIN: {
                // A resolved leaf is marked, so a resolution does not read as a new alert.
                sb.append(indent).append(condId + (msg.isResolved() ? "RESOLVED " : "") + msg.getPlain());
                break;
            }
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
            default:
                break;
        }
    }

    public void writeLogDetails(String uuid, ValuesTracker valuesTracker, List<JvmOnNamePathEvent> events, PrintStream out, boolean header) {
        Instant date = valuesTracker.getStartVisitTime();
        if (header) {
            out.println("..........................................");
            out.println("ALERT LOG <" + uuid + "> : <" + getContext().getConfig().getAppId() + "/" + getContext().getConfig().getServerId() + ">" + " " + JvmOnUtils.formatTimeStamp(date));
        }
        // Setting the system property jvmon.alert.detailValues to "all", in any case, dumps every
        // tracked value; any other setting prints only the values carried by the events.
        if ("all".equalsIgnoreCase(System.getProperty("jvmon.alert.detailValues"))) {
            for (JvmOnParam jvmOnParam : valuesTracker.allKeySet()) {
                Object value = valuesTracker.getAllValue(jvmOnParam);
                out.println("\t" + jvmOnParam + " = " + value);
            }
        } else {
            // Keyed by the string form of each parameter, the TreeMap sorts lines by name and
            // keeps one line per name; when two events hold the same name, the later event's value
            // is printed.
            Map<String, Object> values = new TreeMap<>();
            for (JvmOnNamePathEvent event : events) {
                if (event.getEventValues() != null) {
                    for (Map.Entry<JvmOnParam, Object> entry : event.getEventValues().entrySet()) {
                        values.put(String.valueOf(entry.getKey()), entry.getValue());
                    }
                }
            }
            for (Map.Entry<String, Object> entry : values.entrySet()) {
                out.println("\t" + entry.getKey() + " = " + entry.getValue());
            }
        }

    }

    /**
     * Result of writing a detail file: the file path, its folder, the rendered summary message,
     * and a variable map for message templates.
     */
    protected static class LogDetails {

        public Map<String, Object> values;
        public String message;
        public String folder;
        public String file;
    }

    /**
     * Writes the summary and the detail section into one log file, then returns the file's
     * location together with template variables. Null arguments fall back to the names
     * notifier-folder and notifier-details.
     */
    protected LogDetails writeLogDetails(String uuid, ValuesTracker valuesTracker, List<JvmOnNamePathEvent> events, String messageFolder, String messageFileName) {
        LogDetails log = new LogDetails();
        if (messageFileName == null) {
            messageFileName = "notifier-details";
        }
        if (messageFolder == null) {
            messageFolder = "notifier-folder";
        }
        File localF = getContext().resolveFolder(messageFolder, true);

        // The file name is given a log extension, and its parent folders are created before the
        // stream opens.
        NPath file = NPath.of(localF)
                .resolve(messageFileName)
                .resolveSibling(NPathRenameOptions.ofExtension("log"))
                .mkParentDirs();
        // Try-with-resources closes the stream, so the file is complete before its path is
        // returned.
        try (PrintStream ps = file.getPrintStream()) {
            writeLog(uuid, valuesTracker, events, ps, true);
            writeLogDetails(uuid, valuesTracker, events, ps, true);
        }
        log.file = file.toString();
        log.folder = localF.toString();
        Instant date = valuesTracker.getStartVisitTime();
        log.values = new HashMap<>();
        log.values.put("uuid", uuid);
        log.values.put("detailFilePath", log.file);
        log.values.put("appId", getContext().getConfig().getAppId());
        // This map uses the key "server", while vars and buildMessage use "serverId".
        log.values.put("server", getContext().getConfig().getServerId());
        log.values.put("date", JvmOnUtils.formatTimeStamp(date));
        log.values.put("events", events);
        // The summary is rendered a second time into a string and stored both in the message field
        // and in the map.
        log.values.put("message", log.message = writeLogToString(uuid, valuesTracker, events, true));
        return log;
    }

    private void setLastCall(long lastCall, String eventsHash) {
        // The map is created on the first send.
        if (lastCalls == null) {
            lastCalls = new HashMap<>();
        }
        lastCalls.put(eventsHash, lastCall);
    }

    private long getLastCall(String eventsHash) {
        // 0 stands for "never sent for this hash", which onFireNotifications treats as a reason to
        // send now.
        Long lastCallValue = lastCalls == null ? null : lastCalls.get(eventsHash);
        if (lastCallValue == null) {
            return 0L;
        }
        return lastCallValue;
    }

    public JvmOnNotifierConfig getConfig() {
        return config;
    }

    /**
     * A null dry flag counts as false, so test mode is only on when the flag is set to true.
     */
    public boolean isTestMode(){
        Boolean test = getConfig().dry;
        return test!=null && test;
    }
}
