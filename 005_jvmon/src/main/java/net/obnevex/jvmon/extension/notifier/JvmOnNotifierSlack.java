/*
 * Sends alerts to Slack by posting JSON to a webhook, and keeps a local text copy of each message.
 * parse reads the notifier's keys, and configure loads the default body and subject and, when
 * sendTest is set, sends a test message straight away. prepareInfo picks a new folder for each
 * notification through NPathPatternRollHelper and names the files inside it. onFireNotifications
 * writes the details there, chooses the template and subject, and calls sendMessage. sendMessage
 * writes the text file and then posts from a new thread, unless test mode only logs.
 */
package net.obnevex.jvmon.extension.notifier;

import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.obnevex.jvmon.api.commands.dump.JvmOnCommandContext;
import net.obnevex.jvmon.api.expr.MessageEvaluator;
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
import net.obnevex.nuts.elem.NElement;
import net.obnevex.nuts.io.NOut;
import net.obnevex.nuts.io.NPath;
import net.obnevex.nuts.io.NPathRenameOptions;
import net.obnevex.nuts.net.NHttpCode;
import net.obnevex.nuts.net.NWebCli;
import net.obnevex.nuts.text.NMsg;
import net.obnevex.nuts.util.NBlankable;
import net.obnevex.nuts.util.NMaps;
import net.obnevex.nuts.util.NStringUtils;
import net.obnevex.nuts.util.NUtils;

public class JvmOnNotifierSlack extends JvmOnNotifierBase {

    /**
     * Both are filled and trimmed in configure and are used when no other template or subject is
     * set.
     */
    private String defaultMessageTextTemplate;
    private String defaultMessageSubject;

    @Override
    public String[] names() {
        return new String[]{"slack"};
    }

    @Override
    public Class<? extends JvmOnNotifierConfig>[] configTypes() {
        return new Class[]{JvmOnNotifierSlackConfig.class};
    }

    @Override
    public JvmOnNotifierConfig parse(NElement element) {
        JvmOnNotifierSlackConfig c = new JvmOnNotifierSlackConfig();
        c.enabled	 = JvmOnTsonUtils.booleanArg(element.asListContainer().get(), "enabled");
        // sendTest falls back to false when the argument value is null, which is what configure
        // checks.
        c.sendTest	 = NUtils.firstNonNull(JvmOnTsonUtils.booleanArg(element.asListContainer().get(), "sendTest"),false);
        c.type = names()[0];
        c.username = JvmOnTsonUtils.stringArg(element.asListContainer().get(), "username");
        c.webhook = JvmOnTsonUtils.stringArg(element.asListContainer().get(), "webhook");
        c.channel = JvmOnTsonUtils.stringArg(element.asListContainer().get(), "channel");
        c.iconEmoji = JvmOnTsonUtils.stringArg(element.asListContainer().get(), "iconEmoji");
        c.messageTemplateFile = JvmOnTsonUtils.stringArg(element.asListContainer().get(), "messageTemplateFile");
        c.messageTemplate = JvmOnTsonUtils.stringArg(element.asListContainer().get(), "messageTemplate");
        c.messageSubject = JvmOnTsonUtils.stringArg(element.asListContainer().get(), "messageSubject");

        c.connectionTimeout	 = JvmOnTsonUtils.intArg(element.asListContainer().get(), "connectionTimeout");
        c.dry	 = JvmOnTsonUtils.booleanArg(element.asListContainer().get(), "dry");
        c.enabled	 = JvmOnTsonUtils.booleanArg(element.asListContainer().get(), "enabled");
        c.id	 = JvmOnTsonUtils.stringArg(element.asListContainer().get(), "id");
        c.minInterval	 = JvmOnTsonUtils.stringArg(element.asListContainer().get(), "minInterval");
        c.type = names()[0];
        c.output	 = JvmOnTsonUtils.stringArg(element.asListContainer().get(), "output");
        c.fileName	 = JvmOnTsonUtils.stringArg(element.asListContainer().get(), "fileName");
        return c;
    }

    @Override
    public void configure(JvmOnNotifierConfig configNotifier, JvmOnCommandContext context, Map<String, Object> varMap, ItemLocation location) {
        super.configure(configNotifier, context, varMap, location);
        // trim drops whitespace at either end of the resource, including a final newline.
        defaultMessageTextTemplate=JvmOnUtils.loadURLAsString(getClass().getResource("/net/obnevex/jvmon/alert-body-template.txt")).trim();
        defaultMessageSubject=JvmOnUtils.loadURLAsString(getClass().getResource("/net/obnevex/jvmon/alert-subject-template.txt")).trim();

        JvmOnNotifierSlackConfig config1 = (JvmOnNotifierSlackConfig) config;
        // The test message uses a random uuid and a null tracker and goes through sendMessage, so
        // in test mode it is only written locally and logged.
        if(config1.sendTest){
            PreparedInfo pi = prepareInfo(UUID.randomUUID().toString(), null);
            sendMessage("TEST-SLACK", "This is a test slack message to check if the slack configuration is correct!", pi.output, pi.varsWithUuid);
        }
    }

    /**
     * Paths and variables for one notification: folder is the new per-notification folder, output
     * is the message file (sendMessage gives it a .txt extension) and details holds the log
     * details.
     */
    private static class PreparedInfo{
        public NPath folder;
        public NPath output;
        public NPath details;
        public Map<String, Object> varsWithUuid;
    }

    private PreparedInfo prepareInfo(String uuid, ValuesTracker valuesTracker){
        PreparedInfo pi = new PreparedInfo();
        JvmOnNotifierSlackConfig config1 = (JvmOnNotifierSlackConfig) config;

        // Two variable maps are built, one with the uuid and one without. Both evaluators skip
        // names they cannot find and leave dates alone.
        Map<String, Object> varsWithoutUuid = vars(null, valuesTracker);
        Map<String, Object> varsWithUuid = vars(NMaps.of("uuid", uuid), valuesTracker);
        MessageEvaluator mbWithUuid = getContext().messageBuilder()
                .setProcessDates(false).setSkipNotFound(true)
                .setVariables(varsWithUuid).build();
        MessageEvaluator mbWithoutUuid = getContext().messageBuilder()
                .setProcessDates(false).setSkipNotFound(true)
                .setVariables(varsWithoutUuid).build();
        String folderName = mbWithUuid.processMessage(NStringUtils.firstNonBlank(config1.output, "events/" + names()[0]));
        // Replaced by the path of the file the context resolves for it.
        folderName = getContext().resolveFile(folderName,null,true).getPath();
        String fileName0 = NStringUtils.firstNonBlank(config1.fileName, "{{appId}}-{{serverId}}-{{timestamp}}-{{uuid}}");
        String fileNameBase = mbWithoutUuid.processMessage(fileName0);
        // fileNameBase is the pattern evaluated without the uuid variable, and fileName is that
        // result evaluated again with it; the roll helper receives the folder joined with each.
        String fileName = mbWithUuid.processMessage(fileNameBase);
        // Read once and returned by the now resolver, so every step of the helper sees the same
        // instant.
        Instant timestamp = now(valuesTracker);
        NPathPatternRollHelper messageContent=new NPathPatternRollHelper(
                folderName+"/"+fileName,
                folderName+"/"+fileNameBase
        ).setVariables(varsWithUuid).setNowResolver(()->timestamp);
        // prune runs before prepareNewFile picks the new folder, which mkdirs then creates.
        pi.folder = messageContent.prune().prepareNewFile();
        pi.folder.mkdirs();
        pi.output = pi.folder.resolve("slack-content");
        pi.details = pi.folder.resolve("slack-log.log");
        pi.varsWithUuid=varsWithUuid;
        return pi;
    }

    @Override
    public void onFireNotifications(String uuid, ValuesTracker valuesTracker, List<JvmOnNamePathEvent> events) {
        JvmOnNotifierSlackConfig config1 = (JvmOnNotifierSlackConfig) config;
        PreparedInfo pi = prepareInfo(uuid, valuesTracker);
        // The details go into the new folder under the name slack-log.log.
        LogDetails logDetails = writeLogDetails(uuid, valuesTracker, events,
                pi.details.getParent().toString(),
                pi.details.getName()
        );
        // The body is taken in order from the template file, the inline template, and the default
        // resource; the first one that is not blank wins.
        String messageTemplate = JvmOnStringUtils.firstNonBlankFromSupplier(
                ()-> JvmOnUtils.loadFileAsString(getContext(),config1.messageTemplateFile,"slack-template"),
                ()->config1.messageTemplate,
                ()->defaultMessageTextTemplate
        );
        String subject = JvmOnStringUtils.firstNonBlankFromSupplier(
                ()->config1.messageSubject,
                ()->defaultMessageSubject
        );
        // The subject is also built as a template, so it can use the same values as the body.
        sendMessage(buildMessage(subject, valuesTracker, logDetails.values), buildMessage(messageTemplate, valuesTracker, logDetails.values), pi.output, pi.varsWithUuid);
    }

    public void sendMessage(String subject, String content, NPath outputFile, Map<String, Object> vars) {
        JvmOnNotifierSlackConfig config1 = (JvmOnNotifierSlackConfig) config;
        // A file named slack-content becomes slack-content.txt.
        outputFile=outputFile.resolveSibling(NPathRenameOptions.ofExtension(".txt"));
        // Written before the test-mode check, so a local copy exists even when nothing is posted.
        outputFile.mkParentDirs().writeString(content);
        if (isTestMode()) {
            JvmOnLog.log(NMsg.ofC("[DRY] SEND SLACK '%s' TO channel=%s, username=%s",
                    subject,config1.channel,config1.username));
            return;
        }
        // The post runs on its own thread so the caller does not wait for the network; errors
        // there are printed and never reach the caller.
        new Thread(()->{
            try {
                Map<String,Object> cc=new HashMap<>();
                // Subject and body travel together in the single "text" field, separated by a
                // newline. channel, username and icon_emoji are added only when they are not
                // blank.
                cc.put("text",subject+"\n"+content);
                if(!NBlankable.isBlank(config1.channel)){
                    cc.put("channel",config1.channel);
                }
                if(!NBlankable.isBlank(config1.username)){
                    cc.put("username",config1.username);
                }
                if(!NBlankable.isBlank(config1.iconEmoji)){
                    cc.put("icon_emoji",config1.iconEmoji);
                }
                NHttpCode c = NWebCli.of().POST(config1.webhook)
                        .setContentType("application/json; charset=UTF-8")
                        .setJsonRequestBody(cc).run().getCode();
                // Only an OK response counts as sent; any other code prints the failure lines.
                if(c==NHttpCode.OK){
                    NOut.println("send-slack");
                    NOut.println("\tsubject = '" + subject + "'");
                    NOut.println("\tto = " + config1.username);
                }else{
                    NOut.println("failed send-slack");
                    NOut.println("\tsubject = '" + subject + "'");
                    NOut.println("\tto = " + config1.username);
                }
            } catch (Exception e) {
                NOut.println(NMsg.ofC("%s",e).asSevere());
                e.printStackTrace();
            }

        }).start();
    }


}
