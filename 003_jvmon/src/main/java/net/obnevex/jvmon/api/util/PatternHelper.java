package net.obnevex.jvmon.api.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

/**
 * Compiles regular expressions once and keeps them, as the same path patterns are matched
 * against every visited value.
 */
public final class PatternHelper {
    private static final Map<String, Pattern> CACHE = new ConcurrentHashMap<>();

    private PatternHelper() {
    }

    /**
     * An invalid regex throws PatternSyntaxException and is not cached.
     */
    public static Pattern compile(String regex) {
        return CACHE.computeIfAbsent(regex, Pattern::compile);
    }
}
