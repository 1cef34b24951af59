// Stand-in for the outside nuts library (not the real library): builds tuples name(a, b, ..).
package net.obnevex.nuts.elem;

import java.util.ArrayList;
import java.util.List;

public class NTupleElementBuilder {
    private String name;
    private final List<NElement> items = new ArrayList<>();

    public NTupleElementBuilder name(String name) {
        this.name = name;
        return this;
    }

    public NTupleElementBuilder add(NElement item) {
        items.add(item == null ? NElement.ofNull() : item);
        return this;
    }

    public NTupleElement build() {
        return new DefaultNTupleElement(name, new ArrayList<>(items));
    }
}
