// Stand-in for the outside nuts library (not the real library): turns an element into a Java object; registered in an NElementMapperStore.
package net.obnevex.nuts.elem;

public interface NElementDeserializer<T> {
    /** the store lets the deserializer map sub-elements with the same registrations */
    T deserialize(NElement element, NElementMapperStore store);
}
