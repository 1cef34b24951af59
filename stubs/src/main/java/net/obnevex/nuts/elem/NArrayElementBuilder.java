// Stand-in for the outside nuts library (not the real library): builds arrays, possibly named and with a (..) part: name(p..)[items].
package net.obnevex.nuts.elem;

import java.util.ArrayList;
import java.util.List;

public class NArrayElementBuilder {
    private String name;
    private List<NElement> params;
    private final List<NElement> items = new ArrayList<>();

    public NArrayElementBuilder name(String name) {
        this.name = name;
        return this;
    }

    public NArrayElementBuilder addParam(NElement param) {
        if (params == null) {
            params = new ArrayList<>();
        }
        params.add(param == null ? NElement.ofNull() : param);
        return this;
    }

    public NArrayElementBuilder add(NElement item) {
        items.add(item == null ? NElement.ofNull() : item);
        return this;
    }

    public NArrayElementBuilder add(int item) {
        return add(NElement.ofInt(item));
    }

    public NArrayElementBuilder add(String item) {
        return add(NElement.ofString(item));
    }

    public NArrayElement build() {
        return new DefaultNArrayElement(name, params == null ? null : new ArrayList<>(params), new ArrayList<>(items));
    }
}
