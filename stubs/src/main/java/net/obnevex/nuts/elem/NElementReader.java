// Stand-in for the outside nuts library (not the real library): reads TSON text into elements, or into Java objects through its mapper store.
package net.obnevex.nuts.elem;

import java.util.List;

public class NElementReader {
    private final NElementMapperStore mapperStore = new NElementMapperStore();

    /** the default reader (TSON, which also reads JSON) */
    public static NElementReader of() {
        return new NElementReader();
    }

    /** a TSON reader with its own mapper store */
    public static NElementReader ofTson() {
        return new NElementReader();
    }

    /** the registry of deserializers used by {@link #read(String, Class)} */
    public NElementMapperStore mapperStore() {
        return mapperStore;
    }

    /**
     * Parses the text. A text of one element gives that element, an empty one the null element
     * and several top-level elements an array of them. Throws IllegalArgumentException on bad
     * syntax.
     */
    public NElement read(String text) {
        List<NElement> all = new TsonParser(text).parseDocument();
        if (all.isEmpty()) {
            return NElement.ofNull();
        }
        if (all.size() == 1) {
            return all.get(0);
        }
        return NElement.ofArray(all.toArray(new NElement[0]));
    }

    /** parses the text and maps the root element to the type (see NElementMapperStore) */
    public <T> T read(String text, Class<T> type) {
        return mapperStore.toObject(read(text), type);
    }
}
