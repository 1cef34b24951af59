// Stand-in for the outside jeep library (not the real library): fluent list building.
package net.obnevex.jeep.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ListBuilder<T> {
    private final List<T> list = new ArrayList<>();

    public ListBuilder<T> add(T value) {
        list.add(value);
        return this;
    }

    public ListBuilder<T> addAll(Collection<? extends T> values) {
        list.addAll(values);
        return this;
    }

    public Object[] toObjectArray() {
        return list.toArray();
    }
}
