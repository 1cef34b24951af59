// Stand-in for the outside nuts library (not the real library): the text that NOut/NErr print for an object.
package net.obnevex.nuts.io;

import net.obnevex.nuts.elem.NElementFormatterStyle;
import net.obnevex.nuts.elem.NElementWriter;

final class NPrintHelper {
    private NPrintHelper() {
    }

    /** Objects with their own toString (texts, messages, numbers, elements...) print as it; other objects as TSON. */
    static String format(Object o) {
        if (o == null || hasOwnToString(o.getClass())) {
            return String.valueOf(o);
        }
        return NElementWriter.ofTson().formatter(NElementFormatterStyle.PRETTY).formatPlain(o);
    }

    private static boolean hasOwnToString(Class<?> c) {
        try {
            return !c.isArray() && c.getMethod("toString").getDeclaringClass() != Object.class;
        } catch (NoSuchMethodException ex) {
            return true;
        }
    }
}
