// Stand-in for the outside nuts library (not the real library): a TSON pair key:value.
package net.obnevex.nuts.elem;

import net.obnevex.nuts.util.NOptional;

public interface NPairElement extends NElement {
    NElement key();

    NElement value();

    /** the key as text, when it is a name, a string or a number */
    NOptional<String> name();
}
