/*
 * Delivers an alert by uploading it as a file to an FTP server. parse reads the notifier's keys
 * into a JvmOnNotifierFtpConfig, and configure loads a fallback body template from the classpath.
 * onFireNotificationsImpl writes the alert details locally, picks a template, builds the message
 * text and hands its bytes to sendFile. sendFile connects, logs in, uploads in passive binary mode
 * and then logs out and disconnects. Both methods log their failures instead of throwing them.
 */
package net.obnevex.jvmon.extension.notifier;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;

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
import net.obnevex.nuts.elem.NElement;
import net.obnevex.nuts.io.NOut;
import net.obnevex.nuts.text.NMsg;
import net.obnevex.nuts.util.NBlankable;
import net.obnevex.nuts.collections.NMaps;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;

public class JvmOnNotifierFtp extends JvmOnNotifierBase {

    /**
     * Set by configure from a classpath resource and used whenever the configured template file is
     * missing, not a file or blank, so it stays null until configure has run.
     */
    private String defaultMessageTemplate;

    @Override
    public String[] names() {
        // parse copies this first name into the config's type.
        return new String[]{"ftp"};
    }

    @Override
    public Class<? extends JvmOnNotifierConfig>[] configTypes() {
        return new Class[]{JvmOnNotifierFtpConfig.class};
    }

    @Override
    public JvmOnNotifierConfig parse(NElement element) {
        JvmOnNotifierFtpConfig c = new JvmOnNotifierFtpConfig();
        // Each key is read from the element's list container. A missing string key or boolean key
        // gives null. A missing int key gives 0, so port and connectionTimeout are 0 when absent;
        // sendFile later raises a timeout of 0 to 5 seconds.
        c.server	 = JvmOnTsonUtils.stringArg(element.asListContainer().get(), "server").orNull();
        c.user	 = JvmOnTsonUtils.stringArg(element.asListContainer().get(), "user").orNull();
        c.password	 = JvmOnTsonUtils.stringArg(element.asListContainer().get(), "password").orNull();
        c.port	 = JvmOnTsonUtils.intArg(element.asListContainer().get(), "port").orElse(0);
        c.remoteFolder	 = JvmOnTsonUtils.stringArg(element.asListContainer().get(), "remoteFolder").orNull();
        c.localLogFolder	 = JvmOnTsonUtils.stringArg(element.asListContainer().get(), "localLogFolder").orNull();
        c.messageTemplateFile	 = JvmOnTsonUtils.stringArg(element.asListContainer().get(), "messageTemplateFile").orNull();
        c.connectionTimeout	 = JvmOnTsonUtils.intArg(element.asListContainer().get(), "connectionTimeout").orElse(0);
        c.dry	 = JvmOnTsonUtils.booleanArg(element.asListContainer().get(), "dry").orNull();
        c.enabled	 = JvmOnTsonUtils.booleanArg(element.asListContainer().get(), "enabled").orNull();
        c.id	 = JvmOnTsonUtils.stringArg(element.asListContainer().get(), "id").orNull();
        c.minInterval	 = JvmOnTsonUtils.stringArg(element.asListContainer().get(), "minInterval").orNull();
        c.type = names()[0];
        return c;
    }

    @Override
    public void configure(JvmOnNotifierConfig configNotifier, JvmOnCommandContext context, Map<String, Object> varMap, ItemLocation location) {
        super.configure(configNotifier, context, varMap, location);
        // Runs after super.configure, and so after the base class has stored the config that the
        // notify methods cast.
        defaultMessageTemplate = JvmOnUtils.loadURLAsString(getClass().getResource("/net/obnevex/jvmon/alert-body-template.txt"));
    }

    @Override
    public void onFireNotificationsImpl(String uuid, ValuesTracker valuesTracker,
            List<JvmOnNamePathEvent> events) {
        // The cast holds for configs built by parse above, which always creates a
        // JvmOnNotifierFtpConfig.
        JvmOnNotifierFtpConfig config1 = (JvmOnNotifierFtpConfig) config;
        try {
            Map<String, Object> vars = vars(NMaps.of("uuid", uuid), valuesTracker);
            MessageEvaluator mb = getContext().messageBuilder().setVariables(vars).build();
            // The local folder is localLogFolder after variable substitution, or "ftp-log" when
            // that result is blank; the detail file is named "email-details-" followed by the
            // uuid.
            LogDetails logDetails = writeLogDetails(uuid, valuesTracker, events,
                    NBlankable.firstNonBlank(mb.processMessage(config1.localLogFolder), "ftp-log"), "email-details-" + uuid);
            String messageTemplate = "";
            // The template file name goes through the evaluator first, so it may contain variables
            // such as the uuid; a path that does not resolve to a regular file leaves the template
            // empty.
            if (!NBlankable.isBlank(config1.messageTemplateFile)) {
                File ft = getContext().resolveFile(mb.processMessage(config1.messageTemplateFile), "email-template", true);
                if (ft.isFile()) {
                    messageTemplate = JvmOnUtils.loadFileAsString(ft);
                }
            }
            // Also covers a template file that exists but is blank.
            if (NBlankable.isBlank(messageTemplate)) {
                messageTemplate = defaultMessageTemplate;
            }
            // The remote path is remoteFolder + "/" + the detail file name + ".mail". For example,
            // folder "in" and file "x" give "in/x.mail".
            sendFile(
                    buildMessage(messageTemplate, valuesTracker, logDetails.values)
                            .getBytes(),
                    mb.processMessage(config1.remoteFolder) + "/" + new File(logDetails.file).getName() + ".mail");
        } catch (Exception ex) {
            // Any exception from evaluating, writing the details or building the message ends here
            // and is only logged as severe, so one failed alert does not stop the caller.
            JvmOnLog.log(NMsg.ofC("failed to fire ftp notification : %s", ex).asSevere());
        }
    }

    public void sendFile(byte[] fileContent, String remotePath) {
        JvmOnNotifierFtpConfig config1 = (JvmOnNotifierFtpConfig) config;
        // In test mode the target path and the message text are printed and no connection is
        // opened.
        if (isTestMode()) {
            NOut.println("SEND FTP FILE TO : " + remotePath);
            NOut.println(new String(fileContent));
            return;
        }
        FTPClient ftpClient = new FTPClient();
        try {
            // connection timeout in seconds, kept between 5 and 180
            int validTimout = config1.connectionTimeout <= 5 ? 5 : (config1.connectionTimeout > 3 * 60 ? 3 * 60 : config1.connectionTimeout);
            // The seconds are turned into milliseconds: an absent timeout (0) gives 5 s, which is
            // 5000 ms, 30 gives 30000 ms, and 600 is cut to 180 s, which is 180000 ms.
            ftpClient.setConnectTimeout(1000 * validTimout);
            ftpClient.connect(config1.server, config1.port);
            // login reports rejection by returning false rather than throwing, so it is turned
            // into an IOException that the catch below logs along with the server's reply.
            if (!ftpClient.login(config1.user, config1.password)) {
                throw new IOException("FTP login rejected: " + ftpClient.getReplyString());
            }
            // Set after login. Binary type sends the bytes unchanged.
            ftpClient.enterLocalPassiveMode();
            ftpClient.setFileType(FTP.BINARY_FILE_TYPE);

            JvmOnLog.log(NMsg.ofC("Start uploading first file"));

            // storeFileStream reports rejection by returning null rather than throwing. Here that
            // only skips the log lines. The transfer ends when the stream is closed, and
            // completePendingCommand then reads the server's answer.
            OutputStream remote = ftpClient.storeFileStream(remotePath);
            boolean done = remote != null;
            if (done) {
                try (OutputStream o = remote) {
                    o.write(fileContent);
                }
                JvmOnLog.log(NMsg.ofC("The first file is uploaded successfully"));
            }

            // The && skips completePendingCommand when no data stream was opened, because no
            // transfer is waiting for a reply then.
            boolean completed = done && ftpClient.completePendingCommand();
            if (completed) {
                JvmOnLog.log(NMsg.ofC("Written FTP Notification File %s", remotePath));
            }
        } catch (IOException ex) {
            // The log line shows user, server, port and path but not the password.
            JvmOnLog.log(NMsg.ofC("Unable to send File to ftp://" + config1.user + "@" + config1.server + ":" + config1.port + "/"
                    + remotePath
                    + " :: " + ex.toString()).asError());
        } finally {
            try {
                // Logout sits in a try whose finally disconnects, so the socket is closed even if
                // logout throws; an IOException from either call is logged.
                if (ftpClient.isConnected()) {
                    try {
                        ftpClient.logout();
                    } finally {
                        ftpClient.disconnect();
                    }
                }
            } catch (IOException ex) {
                JvmOnLog.log(NMsg.ofC("Unable to disconnect :: %s", ex.toString()).asError());
            }
        }
    }

}
