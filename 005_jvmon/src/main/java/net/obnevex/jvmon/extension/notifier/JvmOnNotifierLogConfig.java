package net.obnevex.jvmon.extension.notifier;

import net.obnevex.jvmon.api.extension.notifier.JvmOnNotifierConfig;

/**
 * Settings for the log notifier, filled by JvmOnNotifierLog.parse.
 */
public class JvmOnNotifierLogConfig
        extends JvmOnNotifierConfig
        implements Cloneable {

    /**
     * Folder of the log files; blank means "events/log".
     */
    public String output;
    /**
     * File name pattern; blank means "{{appId}}-{{serverId}}-{{timestampSafe}}".
     */
    public String fileName;
    /**
     * Files kept in the folder; zero or less means 5.
     */
    public int maxFiles;
}
