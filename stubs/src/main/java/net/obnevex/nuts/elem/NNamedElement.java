// Stand-in for the outside nuts library (not the real library): an element that may carry a name (name[..], name(..), name{..}).
package net.obnevex.nuts.elem;

import net.obnevex.nuts.util.NOptional;

public interface NNamedElement extends NElement {
    /** the name, empty when the element has none */
    NOptional<String> name();
}
