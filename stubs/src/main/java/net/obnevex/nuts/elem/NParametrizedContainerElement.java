// Stand-in for the outside nuts library (not the real library): an array or object that may have a (..) part before its body.
package net.obnevex.nuts.elem;

import java.util.List;

import net.obnevex.nuts.util.NOptional;

public interface NParametrizedContainerElement extends NListContainerElement {
    /** the (..) part of name(..)[..] or name(..){..}, empty when absent */
    NOptional<List<NElement>> params();
}
