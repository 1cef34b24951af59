// Stand-in for the outside nuts library (not the real library): a TSON tuple (a, b) or name(a, b).
package net.obnevex.nuts.elem;

import java.util.List;

/** A tuple's items are given both by {@link #params()} and by {@link #children()}. */
public interface NTupleElement extends NListContainerElement {
    List<NElement> params();
}
