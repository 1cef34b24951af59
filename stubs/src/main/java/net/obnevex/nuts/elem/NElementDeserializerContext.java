// Stand-in for the outside nuts library (not the real library): what an onUnsupportedChild/onUnsupportedParam handler sees.
package net.obnevex.nuts.elem;

public interface NElementDeserializerContext<T> {
    /** the object being filled */
    T instance();

    /** the param or child that no field took */
    NElement element();

    /** same as element(): the param or child that no field took */
    NElement field();

    /** maps an element with the store; a null type gives the plain Java value (String, Number, Boolean, List, Map) */
    <X> X toObject(NElement element, Class<X> type);
}
