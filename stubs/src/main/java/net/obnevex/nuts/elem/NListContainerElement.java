// Stand-in for the outside nuts library (not the real library): a TSON array, object or tuple.
package net.obnevex.nuts.elem;

import java.util.List;

import net.obnevex.nuts.util.NOptional;

public interface NListContainerElement extends NNamedElement {
    /** the body items ([..], {..}); for a tuple its (..) items */
    List<NElement> children();

    /** the value of the first pair with that key, among params then children */
    NOptional<NElement> get(String key);
}
