// Stand-in for the outside nuts library (not the real library): general null helpers.
package net.obnevex.nuts.util;

public final class NUtils {
    private NUtils() {
    }

    @SafeVarargs
    public static <T> T firstNonNull(T... values) {
        if (values != null) {
            for (T v : values) {
                if (v != null) {
                    return v;
                }
            }
        }
        return null;
    }
}
