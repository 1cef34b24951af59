// Stand-in for the outside nuts library (not the real library): a flat expression, e.g. "x".a(k:1).b as [string, DOT, tuple, DOT, name].
package net.obnevex.nuts.elem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

class DefaultNFlatExprElement extends AbstractNElement implements NFlatExprElement {
    private final List<NElement> items;

    DefaultNFlatExprElement(List<NElement> items) {
        super(NElementType.FLAT_EXPR);
        this.items = Collections.unmodifiableList(new ArrayList<>(items));
    }

    List<NElement> items() {
        return items;
    }

    @Override
    public Iterator<NElement> iterator() {
        return items.iterator();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DefaultNFlatExprElement && items.equals(((DefaultNFlatExprElement) o).items)
                && annotations().equals(((DefaultNFlatExprElement) o).annotations());
    }

    @Override
    public int hashCode() {
        return Objects.hash(items, annotations());
    }
}
