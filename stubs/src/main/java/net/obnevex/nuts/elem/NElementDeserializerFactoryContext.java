// Stand-in for the outside nuts library (not the real library): what an instanceFactory sees.
package net.obnevex.nuts.elem;

public interface NElementDeserializerFactoryContext<T> {
    /** the element being mapped */
    NElement element();

    /** maps an element with the store; a null type gives the plain Java value */
    <X> X toObject(NElement element, Class<X> type);
}
