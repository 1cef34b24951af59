// Stand-in for the outside nuts library (not the real library): blank tests for strings and other values.
package net.obnevex.nuts.util;

import java.util.Collection;
import java.util.Map;

public interface NBlankable {
    boolean isBlank();

    /** null, a whitespace-only char sequence, an empty array/collection/map or a blank NBlankable. */
    static boolean isBlank(Object v) {
        if (v == null) {
            return true;
        }
        if (v instanceof CharSequence) {
            return v.toString().trim().isEmpty();
        }
        if (v instanceof NBlankable) {
            return ((NBlankable) v).isBlank();
        }
        if (v instanceof char[]) {
            return new String((char[]) v).trim().isEmpty();
        }
        if (v instanceof Object[]) {
            return ((Object[]) v).length == 0;
        }
        if (v instanceof Collection) {
            return ((Collection<?>) v).isEmpty();
        }
        if (v instanceof Map) {
            return ((Map<?, ?>) v).isEmpty();
        }
        return false;
    }

    static boolean isNonBlank(Object v) {
        return !isBlank(v);
    }

    static String firstNonBlank(String... values) {
        return NStringUtils.firstNonBlank(values);
    }
}
