/*
 * Holds the Slack notifier settings. JvmOnNotifierSlack.parse assigns every field, so the
 * empty-string and zero initializers only apply to instances built without parse.
 */
package net.obnevex.jvmon.extension.notifier;

import net.obnevex.jvmon.api.extension.notifier.JvmOnNotifierConfig;

public class JvmOnNotifierSlackConfig
        extends JvmOnNotifierConfig
        implements Cloneable {

    public String messageTemplateFile = "";
    public String messageTemplate = "";
    public String messageSubject = "";
    public int connectionTimeout = 0;
    public boolean sendTest;
    public String output;
    public String fileName;
    public String webhook;
    public String channel;
    public String username;
    public String iconEmoji;
}
