// Stand-in for the outside nuts library (not the real library): arrays [..], name[..], (..)[..] and name(..)[..].
package net.obnevex.nuts.elem;

import java.util.Iterator;
import java.util.List;

import net.obnevex.nuts.util.NOptional;

class DefaultNArrayElement extends AbstractNContainerElement implements NArrayElement {

    DefaultNArrayElement(String name, List<NElement> params, List<NElement> items) {
        super(name == null ? (params == null ? NElementType.ARRAY : NElementType.PARAMETRIZED_ARRAY)
                        : (params == null ? NElementType.NAMED_ARRAY : NElementType.NAMED_PARAMETRIZED_ARRAY),
                name, params, items);
    }

    @Override
    public NOptional<List<NElement>> params() {
        return paramList() == null ? NOptional.ofNamedEmpty("params") : NOptional.of(paramList());
    }

    @Override
    public Iterator<NElement> iterator() {
        return children().iterator();
    }
}
