// Stand-in for the outside nuts library (not the real library): a TSON array [..], name[..] or name(..)[..].
package net.obnevex.nuts.elem;

public interface NArrayElement extends NParametrizedContainerElement, Iterable<NElement> {
}
