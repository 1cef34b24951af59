/*
 * Static helpers that swallow any exception and return null instead: one runs a Callable, the
 * other loads a class by name.
 */
package net.obnevex.jvmon.exporter;

import java.util.concurrent.Callable;

public class JvmOnHelper {

    public static <T> T safeCall(Callable<T> c) {
        try {
            return c.call();
        } catch (Exception x) {
            return null;
        }
    }

    public static Class forNameOrNull(String name, ClassLoader classLoader) {
        try {
            if (classLoader == null) {
                return Class.forName(name);
            }
            // With an explicit loader the class is loaded without running its static initializers.
            return Class.forName(name, false, classLoader);
        } catch (Exception ex) {
            return null;
        }
    }
}
