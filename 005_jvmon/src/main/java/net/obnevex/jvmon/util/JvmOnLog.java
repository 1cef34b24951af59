package net.obnevex.jvmon.util;

import java.io.PrintStream;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.logging.Level;

import net.obnevex.jvmon.api.action.JvmOnActionContext;
import net.obnevex.nuts.text.NMsg;

/**
 * The program's console log. Each message becomes one line,
 * {@code 2024-05-01 10:00:00.000 WARNING [appId/serverId] text}, where the bracket names the
 * action the current thread runs (see {@link JvmOnActionContext}) and is left out outside any
 * action. Warnings and errors go to standard error, other levels to standard output. A
 * throwable attached to the message is printed below it.
 */
public final class JvmOnLog {

    private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");

    private JvmOnLog() {
    }

    public static void log(NMsg msg) {
        if (msg == null) {
            return;
        }
        Level level = msg.level() == null ? Level.INFO : msg.level();
        JvmOnActionContext context = JvmOnActionContext.current();
        StringBuilder sb = new StringBuilder();
        sb.append(LocalDateTime.now().format(DATE_FORMAT)).append(' ').append(level.getName()).append(' ');
        if (context != null && context.getId() != null) {
            sb.append('[').append(context.getId()).append("] ");
        }
        sb.append(msg);
        PrintStream out = level.intValue() >= Level.WARNING.intValue() ? System.err : System.out;
        synchronized (out) {
            out.println(sb);
            if (msg.throwable() != null) {
                msg.throwable().printStackTrace(out);
            }
        }
    }
}
