// Stand-in for the outside nuts library (not the real library): a TSON object {..}, name{..} or name(..){..}.
package net.obnevex.nuts.elem;

public interface NObjectElement extends NParametrizedContainerElement {
}
