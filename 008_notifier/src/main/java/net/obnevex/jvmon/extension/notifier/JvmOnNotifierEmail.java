/*
 * Sends alert notifications by email. `parse` builds a `JvmOnNotifierEmailConfig` from the
 * element's named arguments. `configure` loads the default subject and body templates from the
 * classpath and can send a test mail at once. For each firing, `prepareInfo` makes a fresh
 * per-event folder through the roll helper. The log details are written there, then the subject
 * and body are rendered from the first non-blank template source. `sendFile` always writes the
 * rendered body to disk, then either only logs (test mode) or sends through a JavaMail session
 * built in `getSession` on a background thread.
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
import net.obnevex.jvmon.api.expr.MessageEvaluatorBuilder;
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
import net.obnevex.nuts.collections.NMaps;
import net.obnevex.nuts.elem.NElement;
import net.obnevex.nuts.io.NOut;
import net.obnevex.nuts.io.NPath;
import net.obnevex.nuts.io.NPathRenameOptions;
import net.obnevex.nuts.text.NMsg;
import net.obnevex.nuts.util.NStringUtils;
import net.obnevex.nuts.util.NUtils;

/**
 * The notifier's own state is the three default templates; everything else comes from the
 * inherited `config`, which must be a `JvmOnNotifierEmailConfig`.
 */
public class JvmOnNotifierEmail extends JvmOnNotifierBase {

    /**
     * Set by `configure` and used only when neither a template file nor an inline template is
     * configured; the HTML one is chosen unless `plainText` is set.
     */
    private String defaultMessageTextTemplate;
    private String defaultMessageHtmlTemplate;
    private String defaultMessageSubject;

    @Override
    public String[] names() {
        // The first name doubles as the config `type` and as the default output folder,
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
        c.enabled = JvmOnTsonUtils.booleanArg(element.asListContainer().get(), "enabled").orNull();
        c.sendTest = NUtils.firstNonNull(JvmOnTsonUtils.booleanArg(element.asListContainer().get(), "sendTest").orNull(), false);
        c.type = names()[0];
        c.to = JvmOnTsonUtils.stringArg(element.asListContainer().get(), "to").orNull();
        c.cc = JvmOnTsonUtils.stringArg(element.asListContainer().get(), "cc").orNull();
        c.bcc = JvmOnTsonUtils.stringArg(element.asListContainer().get(), "bcc").orNull();
        c.messageTemplateFile = JvmOnTsonUtils.stringArg(element.asListContainer().get(), "messageTemplateFile").orNull();
        c.messageTemplate = JvmOnTsonUtils.stringArg(element.asListContainer().get(), "messageTemplate").orNull();
        c.messageSubject = JvmOnTsonUtils.stringArg(element.asListContainer().get(), "messageSubject").orNull();
        // Absent means 0, which later sets no SMTP timeout properties.
        c.connectionTimeout = JvmOnTsonUtils.intArg(element.asListContainer().get(), "connectionTimeout").orElse(0);
        c.mailApp = JvmOnTsonUtils.stringArg(element.asListContainer().get(), "mailApp").orNull();
        c.mailProvider = JvmOnTsonUtils.stringArg(element.asListContainer().get(), "mailProvider").orNull();
        c.server = JvmOnTsonUtils.stringArg(element.asListContainer().get(), "server").orNull();
        c.smtpSocketFactoryPort = JvmOnTsonUtils.stringArg(element.asListContainer().get(), "smtpSocketFactoryPort").orNull();
        c.smtpAuth = JvmOnTsonUtils.stringArg(element.asListContainer().get(), "smtpAuth").orNull();
        c.smtpSocketFactoryClass = JvmOnTsonUtils.stringArg(element.asListContainer().get(), "smtpSocketFactoryClass").orNull();
        c.port = JvmOnTsonUtils.stringArg(element.asListContainer().get(), "port").orNull();
        c.user = JvmOnTsonUtils.stringArg(element.asListContainer().get(), "user").orNull();
        c.password = JvmOnTsonUtils.stringArg(element.asListContainer().get(), "password").orNull();
        c.dry = JvmOnTsonUtils.booleanArg(element.asListContainer().get(), "dry").orNull();
        c.enabled = JvmOnTsonUtils.booleanArg(element.asListContainer().get(), "enabled").orNull();
        c.id = JvmOnTsonUtils.stringArg(element.asListContainer().get(), "id").orNull();
        c.minInterval = JvmOnTsonUtils.stringArg(element.asListContainer().get(), "minInterval").orNull();
        c.plainText = NUtils.firstNonNull(JvmOnTsonUtils.booleanArg(element.asListContainer().get(), "plainText").orNull(), false);
        c.type = names()[0];
        c.output = JvmOnTsonUtils.stringArg(element.asListContainer().get(), "output").orNull();
        c.fileName = JvmOnTsonUtils.stringArg(element.asListContainer().get(), "fileName").orNull();
        return c;
    }


    @Override
    public void configure(JvmOnNotifierConfig configNotifier, JvmOnCommandContext context, Map<String, Object> varMap, ItemLocation location) {
        super.configure(configNotifier, context, varMap, location);
        defaultMessageTextTemplate = JvmOnUtils.loadURLAsString(getClass().getResource("/net/obnevex/jvmon/email/alert-body-template.txt")).trim();
        defaultMessageHtmlTemplate = JvmOnUtils.loadURLAsString(getClass().getResource("/net/obnevex/jvmon/email/alert-body-template.html")).trim();
        defaultMessageSubject = JvmOnUtils.loadURLAsString(getClass().getResource("/net/obnevex/jvmon/email/alert-subject-template.txt")).trim();
        JvmOnNotifierEmailConfig config = (JvmOnNotifierEmailConfig) this.config;
        // A random UUID gives the test mail its own output folder. The null tracker means no
        // measured values are available to the variables.
        if (config.sendTest) {
            PreparedInfo pi = prepareInfo(UUID.randomUUID().toString(), null);
            // The test mail is always plain text with a fixed subject and body, whatever
            // `plainText` says, and it goes through the same dry/test-mode check as real alerts.
            sendFile("TEST-EMAIL", "This is a test email to check if the email configuration is correct!", TextFormat.TEXT, pi.output, pi.varsWithUuid);
        }
    }

    /**
     * Paths and variables for one notification, produced together by `prepareInfo` and consumed by
     * the caller.
     */
    private static class PreparedInfo {

        public NPath folder;
        public NPath output;
        public NPath details;
        public Map<String, Object> varsWithUuid;
    }

    /**
     * Builds two evaluators over the same tracker values, one with a "uuid" variable and one
     * without. The folder pattern is rendered with the uuid. The file-name pattern is rendered
     * first without it (`fileNameBase`) and then again with it (`fileName`), and the roll helper
     * gets both forms.
     */
    private PreparedInfo prepareInfo(String uuid, ValuesTracker valuesTracker) {
        PreparedInfo pi = new PreparedInfo();
        JvmOnNotifierEmailConfig config = (JvmOnNotifierEmailConfig) this.config;
        Map<String, Object> varsWithoutUuid = vars(null, valuesTracker);
        Map<String, Object> varsWithUuid = vars(NMaps.of("uuid", uuid), valuesTracker);
        MessageEvaluator mbWithUuid = getContext().messageBuilder()
                .setProcessDates(MessageEvaluatorBuilder.DateMode.UNSUPPORTED)
                .setSkipNotFound(true)
                .setVariables(varsWithUuid).build();
        MessageEvaluator mbWithoutUuid = getContext().messageBuilder()
                .setProcessDates(MessageEvaluatorBuilder.DateMode.UNSUPPORTED)
                .setSkipNotFound(true)
                .setVariables(varsWithoutUuid).build();

        String folderName = mbWithUuid.processMessage(
                NStringUtils.firstNonBlank(config.output, "events/" + names()[0])
        );
        folderName = getContext().resolveFile(folderName, null, true).getPath();
        // The default name joins app id, server id, timestamp and uuid with dashes; the pattern
        // names a folder, not a file.
        String fileName0 = NStringUtils.firstNonBlank(config.fileName, "{{appId}}-{{serverId}}-{{timestamp}}-{{uuid}}");
        String fileNameBase = mbWithoutUuid.processMessage(fileName0);
        String fileName = mbWithUuid.processMessage(fileNameBase);
        // The instant is taken once and the resolver always returns that same value, so every
        // time-based part of the name agrees.
        Instant now = now(valuesTracker);
        NPathPatternRollHelper rollHelper = new NPathPatternRollHelper(folderName + "/" + fileName, folderName + "/" + fileNameBase)
                .setVariables(varsWithUuid)
                .setNowResolver(() -> now);
        // `prune` runs before `prepareNewFile`, so pruning happens before the new folder is added.
        pi.folder = rollHelper.prune().prepareNewFile();
        // Creates the folder so the content and log files below can be written into it.
        pi.folder.mkdirs();
        // No extension here; `sendFile` replaces it with ".html" or ".txt" to match the format.
        pi.output = pi.folder.resolve("email-content");
        pi.details = pi.folder.resolve("email-log.log");
        pi.varsWithUuid = varsWithUuid;
        return pi;
    }

    @Override
    public void onFireNotificationsImpl(String uuid, ValuesTracker valuesTracker, List<JvmOnNamePathEvent> events) {
        JvmOnNotifierEmailConfig config = (JvmOnNotifierEmailConfig) this.config;
        TextFormat textFormat = config.plainText ? TextFormat.TEXT : TextFormat.HTML;
        PreparedInfo pi = prepareInfo(uuid, valuesTracker);
        LogDetails logDetails = writeLogDetails(uuid, valuesTracker, events, pi.details.parent().toString(), pi.details.name());
        // Body template precedence: the template file, then the inline `messageTemplate`, then the
        // built-in default for the chosen format.
        String messageTemplate = JvmOnStringUtils.firstNonBlankFromSupplier(
                () -> JvmOnUtils.loadFileAsString(getContext(), config.messageTemplateFile, "email-template"),
                () -> config.messageTemplate,
                () -> textFormat == TextFormat.TEXT ? defaultMessageTextTemplate : defaultMessageHtmlTemplate
        );
        // An explicit subject wins; otherwise the classpath default subject is used.
        String subject = JvmOnStringUtils.firstNonBlankFromSupplier(
                () -> config.messageSubject,
                () -> defaultMessageSubject
        );
        sendFile(buildMessage(subject, valuesTracker, logDetails.values), buildMessage(messageTemplate, valuesTracker, logDetails.values), textFormat, pi.output, pi.varsWithUuid);
    }


    /**
     * The content file is written before the test-mode check, so it exists even when nothing is
     * sent. The real send runs on a new thread, so this method returns before delivery, and a
     * failure is only logged, never thrown to the caller.
     */
    public void sendFile(String subject, String fileContent, TextFormat textFormat, NPath outputFile, Map<String, Object> vars) {
        final boolean useMultiPart = false;
        JvmOnNotifierEmailConfig config = (JvmOnNotifierEmailConfig) this.config;
        // For example, "email-content" becomes "email-content.html" for HTML and
        // "email-content.txt" otherwise.
        outputFile = outputFile.resolveSibling(NPathRenameOptions.ofExtension(textFormat == TextFormat.HTML ? ".html" : ".txt"));
        outputFile.mkParentDirs().writeString(fileContent);

        // In test mode only a DRY line is logged, and no session or connection is made.
        if (isTestMode()) {
            JvmOnLog.log(NMsg.ofC(
                    "[%s] SEND %s '%s' TO :%s"
                    , NMsg.ofStyledPale("DRY")
                    , NMsg.ofStyledPrimary1("EMAIL")
                    , NMsg.ofStyledString(subject)
                    , NMsg.ofStyledPrimary3(config.to)
            ));
            return;
        }
        // `mailApp` may contain variables; if it renders blank, the display name falls back to
        // "JvmOn Perf Monitor".
        MessageEvaluator mb = getContext().messageBuilder().setVariables(vars).build();
        String sender = XUtils.firstTrimmedNonBlank(mb.processMessage(config.mailApp), "JvmOn Perf Monitor");
        String[] to = parseEmailAddresses(config.to);
        String[] cc = parseEmailAddresses(config.cc);
        String[] bcc = parseEmailAddresses(config.bcc);
        // With no To address nothing is sent, even when cc or bcc addresses are configured.
        if (to.length == 0) {
            return;
        }
        new Thread(() -> {
            try {
                // A new session is built per send, which also reprints the session settings each
                // time.
                MimeMessage mm = new MimeMessage(getSession());
                if (textFormat == TextFormat.HTML) {
                    mm.setHeader("Content-Type", "text/html; charset=\"UTF-8\"");
                } else {
                    mm.setHeader("Content-Type", "text/plain; charset=\"UTF-8\"");
                }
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
                // The subject is encoded as UTF-8, matching the charset declared in the
                // Content-Type header above.
                mm.setSubject(subject, "UTF-8");
                if (!useMultiPart) {
                    // Plain text goes through `setText` with UTF-8; any other format is set as
                    // content with an explicit text/html or text/plain type.
                    if (textFormat == TextFormat.TEXT) {
                        mm.setText(fileContent, "UTF-8");
                    } else {
                        mm.setContent(fileContent,
                                (textFormat == TextFormat.HTML ? "text/html" : "text/plain") + "; charset=\"UTF-8\""
                        );
                    }
                }
                // `config.user` serves as both the sender address and the login name, and the
                // rendered app name is its display name.
                mm.setFrom(new InternetAddress(config.user, sender));
                mm.setSender(new InternetAddress(config.user, sender));
                // Connects with the session from `getSession`; its authenticator supplies `user`
                // and `password` when the server asks for them.
                Transport.send(mm);
                JvmOnLog.log(NMsg.ofC(
                        "SEND %s '%s' to '%s' , cc '%s' bcc '%s'"
                        , NMsg.ofStyledPrimary1("EMAIL")
                        , NMsg.ofStyledString(subject)
                        , NMsg.ofStyledString(Arrays.stream(to).map(x -> JvmOnUtils.charLit1(x)).collect(Collectors.toList()).toString())
                        , NMsg.ofStyledString(Arrays.stream(cc).map(x -> JvmOnUtils.charLit1(x)).collect(Collectors.toList()).toString())
                        , NMsg.ofStyledString(Arrays.stream(bcc).map(x -> JvmOnUtils.charLit1(x)).collect(Collectors.toList()).toString())
                ));
            } catch (Exception e) {
                // Any failure, whether a bad address, encoding, connection or authentication, ends
                // up here and is only logged with the recipient lists.
                JvmOnLog.log(NMsg.ofC(
                        "%s SEND %s '%s' to '%s' , cc '%s' bcc '%s' : %s"
                        , NMsg.ofStyledError("ERROR")
                        , NMsg.ofStyledPrimary1("EMAIL")
                        , NMsg.ofStyledString(subject)
                        , NMsg.ofStyledString(Arrays.stream(to).map(x -> JvmOnUtils.charLit1(x)).collect(Collectors.toList()).toString())
                        , NMsg.ofStyledString(Arrays.stream(cc).map(x -> JvmOnUtils.charLit1(x)).collect(Collectors.toList()).toString())
                        , NMsg.ofStyledString(Arrays.stream(bcc).map(x -> JvmOnUtils.charLit1(x)).collect(Collectors.toList()).toString())
                        , e
                ).asError(e));
            }
        }).start();
    }

    private static String[] parseEmailAddresses(String config) {
        return Arrays.stream((config == null ? "" : config).split("[,; ]")).map(NStringUtils::strip).filter(x -> !x.isEmpty()).filter(x -> !x.startsWith("!")).toArray(String[]::new);
    }

    /**
     * Returns the first argument that parses as an integer greater than zero, skipping blank,
     * non-numeric, zero and negative values, or null if none qualify. For example, ("", "465")
     * gives 465.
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
                } catch (Exception e) {
                }
            }
        }
        return null;
    }

    /**
     * Puts the trimmed value only when it parses to a positive int; zero, negatives and parse
     * errors leave the key unset.
     */
    private void putIfPositiveInt(Properties p, String k, String v) {
        String s = XUtils.trimToNull(v);
        if (s != null) {
            try {
                int i = Integer.parseInt(s);
                if (i > 0) {
                    p.put(k, String.valueOf(i));
                }
            } catch (Exception e) {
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
     * Fills a key only when it is still absent, so values taken from the config keep priority over
     * provider defaults.
     */
    private void putIfNotExisting(Properties p, String k, String v) {
        String s = XUtils.trimToNull(v);
        if (s != null) {
            p.putIfAbsent(k, s);
        }
    }

    /**
     * Explicit settings are put first and provider defaults after, so a configured value always
     * overrides a default. Blank settings are simply left out of the properties.
     */
    private Session getSession() {
        JvmOnNotifierEmailConfig config = (JvmOnNotifierEmailConfig) this.config;
        Properties props = new Properties();
        putIfNotBlank(props, "mail.smtp.host", config.server);
        // The socket factory port prefers `smtpSocketFactoryPort` and falls back to `port`, while
        // `mail.smtp.port` below prefers them the other way round. With only `port` "465" set,
        // both properties become 465.
        putIfNotBlank(props, "mail.smtp.socketFactory.port",
                XUtils.toStringOrNull(
                        firstPositiveInt(config.smtpSocketFactoryPort, config.port)
                )
        );
        putIfNotBlank(props, "mail.smtp.socketFactory.class", config.smtpSocketFactoryClass);
        putIfNotBlank(props, "mail.smtp.auth", config.smtpAuth);
        putIfNotBlank(props, "mail.smtp.port",
                XUtils.toStringOrNull(
                        firstPositiveInt(config.port, config.smtpSocketFactoryPort)
                )
        );
        putIfNotBlank(props, "mail.mime.charset", "UTF-8");
        // connectionTimeout is in seconds, as for the ftp notifier; the mail properties take millis.
        putIfPositiveInt(props, "mail.smtp.connectiontimeout", String.valueOf(config.connectionTimeout * 1000));
        // With the default `connectionTimeout` of 0 the product is 0, so neither timeout property
        // is set.
        putIfPositiveInt(props, "mail.smtp.timeout", String.valueOf(config.connectionTimeout * 1000));
        if (config.mailProvider != null && !config.mailProvider.trim().isEmpty()) {
            // Matching is trimmed and case-insensitive, and only one provider key is recognised;
            // any other value adds nothing.
            switch (config.mailProvider.trim().toLowerCase()) {
                case "ovh": {
                    // OVH
                    putIfNotExisting(props, "mail.smtp.host", "ssl0.ovh.net");
                    putIfNotExisting(props, "mail.smtp.socketFactory.port", String.valueOf(587));
                    putIfNotExisting(props, "mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
                    putIfNotExisting(props, "mail.smtp.auth", "true");
                    putIfNotExisting(props, "mail.smtp.port", String.valueOf(587));
                    break;
                }
            }
        }
        final JvmOnNotifierEmailConfig config1 = config;
        // The authenticator hands back the configured user and password whenever the mail session
        // asks for credentials.
        Session session = Session.getInstance(props,
                new Authenticator() {
                    @Override
                    protected PasswordAuthentication getPasswordAuthentication() {
                        return new PasswordAuthentication(config1.user, config1.password);
                    }
                });
        // Prints the effective settings to standard output on every session; the password appears
        // only as a mask, or null when unset.
        NOut.println("prepare-email-session");
        NOut.println("\tuser = " + JvmOnUtils.charLit1(config.user));
        NOut.println("\tpassword = " + JvmOnUtils.charLit1(config.password == null ? null : "****"));
        for (Map.Entry<Object, Object> entry : props.entrySet()) {
            NOut.println("\t"+JvmOnUtils.charLit1(entry.getKey() == null ? null : String.valueOf(entry.getKey())) + " = "+JvmOnUtils.charLit1(entry.getValue() == null ? null : String.valueOf(entry.getValue())));
        }

        return session;
    }

}
