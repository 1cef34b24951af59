/*
 * Sends alert notifications by email, and first saves each message body to a file. parse reads the
 * email settings from a list-container element, and configure loads the built-in subject and body
 * templates from classpath resources; when sendTest is set, configure also sends a test message at
 * once. onFireNotifications prepares a folder for one event with prepareInfo, writes the log
 * details there, renders the subject and body, and passes them to sendFile. sendFile writes the
 * body to disk and then either only logs it in test mode or sends it on a new thread, using a
 * session that getSession builds from the config. configure has to run before onFireNotifications,
 * since the templates it loads are the fallbacks there.
 */
package net.obnevex.jvmon.extension.notifier;

import java.time.Instant;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import net.obnevex.jvmon.api.commands.dump.JvmOnCommandContext;
import net.obnevex.jvmon.api.expr.MessageEvaluator;
import net.obnevex.jvmon.api.extension.notifier.JvmOnNotifierBase;
import net.obnevex.jvmon.api.extension.notifier.JvmOnNotifierConfig;
import net.obnevex.jvmon.api.util.ItemLocation;
import net.obnevex.jvmon.api.util.JvmOnTsonUtils;
import net.obnevex.jvmon.api.util.JvmOnUtils;
import net.obnevex.jvmon.api.util.TextFormat;
import net.obnevex.jvmon.api.util.ValuesTracker;
import net.obnevex.jvmon.api.visitor.JvmOnNamePathEvent;
import net.obnevex.jvmon.util.JvmOnLog;
import net.obnevex.jvmon.util.JvmOnStringUtils;
import net.obnevex.jvmon.util.NPathPatternRollHelper;
import net.obnevex.jvmon.util.XUtils;
import net.obnevex.nuts.elem.NElement;
import net.obnevex.nuts.elem.NListContainerElement;
import net.obnevex.nuts.io.NOut;
import net.obnevex.nuts.io.NPath;
import net.obnevex.nuts.io.NPathRenameOptions;
import net.obnevex.nuts.text.NMsg;
import net.obnevex.nuts.util.NMaps;
import net.obnevex.nuts.util.NStringUtils;
import net.obnevex.nuts.util.NUtils;

public class JvmOnNotifierEmail extends JvmOnNotifierBase {

    /**
     * These three fields are filled by configure from classpath resources and trimmed; they are
     * used only when the config gives no template or subject of its own.
     */
    private String defaultMessageTextTemplate;
    private String defaultMessageHtmlTemplate;
    private String defaultMessageSubject;

    @Override
    public String[] names() {
        // The single name "email" is also used as the config type and in the default output folder
        // "events/email".
        return new String[]{"email"};
    }

    @Override
    public Class<? extends JvmOnNotifierConfig>[] configTypes() {
        return new Class[]{JvmOnNotifierEmailConfig.class};
    }

    @Override
    public JvmOnNotifierConfig parse(NElement element) {
        JvmOnNotifierEmailConfig c = new JvmOnNotifierEmailConfig();
        c.enabled = JvmOnTsonUtils.booleanArg(element.asListContainer().get(), "enabled");
        // sendTest is false when the argument is absent, so no test mail is sent unless it is
        // asked for.
        c.sendTest = NUtils.firstNonNull(JvmOnTsonUtils.booleanArg(element.asListContainer().get(), "sendTest"), false);
        c.type = names()[0];
        c.to = JvmOnTsonUtils.stringArg(element.asListContainer().get(), "to");
        c.cc = JvmOnTsonUtils.stringArg(element.asListContainer().get(), "cc");
        c.bcc = JvmOnTsonUtils.stringArg(element.asListContainer().get(), "bcc");
        c.messageTemplateFile = JvmOnTsonUtils.stringArg(element.asListContainer().get(), "messageTemplateFile");
        c.messageTemplate = JvmOnTsonUtils.stringArg(element.asListContainer().get(), "messageTemplate");
        c.messageSubject = JvmOnTsonUtils.stringArg(element.asListContainer().get(), "messageSubject");
        c.connectionTimeout = JvmOnTsonUtils.intArg(element.asListContainer().get(), "connectionTimeout");
        c.mailApp = JvmOnTsonUtils.stringArg(element.asListContainer().get(), "mailApp");
        c.mailProvider = JvmOnTsonUtils.stringArg(element.asListContainer().get(), "mailProvider");
        c.server = JvmOnTsonUtils.stringArg(element.asListContainer().get(), "server");
        c.smtpSocketFactoryPort = JvmOnTsonUtils.stringArg(element.asListContainer().get(), "smtpSocketFactoryPort");
        c.smtpAuth = JvmOnTsonUtils.stringArg(element.asListContainer().get(), "smtpAuth");
        c.smtpSocketFactoryClass = JvmOnTsonUtils.stringArg(element.asListContainer().get(), "smtpSocketFactoryClass");
        c.port = JvmOnTsonUtils.stringArg(element.asListContainer().get(), "port");
        c.user = JvmOnTsonUtils.stringArg(element.asListContainer().get(), "user");
        c.password = JvmOnTsonUtils.stringArg(element.asListContainer().get(), "password");
        c.dry = JvmOnTsonUtils.booleanArg(element.asListContainer().get(), "dry");
        c.enabled = JvmOnTsonUtils.booleanArg(element.asListContainer().get(), "enabled");
        c.id = JvmOnTsonUtils.stringArg(element.asListContainer().get(), "id");
        c.minInterval = JvmOnTsonUtils.stringArg(element.asListContainer().get(), "minInterval");
        // plainText defaults to false, so messages are HTML unless the config asks for plain text.
        c.plainText = NUtils.firstNonNull(JvmOnTsonUtils.booleanArg(element.asListContainer().get(), "plainText"), false);
        c.type = names()[0];
        c.output = JvmOnTsonUtils.stringArg(element.asListContainer().get(), "output");
        c.fileName = JvmOnTsonUtils.stringArg(element.asListContainer().get(), "fileName");
        return c;
    }

    @Override
    public void configure(JvmOnNotifierConfig configNotifier, JvmOnCommandContext context, Map<String, Object> varMap, ItemLocation location) {
        super.configure(configNotifier, context, varMap, location);
        // Each resource is read from an absolute classpath location and trimmed, so leading and
        // trailing blank lines in the template files are dropped.
        defaultMessageTextTemplate = JvmOnUtils.loadURLAsString(getClass().getResource("/net/obnevex/jvmon/alert-body-template.txt")).trim();
        defaultMessageHtmlTemplate = JvmOnUtils.loadURLAsString(getClass().getResource("/net/obnevex/jvmon/alert-body-template.html")).trim();
        defaultMessageSubject = JvmOnUtils.loadURLAsString(getClass().getResource("/net/obnevex/jvmon/alert-subject-template.txt")).trim();

        JvmOnNotifierEmailConfig config1 = (JvmOnNotifierEmailConfig) this.config;
        if (config1.sendTest) {
            // A fresh random UUID names the test folder, and passing no tracker means the
            // variables are built without tracked values.
            PreparedInfo pi = prepareInfo(UUID.randomUUID().toString(), null);
            // The test message is always sent as plain text, whatever plainText says.
            sendFile(
                    "TEST-EMAIL",
                    "This is a test email to check if the email configuration is correct!",
                    TextFormat.TEXT,
                    pi.output,
                    pi.varsWithUuid
            );
        }
    }

    /**
     * Result of prepareInfo for one notification: its folder, the base path of the body file
     * (sendFile adds the extension), the path of the log file, and the variables including the
     * uuid.
     */
    private static class PreparedInfo {

        public NPath folder;
        public NPath output;
        public NPath details;
        public Map<String, Object> varsWithUuid;
    }

    private PreparedInfo prepareInfo(String uuid, ValuesTracker valuesTracker) {
        PreparedInfo pi = new PreparedInfo();
        JvmOnNotifierEmailConfig config1 = (JvmOnNotifierEmailConfig) config;
        // Two variable maps are built; they differ only in whether "uuid" is among them, and each
        // feeds its own evaluator below.
        Map<String, Object> varsWithoutUuid = vars(null, valuesTracker);
        Map<String, Object> varsWithUuid = vars(NMaps.of("uuid", uuid), valuesTracker);

        MessageEvaluator mbWithUuid = getContext().messageBuilder()
                .setProcessDates(false)
                .setSkipNotFound(true)
                .setVariables(varsWithUuid).build();
        MessageEvaluator mbWithoutUuid = getContext().messageBuilder()
                .setProcessDates(false)
                .setSkipNotFound(true)
                .setVariables(varsWithoutUuid).build();
        // The folder comes from the output setting or else "events/email", is rendered with the
        // uuid variables, and is then resolved through the context to a file path.
        String folderName = mbWithUuid.processMessage(NStringUtils.firstNonBlank(
                config1.output,
                "events/" + names()[0]
        ));
        folderName = getContext().resolveFile(folderName, null, true).getPath();
        String fileName0 = NStringUtils.firstNonBlank(
                config1.fileName,
                "{{appId}}-{{serverId}}-{{timestamp}}-{{uuid}}"
        );
        // The file name template is rendered twice: first without the uuid to give the base name,
        // then that result again with the uuid to give the full name. Both names go to the roll
        // helper below, the full one as the new path and the base one as its second argument.
        String fileNameBase = mbWithoutUuid.processMessage(
                fileName0
        );
        String fileName = mbWithUuid.processMessage(
                fileNameBase
        );
        // The time is taken once from the tracker, so every date the roll helper resolves uses the
        // same instant.
        Instant now = now(valuesTracker);
        NPathPatternRollHelper emailContent = new NPathPatternRollHelper(folderName + "/" +
                fileName,
                folderName + "/" + fileNameBase
        ).setVariables(varsWithUuid).setNowResolver(() -> now);
        // clean the folder from obsolete content, then create the new one
        pi.folder = emailContent.prune().prepareNewFile();
        // The folder is created here so that writeLogDetails and sendFile can write into it.
        pi.folder.mkdirs();

        // The body path has no extension yet; sendFile renames it to .html or .txt according to
        // the format.
        pi.output = pi.folder.resolve("email-content");
        pi.details = pi.folder.resolve("email-log.log");
        pi.varsWithUuid = varsWithUuid;
        return pi;
    }

    @Override
    public void onFireNotifications(String uuid, ValuesTracker valuesTracker, List<JvmOnNamePathEvent> events) {
        JvmOnNotifierEmailConfig config1 = (JvmOnNotifierEmailConfig) this.config;
        TextFormat textFormat = config1.plainText ? TextFormat.TEXT : TextFormat.HTML;
        PreparedInfo pi = prepareInfo(
                uuid,
                valuesTracker
        );

        // The log details are written as email-log.log in the event folder, and their values are
        // then used when both the subject and the body are rendered.
        JvmOnNotifierBase.LogDetails logDetails = writeLogDetails(uuid, valuesTracker,
                events, pi.details.getParent().toString(), pi.details.getName());
        // The template is taken from the first source that is not blank, in this order: the
        // template file, the inline template, then the built-in template for the chosen format
        // (text or HTML).
        String messageTemplate = JvmOnStringUtils.firstNonBlankFromSupplier(
                () -> JvmOnUtils.loadFileAsString(getContext(), config1.messageTemplateFile, "email-template"),
                () -> config1.messageTemplate,
                () -> textFormat == TextFormat.TEXT ? defaultMessageTextTemplate : defaultMessageHtmlTemplate
        );
        String subject = JvmOnStringUtils.firstNonBlankFromSupplier(
                () -> config1.messageSubject,
                () -> defaultMessageSubject
        );
        sendFile(
                buildMessage(
                        subject,
                        valuesTracker,
                        logDetails.values),
                buildMessage(
                        messageTemplate,
                        valuesTracker,
                        logDetails.values),
                textFormat,
                pi.output,
                pi.varsWithUuid
        );
    }

    /**
     * Writes the body to the output file, then sends it to the to, cc and bcc addresses parsed
     * from the config. Sending runs on a separate thread, so the caller never waits for SMTP and
     * never sees a send failure.
     */
    public void sendFile(String subject, String fileContent, TextFormat textFormat, NPath outputFile, Map<String, Object> vars) {
        boolean useMultiPart = false;
        JvmOnNotifierEmailConfig config1 = (JvmOnNotifierEmailConfig) config;
        // The extension matches the format, so email-content becomes email-content.html for HTML
        // or email-content.txt for text.
        outputFile = outputFile.resolveSibling(NPathRenameOptions.ofExtension(textFormat == TextFormat.HTML ? ".html" : ".txt"));
        // The file is written before the test-mode check, so the body is also kept on disk when
        // nothing is sent.
        outputFile.mkParentDirs().writeString(fileContent);
        if (isTestMode()) {
            JvmOnLog.log(NMsg.ofC("[DRY] SEND EMAIL '%s' TO : %s", subject, config1.to));
            return;
        }
        MessageEvaluator mb = getContext().messageBuilder().setVariables(vars).build();
        // The sender's display name is the mailApp setting rendered with the variables, or "JvmOn
        // Perf Monitor" when that result is blank.
        String sender = XUtils.firstTrimmedNonBlank(mb.processMessage(
                        config1.mailApp),
                "JvmOn Perf Monitor");
        String[] to = parseEmailAddresses(config1.to);
        String[] cc = parseEmailAddresses(config1.cc);
        String[] bcc = parseEmailAddresses(config1.bcc);
        // With no TO address nothing is sent, even when cc or bcc addresses are present.
        if (to.length == 0) {
            return;
        }
        new Thread(() -> {
            try {
                MimeMessage mm = new MimeMessage(getSession());
                if (textFormat == TextFormat.HTML) {
                    mm.setHeader("Content-Type", "text/html; charset=\"UTF-8\"");
                } else {
                    mm.setHeader("Content-Type", "text/plain; charset=\"UTF-8\"");
                }
                // A single address is set as the only TO recipient; several addresses are added
                // one at a time.
                if (to.length == 1) {
                    mm.setRecipient(Message.RecipientType.TO, new InternetAddress(to[0]));
                } else {
                    for (String recipient : to) {
                        mm.addRecipient(Message.RecipientType.TO, new InternetAddress(recipient));
                    }
                }
                for (String recipient : cc) {
                    mm.addRecipient(Message.RecipientType.CC, new InternetAddress(recipient));
                }
                for (String recipient : bcc) {
                    mm.addRecipient(Message.RecipientType.BCC, new InternetAddress(recipient));
                }
                mm.setSubject(subject, "UTF-8");
                if (!useMultiPart) {
                    // Plain text goes through setText with UTF-8; HTML is set as content with an
                    // explicit text/html UTF-8 content type.
                    if (textFormat == TextFormat.TEXT) {
                        mm.setText(fileContent, "UTF-8");
                    } else {
                        mm.setContent(fileContent,
                                (textFormat == TextFormat.HTML ? "text/html" : "text/plain") + "; charset=\"UTF-8\""
                        );
                    }
                }
                // From and Sender both use the configured user as the address and the rendered app
                // name as the display name.
                mm.setFrom(new InternetAddress(config1.user, sender));
                mm.setSender(new InternetAddress(config1.user, sender));
                NOut.println("send-email");
                NOut.println("\tsubject = '" + (subject) + "'");
                NOut.println("\tto = " + (Arrays.stream(to).map(JvmOnUtils::charLit1).collect(Collectors.toList())));
                NOut.println("\tcc = " + (Arrays.stream(cc).map(JvmOnUtils::charLit1).collect(Collectors.toList())));
                NOut.println("\tbcc= " + (Arrays.stream(bcc).map(JvmOnUtils::charLit1).collect(Collectors.toList())));
                Transport.send(mm);
            } catch (Exception e) {
                NOut.println(NMsg.ofC("%s", e).asSevere());
                e.printStackTrace();
            }
        }).start();
    }

    private static String[] parseEmailAddresses(String config) {
        return Arrays.stream((config == null ? "" : config).split("[,; ]"))
                .map(String::trim)
                .filter(x -> !x.isEmpty())
                .filter(x -> !x.startsWith("!"))
                .toArray(String[]::new);
    }

    /**
     * Returns the first value that trims to a positive int, skipping blanks, zero, negatives and
     * text that is not a number. For example, ("0", "587") gives 587, and null is returned when no
     * value qualifies.
     */
    private Integer firstPositiveInt(String... values) {
        for (String s : values) {
            s = XUtils.trimToNull(s);
            if (s != null) {
                try {
                    int i = Integer.parseInt(s);
                    if (i > 0) {
                        return i;
                    }
                } catch (Exception ex) {
                    //ignore
                }
            }
        }
        return null;
    }

    /**
     * Stores the number in its parsed form, so " 025 " is stored as "25"; blank, non-numeric and
     * non-positive values leave the properties unchanged.
     */
    private void putIfPositiveInt(Properties p, String k, String v) {
        String s = XUtils.trimToNull(v);
        if (s != null) {
            try {
                int i = Integer.parseInt(s);
                if (i > 0) {
                    p.put(k, String.valueOf(i));
                }
            } catch (Exception ex) {
                //ignore
            }
        }
    }

    private void putIfNotBlank(Properties p, String k, String v) {
        String s = XUtils.trimToNull(v);
        if (s != null) {
            p.put(k, s);
        }
    }

    /**
     * Provider defaults use this method so they never replace a value that the config has already
     * set explicitly.
     */
    private void putIfNotExisting(Properties p, String k, String v) {
        String s = XUtils.trimToNull(v);
        if (s != null) {
            p.putIfAbsent(k, s);
        }
    }

    private Session getSession() {
        JvmOnNotifierEmailConfig config1 = (JvmOnNotifierEmailConfig) this.config;
        final Properties props = new Properties();
        putIfNotBlank(props, "mail.smtp.host", config1.server);
        // The socket factory port prefers smtpSocketFactoryPort and the SMTP port below prefers
        // port; each falls back to the other. So with only port "465" set, both properties become
        // 465.
        putIfNotBlank(props, "mail.smtp.socketFactory.port", XUtils.toStringOrNull(firstPositiveInt(config1.smtpSocketFactoryPort, config1.port)));//465,25,587
        putIfNotBlank(props, "mail.smtp.socketFactory.class", config1.smtpSocketFactoryClass);//"javax.net.ssl.SSLSocketFactory"
        putIfNotBlank(props, "mail.smtp.auth", config1.smtpAuth);//true
        putIfNotBlank(props, "mail.smtp.port", XUtils.toStringOrNull(firstPositiveInt(config1.port, config1.smtpSocketFactoryPort)));//465,25,587
        putIfNotBlank(props, "mail.mime.charset", "UTF-8");

        // Only one provider name is recognised, after trimming and lowercasing. It fills host,
        // port 587, the SSL socket factory and auth where they are still missing; any other name
        // adds nothing.
        if (config1.mailProvider != null && !config1.mailProvider.trim().isEmpty()) {
            switch (config1.mailProvider.trim().toLowerCase()) {
                case "ovh": {
                    putIfNotExisting(props, "mail.smtp.host", "ssl0.ovh.net");
                    putIfNotExisting(props, "mail.smtp.socketFactory.port", String.valueOf(587));
                    putIfNotExisting(props, "mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
                    putIfNotExisting(props, "mail.smtp.auth", "true");
                    putIfNotExisting(props, "mail.smtp.port", String.valueOf(587));
                    break;
                }
            }
        }

        // The authenticator returns the configured user and password whenever JavaMail asks for
        // credentials.
        Session session = Session.getInstance(props,
                new Authenticator() {
                    @Override
                    protected PasswordAuthentication getPasswordAuthentication() {
                        return new PasswordAuthentication(config1.user, config1.password);
                    }
                });

        // Prints the session settings, with the password shown as "****" when one is set and as
        // null otherwise.
        NOut.println("prepare-email-session");
        NOut.println("\tuser = " + (JvmOnUtils.charLit1(config1.user)));
        NOut.println("\tpassword = " + (JvmOnUtils.charLit1(config1.password == null ? null : "****")));
        for (Map.Entry<Object, Object> entry : props.entrySet()) {
            NOut.println("\t" + (JvmOnUtils.charLit1(entry.getKey() == null ? null : String.valueOf(entry.getKey()))) + " = " + (JvmOnUtils.charLit1(entry.getValue() == null ? null : String.valueOf(entry.getValue()))));
        }
        return session;
    }

}
