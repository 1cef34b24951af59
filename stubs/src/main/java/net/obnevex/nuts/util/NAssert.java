// Stand-in for the outside nuts library (not the real library): argument checks.
package net.obnevex.nuts.util;

import java.util.function.Supplier;

import net.obnevex.nuts.text.NMsg;

public final class NAssert {
    private NAssert() {
    }

    public static <T> T requireNamedNonNull(T value) {
        return requireNamedNonNull(value, "value");
    }

    public static <T> T requireNamedNonNull(T value, String name) {
        if (value == null) {
            throw new NIllegalArgumentException(NMsg.ofC("%s should not be null", name));
        }
        return value;
    }

    public static void requireTrue(boolean condition, Supplier<NMsg> message) {
        if (!condition) {
            throw new NIllegalArgumentException(message == null ? NMsg.ofPlain("condition failed") : message.get());
        }
    }
}
