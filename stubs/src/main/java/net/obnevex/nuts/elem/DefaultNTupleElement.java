// Stand-in for the outside nuts library (not the real library): tuples (a, b) and name(a, b).
package net.obnevex.nuts.elem;

import java.util.List;

class DefaultNTupleElement extends AbstractNContainerElement implements NTupleElement {

    DefaultNTupleElement(String name, List<NElement> items) {
        super(name == null ? NElementType.TUPLE : NElementType.NAMED_TUPLE, name, null, items);
    }

    @Override
    public List<NElement> params() {
        return children();
    }
}
