/*
 * Appends each alert's summary and details to a local log file. parse reads the notifier's keys
 * into a JvmOnNotifierLogConfig. onFireNotificationsImpl works out a folder and file name from
 * templates, opens the file for appending, has RollingLogFolder limit the files in that folder,
 * and then writes both the summary and the details to the same stream. The stream is closed in a
 * finally, and any failure is logged as an error instead of being thrown.
 */
package net.obnevex.jvmon.extension.notifier;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.List;
import java.util.Map;

import net.obnevex.jvmon.api.expr.MessageEvaluator;
import net.obnevex.jvmon.api.extension.notifier.JvmOnNotifierBase;
import net.obnevex.jvmon.api.extension.notifier.JvmOnNotifierConfig;
import net.obnevex.jvmon.api.util.JvmOnTsonUtils;
import net.obnevex.jvmon.api.util.JvmOnUtils;
import net.obnevex.jvmon.api.util.ValuesTracker;
import net.obnevex.jvmon.api.visitor.JvmOnNamePathEvent;
import net.obnevex.jvmon.util.JvmOnLog;
import net.obnevex.nuts.elem.NElement;
import net.obnevex.nuts.io.NPath;
import net.obnevex.nuts.text.NMsg;
import net.obnevex.nuts.collections.NMaps;
import net.obnevex.nuts.util.NStringUtils;

public class JvmOnNotifierLog extends JvmOnNotifierBase {

    @Override
    public String[] names() {
        return new String[]{"log"};
    }

    @Override
    public Class<? extends JvmOnNotifierConfig>[] configTypes() {
        return new Class[]{JvmOnNotifierLogConfig.class};
    }

    @Override
    public JvmOnNotifierConfig parse(NElement element) {
        JvmOnNotifierLogConfig c = new JvmOnNotifierLogConfig();
        c.output	 = JvmOnTsonUtils.stringArg(element.asListContainer().get(), "output").orNull();
        c.fileName	 = JvmOnTsonUtils.stringArg(element.asListContainer().get(), "fileName").orNull();
        // 0 when absent; onFireNotificationsImpl then uses 5.
        c.maxFiles	 = JvmOnTsonUtils.intArg(element.asListContainer().get(), "maxFiles").orElse(0);
        c.dry	 = JvmOnTsonUtils.booleanArg(element.asListContainer().get(), "dry").orNull();
        c.enabled	 = JvmOnTsonUtils.booleanArg(element.asListContainer().get(), "enabled").orNull();
        c.id	 = JvmOnTsonUtils.stringArg(element.asListContainer().get(), "id").orNull();
        c.minInterval	 = JvmOnTsonUtils.stringArg(element.asListContainer().get(), "minInterval").orNull();
        c.type = names()[0];
        return c;
    }

    @Override
    public void onFireNotificationsImpl(String uuid, ValuesTracker valuesTracker,
                                    List<JvmOnNamePathEvent> events) {

        JvmOnNotifierLogConfig config1 = (JvmOnNotifierLogConfig) config;
        PrintStream out=null;
        // Set only once the stream has been opened, so the finally closes only a stream this
        // method created.
        boolean closeOut = false;
        try {
            try {
                Map<String, Object> vars = vars(NMaps.of("uuid", uuid), valuesTracker);
                MessageEvaluator mb = getContext().messageBuilder()
                        .setProcessDates(true)
                        .setVariables(vars)
                        .build();
                // Without an output key the folder is "events/log", because names()[0] is "log".
                // The default file name joins the app id, server id and a timestamp.
                String folderName = mb.processMessage(NStringUtils.firstNonBlank(config1.output, "events/" + names()[0]));
                String fileName = mb.processMessage(NStringUtils.firstNonBlank(config1.fileName, "{{appId}}-{{serverId}}-{{timestampSafe}}"));
                // folderName and fileName have already been evaluated once and are evaluated again
                // here before NPath joins them into one path.
                String output = NPath.of(mb
                        .processMessage(folderName))
                        .resolve(mb.processMessage(fileName)).toString();
                try{
                    File log = getContext().resolveFile(output,"log",true);
                    JvmOnUtils.mkdirsParent(log);
                    out = new PrintStream(new FileOutputStream(log, true));
                    closeOut=true;
                }catch(IOException e){
                    // Wrapped so that it falls through to the outer catch and is logged like any
                    // other failure.
                    throw new IllegalArgumentException(e);
                }
                int maxFiles = config1.maxFiles;
                // A zero or negative maxFiles, including an absent key, becomes 5.
                if (maxFiles <= 0) {
                    maxFiles = 5;
                }
                // The folder given to RollingLogFolder is the parent of the canonical log file,
                // which is the folder the stream writes into.
                RollingLogFolder rf = new RollingLogFolder(getContext().resolveFile(output, "log", true).getCanonicalFile().getParentFile(), maxFiles, true);
                rf.ensureSize();
                // Summary and details go to the same open stream, one after the other.
                writeLog(uuid, valuesTracker, events, out, true);
                writeLogDetails(uuid, valuesTracker, events, out, true);
            } finally {
                if(out!=null && closeOut){
                    out.close();
                }
            }
        } catch(Exception ex){
            JvmOnLog.log(NMsg.ofC("Unable to fire log notification :: %s",ex).asError());
        }
    }

}
