package net.obnevex.jvmon.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Groups threads by name: the numbers that tell threads of one pool apart become '*', so
 * "http-nio-8080-exec-12" and "http-nio-8080-exec-3" both give "http-nio-*-exec-*" and
 * "pool-1-thread-3" gives "pool-*-thread-*". A number joined to the word before it is kept
 * unless it ends the name ("C2 CompilerThread0" gives "C2 CompilerThread*").
 */
public class ThreadNameGroupResolver {

    public static final ThreadNameGroupResolver INSTANCE = new ThreadNameGroupResolver();

    private static final Pattern NUMBER = Pattern.compile("[0-9]+");

    public String resolveName(String threadName) {
        if (threadName == null) {
            return "";
        }
        Matcher m = NUMBER.matcher(threadName);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            boolean afterLetter = m.start() > 0 && Character.isLetter(threadName.charAt(m.start() - 1));
            boolean atEnd = m.end() == threadName.length();
            m.appendReplacement(sb, (!afterLetter || atEnd) ? "*" : m.group());
        }
        m.appendTail(sb);
        return sb.toString();
    }
}
