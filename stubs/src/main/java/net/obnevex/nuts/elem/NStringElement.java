// Stand-in for the outside nuts library (not the real library): a TSON string or bare name.
package net.obnevex.nuts.elem;

public interface NStringElement extends NElement {
    /** the text, without quotes and with escapes resolved */
    String stringValue();
}
