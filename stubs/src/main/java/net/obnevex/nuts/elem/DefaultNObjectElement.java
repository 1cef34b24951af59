// Stand-in for the outside nuts library (not the real library): objects {..}, name{..}, (..){..} and name(..){..}.
package net.obnevex.nuts.elem;

import java.util.List;

import net.obnevex.nuts.util.NOptional;

class DefaultNObjectElement extends AbstractNContainerElement implements NObjectElement {

    DefaultNObjectElement(String name, List<NElement> params, List<NElement> children) {
        super(name == null ? (params == null ? NElementType.OBJECT : NElementType.PARAMETRIZED_OBJECT)
                        : (params == null ? NElementType.NAMED_OBJECT : NElementType.FULL_OBJECT),
                name, params, children);
    }

    @Override
    public NOptional<List<NElement>> params() {
        return paramList() == null ? NOptional.ofNamedEmpty("params") : NOptional.of(paramList());
    }
}
