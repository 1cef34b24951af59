// Stand-in for the outside nuts library (not the real library): an object that can turn itself into a TSON element.
package net.obnevex.nuts.elem;

public interface NToElement {
    NElement toElement();
}
