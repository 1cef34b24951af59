/*
 * Turns monitoring events into Slack webhook messages. parse reads the Slack settings from a
 * configuration element. configure loads the default subject and body templates and can send a
 * test message. For each notification, onFireNotificationsImpl calls prepareInfo to create a
 * per-notification folder, writes log details there, builds the subject, and has
 * prepareSlackRequest build the attachment payload. sendMessage stores that payload as JSON and
 * posts it on a background thread unless test mode is on. configure must run before any
 * notification is fired, because it fills the default-template fields that firing falls back on.
 */
package net.obnevex.jvmon.extension.notifier;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.obnevex.jvmon.api.commands.dump.JvmOnCommandContext;
import net.obnevex.jvmon.api.event.JvmOnEventMessage;
import net.obnevex.jvmon.api.event.PlainJvmOnEventMessage;
import net.obnevex.jvmon.api.expr.MessageEvaluator;
import net.obnevex.jvmon.api.expr.MessageEvaluatorBuilder;
import net.obnevex.jvmon.api.extension.notifier.JvmOnNotifierBase;
import net.obnevex.jvmon.api.extension.notifier.JvmOnNotifierConfig;
import net.obnevex.jvmon.api.util.ItemLocation;
import net.obnevex.jvmon.api.util.JvmOnTsonUtils;
import net.obnevex.jvmon.api.util.JvmOnUtils;
import net.obnevex.jvmon.api.util.ValuesTracker;
import net.obnevex.jvmon.api.visitor.JvmOnNamePathEvent;
import net.obnevex.jvmon.util.JvmOnLog;
import net.obnevex.jvmon.util.JvmOnStringUtils;
import net.obnevex.jvmon.util.NPathPatternRollHelper;
import net.obnevex.nuts.collections.NMaps;
import net.obnevex.nuts.elem.NElement;
import net.obnevex.nuts.elem.NElementWriter;
import net.obnevex.nuts.io.NPath;
import net.obnevex.nuts.io.NPathRenameOptions;
import net.obnevex.nuts.net.NHttpClient;
import net.obnevex.nuts.net.NHttpCode;
import net.obnevex.nuts.net.NHttpResponse;
import net.obnevex.nuts.text.NMsg;
import net.obnevex.nuts.util.NBlankable;
import net.obnevex.nuts.util.NStringUtils;
import net.obnevex.nuts.util.NUtils;

public class JvmOnNotifierSlack
        extends JvmOnNotifierBase {

    private String defaultMessageTextTemplate;
    /**
     * Used as the subject when the configured messageSubject is blank; it stays null until
     * configure has run.
     */
    private String defaultMessageSubject;

    public JvmOnNotifierSlack() {

    }

    @Override
    public String[] names() {
        // names()[0] is also used as the config type and as the default output folder suffix,
        // giving "events/slack".
        return new String[]{"slack"};
    }

    @Override
    public Class<? extends JvmOnNotifierConfig>[] configTypes() {
        return new Class[]{JvmOnNotifierSlackConfig.class};
    }

    @Override
    public JvmOnNotifierConfig parse(NElement element) {
        JvmOnNotifierSlackConfig c = new JvmOnNotifierSlackConfig();
        c.enabled = JvmOnTsonUtils.booleanArg(element.asListContainer().get(), "enabled").orNull();
        // sendTest is a primitive boolean, so an absent value is replaced with false before
        // assignment, which avoids unboxing a null.
        c.sendTest = NUtils.firstNonNull(JvmOnTsonUtils.booleanArg(element.asListContainer().get(), "sendTest").orNull(), false);
        c.type = names()[0];
        c.username = JvmOnTsonUtils.stringArg(element.asListContainer().get(), "username").orNull();
        c.webhook = JvmOnTsonUtils.stringArg(element.asListContainer().get(), "webhook").orNull();
        c.channel = JvmOnTsonUtils.stringArg(element.asListContainer().get(), "channel").orNull();
        c.iconEmoji = JvmOnTsonUtils.stringArg(element.asListContainer().get(), "iconEmoji").orNull();
        c.messageTemplateFile = JvmOnTsonUtils.stringArg(element.asListContainer().get(), "messageTemplateFile").orNull();
        c.messageTemplate = JvmOnTsonUtils.stringArg(element.asListContainer().get(), "messageTemplate").orNull();
        c.messageSubject = JvmOnTsonUtils.stringArg(element.asListContainer().get(), "messageSubject").orNull();
        // connectionTimeout is a primitive int, so a missing value becomes 0.
        c.connectionTimeout = JvmOnTsonUtils.intArg(element.asListContainer().get(), "connectionTimeout").orElse(0);
        c.dry = JvmOnTsonUtils.booleanArg(element.asListContainer().get(), "dry").orNull();
        c.enabled = JvmOnTsonUtils.booleanArg(element.asListContainer().get(), "enabled").orNull();
        c.id = JvmOnTsonUtils.stringArg(element.asListContainer().get(), "id").orNull();
        c.minInterval = JvmOnTsonUtils.stringArg(element.asListContainer().get(), "minInterval").orNull();
        c.minSeverity = JvmOnTsonUtils.stringArg(element.asListContainer().get(), "minSeverity").orNull();
        c.type = names()[0];
        c.output=JvmOnTsonUtils.stringArg(element.asListContainer().get(), "output").orNull();
        c.fileName = JvmOnTsonUtils.stringArg(element.asListContainer().get(), "fileName").orNull();
        return c;
    }

    @Override
    public void configure(JvmOnNotifierConfig configNotifier, JvmOnCommandContext context, Map<String, Object> varMap, ItemLocation location) {
        // The superclass runs first so that the config field read and cast below is available.
        super.configure(configNotifier, context, varMap, location);
        // Both templates come from the classpath, and trimming drops surrounding whitespace such
        // as a trailing newline.
        defaultMessageTextTemplate = JvmOnUtils.loadURLAsString(getClass().getResource("/net/obnevex/jvmon/slack/alert-body-template.txt")).trim();
        defaultMessageSubject = JvmOnUtils.loadURLAsString(getClass().getResource("/net/obnevex/jvmon/slack/alert-subject-template.txt")).trim();

        JvmOnNotifierSlackConfig slackConfig = (JvmOnNotifierSlackConfig) config;
        // The test send happens once per configure call. It uses a random uuid and no values
        // tracker, so its folder is built from variables without tracked values.
        if (slackConfig.sendTest) {
            PreparedInfo pi = prepareInfo(UUID.randomUUID().toString(), null);
            ArrayList<JvmOnNamePathEvent> evt = new ArrayList<>();
            // A synthetic event stamped with the current time carries a single "TestCondition"
            // message, so the payload shows one warning line.
            evt.add(new JvmOnNamePathEvent(
                    System.currentTimeMillis(),
                    JvmOnEventMessage.of("TestCondition", "This is a JvmOn Test Match"),
                    null,
                    new HashMap()
            ));
            // "TEST-SLACK" serves both as the logged subject and as the bold header inside the
            // Slack payload.
            sendMessage("TEST-SLACK", pi.output, prepareSlackRequest("TEST-SLACK", evt));
        }
    }

    /**
     * Holds the per-notification result of prepareInfo: the folder, the payload and log paths
     * inside it, and the variables and evaluators used to name them.
     */
    private static class PreparedInfo {

        public NPath folder;
        public NPath output;
        public NPath details;
        public Map<String, Object> varsWithUuid;
        public MessageEvaluator mbWithUuid;
        public MessageEvaluator mbWithoutUuid;
    }

    // resolves the output folder of one notification along with message evaluators with and without the uuid variable
    private PreparedInfo prepareInfo(String uuid, ValuesTracker valuesTracker) {
        PreparedInfo pi = new PreparedInfo();
        JvmOnNotifierSlackConfig slackConfig = (JvmOnNotifierSlackConfig) config;
        // Two variable maps are built so that the file-name pattern can be expanded once without
        // the uuid and once with it.
        Map<String, Object> varsWithoutUuid = vars(null, valuesTracker);
        Map<String, Object> varsWithUuid = vars(NMaps.of("uuid", uuid), valuesTracker);
        pi.mbWithUuid = getContext().messageBuilder().setProcessDates(MessageEvaluatorBuilder.DateMode.UNSUPPORTED).setSkipNotFound(true).setVariables(varsWithUuid).build();
        pi.mbWithoutUuid = getContext().messageBuilder().setProcessDates(MessageEvaluatorBuilder.DateMode.UNSUPPORTED).setSkipNotFound(true).setVariables(varsWithoutUuid).build();
        // A blank output setting falls back to "events/slack". The result is expanded with the
        // uuid variables and then resolved to a real path through the context.
        String folderName = pi.mbWithUuid.processMessage(NStringUtils.firstNonBlank(slackConfig.output, "events/" + names()[0]));
        folderName = getContext().resolveFile(folderName, null, true).getPath();
        String fileName0 = NStringUtils.firstNonBlank(slackConfig.fileName, "{{appId}}-{{serverId}}-{{timestamp}}-{{uuid}}");
        // The first pass, without the uuid, yields the base pattern handed to the roll helper. The
        // second pass, with the uuid, yields the concrete name, for example
        // "{{appId}}-{{serverId}}-{{timestamp}}-{{uuid}}".
        String fileNameBase = pi.mbWithoutUuid.processMessage(fileName0);
        String fileName = pi.mbWithUuid.processMessage(fileNameBase);
        // The instant is captured once so that every time lookup made by the roll helper sees the
        // same value.
        Instant now = now(valuesTracker);
        NPathPatternRollHelper messageContent = new NPathPatternRollHelper(folderName + "/" + fileName, folderName + "/" + fileNameBase)
                .setVariables(varsWithUuid)
                .setNowResolver(() -> now);
        // prune runs before prepareNewFile, so older entries matching the pattern are handled
        // before the new folder is created. The returned path is then used as a directory.
        pi.folder = messageContent.prune().prepareNewFile();
        pi.folder.mkdirs();
        // The payload path has no extension here; sendMessage gives it ".json".
        pi.output = pi.folder.resolve("slack-content");
        pi.details = pi.folder.resolve("slack-log.log");
        pi.varsWithUuid = varsWithUuid;
        return pi;
    }

    @Override
    public void onFireNotificationsImpl(String uuid, ValuesTracker valuesTracker, List<JvmOnNamePathEvent> events) {
        JvmOnNotifierSlackConfig slackConfig = (JvmOnNotifierSlackConfig) config;
        PreparedInfo pi = prepareInfo(uuid, valuesTracker);
        // Event details are written to slack-log.log in the same folder, and the returned values
        // feed buildMessage below.
        JvmOnNotifierBase.LogDetails logDetails = writeLogDetails(uuid, valuesTracker, events, pi.details.parent().toString(), pi.details.name());
        // The configured subject wins unless it is blank, in which case the default template is
        // used; either way it is expanded with the uuid variables.
        String subject = pi.mbWithUuid.processMessage(JvmOnStringUtils.firstNonBlankFromSupplier(() -> slackConfig.messageSubject, () -> defaultMessageSubject));
        Map<String, Object> request = prepareSlackRequest(subject, events);
        // The text from buildMessage only becomes the subject shown in the local log lines. The
        // Slack payload itself uses the plain subject computed above.
        sendMessage(buildMessage(subject, valuesTracker, logDetails.values), pi.output, request);
    }

    /**
     * Builds a single-text-field variant of the payload. startTime is never changed from the
     * current time, so the "Incident started at" line always shows the moment of the call.
     */
    Map<String, Object> prepareSlackRequestSimple(String subject, List<JvmOnNamePathEvent> events) {

        JvmOnNotifierSlackConfig slackConfig = (JvmOnNotifierSlackConfig) config;
        Map<String, Object> messageRequest = new HashMap<>();
        if (!NBlankable.isBlank(slackConfig.iconEmoji)) {
            messageRequest.put("icon_emoji", slackConfig.iconEmoji);
        }

        StringBuilder sb = new StringBuilder();
        sb.append("*" + "\uD83D\uDEA8 " + subject + "*").append("\n");
        long now = System.currentTimeMillis();
        long startTime = now;
        for (JvmOnNamePathEvent e : events) {
            for (PlainJvmOnEventMessage m : e.getMessageList()) {
                // A resolved message is checked before a matched one, so a message flagged both
                // ways is listed as resolved. A message that is neither is left out.
                if (m.isResolved()) {
                    sb.append("*" + "\u2705 " + m.getConditionId() + " resolved*" + " " + m.getText()).append("\n");
                } else if (m.isMatch()) {
                    sb.append("*" + "\u26A0 " + m.getConditionId() + "*" + " " + m.getText()).append("\n");
                }
            }
        }
        sb.append("Incident started at " + DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
                .withZone(ZoneOffset.UTC)
                .format(Instant.ofEpochMilli(startTime)) + " UTC").append("\n");
        messageRequest.put("text", sb.toString());
        return messageRequest;
    }

    /**
     * Builds one colored attachment with three mrkdwn section blocks, in order: the bold subject
     * header, one line per resolved or matched message, and the incident start time.
     */
    Map<String, Object> prepareSlackRequest(String subject, List<JvmOnNamePathEvent> events) {

        JvmOnNotifierSlackConfig slackConfig = (JvmOnNotifierSlackConfig) config;
        Map<String, Object> messageRequest = new HashMap<>();
        if (!NBlankable.isBlank(slackConfig.iconEmoji)) {
            messageRequest.put("icon_emoji", slackConfig.iconEmoji);
        }

        // startTime begins at the current time and is lowered to the earliest time of any event
        // that contributes a line. For example, with now at 2000 and listed events at 1000 and
        // 500, it ends at 500. With no listed events it stays at now.
        long now = System.currentTimeMillis();
        long startTime = now;

        List<Map<String, Object>> attachments = new ArrayList<>();
        messageRequest.put("attachments", attachments);
        Map<String, Object> oneAttachment = new HashMap<>();
        attachments.add(oneAttachment);
        List<Map<String, Object>> oneAttachmentBlocks = new ArrayList<>();
        oneAttachment.put("color", "#f25100");
        oneAttachment.put("blocks", oneAttachmentBlocks);
        oneAttachmentBlocks.add(NMaps.of("type", "section", "text", NMaps.of("type", "mrkdwn", "text", "*" + "\uD83D\uDEA8 " + subject + "*")));
        StringBuilder eventsString = new StringBuilder();
        for (JvmOnNamePathEvent e : events) {
            for (PlainJvmOnEventMessage m : e.getMessageList()) {
                if (m.isResolved()) {
                    eventsString.append("*" + "\u2705 " + m.getConditionId() + " resolved*" + " " + m.getText()).append("\n");
                    if (e.getTime() < startTime) {
                        startTime = e.getTime();
                    }
                } else if (m.isMatch()) {
                    eventsString.append("*" + "\u26A0 " + m.getConditionId() + "*" + " " + m.getText()).append("\n");
                    if (e.getTime() < startTime) {
                        startTime = e.getTime();
                    }
                }
            }
        }

        oneAttachment.put("color", "#f25100");
        oneAttachment.put("blocks", oneAttachmentBlocks);
        oneAttachmentBlocks.add(NMaps.of("type", "section", "text", NMaps.of("type", "mrkdwn", "text", eventsString.toString())));
        // The start time is formatted in UTC, so epoch millisecond 0 would read "Incident started
        // at 1970-01-01 00:00:00 UTC".
        oneAttachmentBlocks.add(NMaps.of("type", "section", "text",
                NMaps.of("type", "mrkdwn",
                        "text",
                        "Incident started at " + DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
                                .withZone(ZoneOffset.UTC)
                                .format(Instant.ofEpochMilli(startTime)) + " UTC")
                ));
        return messageRequest;
    }

    public void sendMessage(
            String subject,
            NPath outputFile,
            Map<String, Object> slackMessageRequest
    ) {
        JvmOnNotifierSlackConfig slackConfig = (JvmOnNotifierSlackConfig) config;
        // The payload is saved as a ".json" sibling of outputFile, with parent folders created
        // first. Because this happens before the test-mode check, dry runs also leave the request
        // on disk.
        outputFile = outputFile.resolveSibling(NPathRenameOptions.ofExtension(".json"));
        NElementWriter.ofPlainJson().write(slackMessageRequest, outputFile.mkParentDirs());
        // In test mode, only a DRY line is logged and no HTTP request is made.
        if (isTestMode()) {
            JvmOnLog.log(NMsg.ofC("[%s] SEND %s '%s'", NMsg.ofStyledPale("DRY"),
                    NMsg.ofStyledPrimary1("SLACK"),
                    NMsg.ofStyledString(subject)
            ));
            return;
        }
        // Each send runs on a new thread, so the caller returns immediately and never sees the
        // outcome. Success or failure only reaches the log.
        new Thread(() -> {
            try {
                NHttpResponse w = NHttpClient.of().POST(slackConfig.webhook)
                        .contentType("application/json; charset=UTF-8")
                        .jsonRequestBody(slackMessageRequest)
                        .run();
                NHttpCode c = w.statusCode();
                // Only an OK status counts as success. Any other code is logged as an error
                // together with the response body.
                if (c == NHttpCode.OK) {
                    JvmOnLog.log(NMsg.ofC("SEND %s '%s'",
                            NMsg.ofStyledPrimary1("SLACK"),
                            NMsg.ofStyledString(subject)
                    ));
                } else {
                    JvmOnLog.log(NMsg.ofC("%s SEND %s '%s' : %s %s",
                            NMsg.ofStyledPrimary1("FAILED"),
                            NMsg.ofStyledPrimary1("SLACK"),
                            NMsg.ofStyledString(subject),
                            c,
                            NMsg.ofStyledWarn(w.contentAsString())
                    ).asError());
                }

            } catch (Exception e) {
                JvmOnLog.log(NMsg.ofC("%s SEND %s '%s' : %s",
                        NMsg.ofStyledPrimary1("FAILED"),
                        NMsg.ofStyledPrimary1("SLACK"),
                        NMsg.ofStyledString(subject),
                        e
                ).asError(e));
            }
        }).start();

    }
}
