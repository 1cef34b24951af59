/*
 * Adapts JvmOnLogger to java.util.logging, writing every debug message at one level fixed when the
 * logger is built.
 */
package net.obnevex.jvmon.exporter;

import java.util.logging.Level;
import java.util.logging.Logger;

public class DefaultJvmOnLogger implements JvmOnLogger {
    private Logger log;
    private Level level;

    public DefaultJvmOnLogger(Level level) {
        log=Logger.getLogger(DefaultJvmOnLogger.class.getName());
        // A null level falls back to INFO.
        this.level=level==null?Level.INFO:level;
    }

    @Override
    public void debug(String str) {
        log.log(level,str);
    }
}
