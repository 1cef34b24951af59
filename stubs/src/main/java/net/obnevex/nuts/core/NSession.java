// Stand-in for the outside nuts library (not the real library): session options (--verbose, --debug, --trace, --yes/-y, --bot) read from the command line.
package net.obnevex.nuts.core;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.obnevex.nuts.cmdline.NArg;
import net.obnevex.nuts.cmdline.NCmdLine;

public final class NSession {
    private static final List<String> FLAGS = Arrays.asList("--verbose", "--debug", "--trace", "--yes", "--bot");
    private final Map<String, Boolean> flags = new ConcurrentHashMap<>();

    NSession() {
    }

    /** The session of the current workspace. */
    public static NSession of() {
        return NWorkspace.of().currentSession();
    }

    /**
     * Consumes the next argument when it is a session option (a flag: "--x" or "--x=false");
     * returns false, consuming nothing, otherwise.
     */
    public boolean configureFirst(NCmdLine cmdLine) {
        NArg a = cmdLine.peek().orNull();
        if (a == null || !a.isOption()) {
            return false;
        }
        String key = a.key().equals("-y") ? "--yes" : a.key();
        if (!FLAGS.contains(key)) {
            return false;
        }
        flags.put(key, a.booleanValue());
        cmdLine.skip();
        return true;
    }

    public boolean isDebug() {
        return flags.getOrDefault("--debug", false);
    }
}
