package net.obnevex.jvmon.extension.notifier;

import net.obnevex.jvmon.api.extension.notifier.JvmOnNotifierConfig;

/**
 * Settings for the ftp notifier, filled by JvmOnNotifierFtp.parse.
 */
public class JvmOnNotifierFtpConfig
        extends JvmOnNotifierConfig
        implements Cloneable {

    public String server;
    public String user;
    public String password;
    public int port;
    public String remoteFolder;
    /**
     * Folder of the local detail files; blank means "ftp-log".
     */
    public String localLogFolder;
    public String messageTemplateFile;
    /**
     * In seconds, kept between 5 and 180 when connecting.
     */
    public int connectionTimeout;
}
