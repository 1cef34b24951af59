/*
 * Plain holder for email notifier options, filled by the notifier's `parse` method. Recipient
 * lists are single strings split on commas, semicolons or spaces, and ports stay strings until
 * they are parsed when the mail session is built.
 */
package net.obnevex.jvmon.extension.notifier;

import net.obnevex.jvmon.api.extension.notifier.JvmOnNotifierConfig;

public class JvmOnNotifierEmailConfig extends JvmOnNotifierConfig implements Cloneable {
    public String messageTemplateFile = "";
    public String messageTemplate = "";
    public String messageSubject = "";
    public int connectionTimeout = 0;
    public String mailApp;
    public String mailProvider;
    public String server;
    public String smtpSocketFactoryPort;
    public String smtpAuth;
    public String smtpSocketFactoryClass;
    public String to;
    public String cc;
    public String bcc;
    public String port = null;
    public String user = "user";
    public String password = "pass";
    public boolean sendTest;
    public boolean plainText;
    public String output;
    public String fileName;
}
