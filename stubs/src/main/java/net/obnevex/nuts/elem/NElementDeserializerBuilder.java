// Stand-in for the outside nuts library (not the real library): builds a field-by-field deserializer for a class.
package net.obnevex.nuts.elem;

import java.util.function.Function;
import java.util.function.Predicate;

/**
 * The built deserializer creates the instance (instanceFactory, else the no-argument
 * constructor), then goes over the (..) params and then the body children of the element (the
 * items of a tuple count as children): a pair key:value sets the field or setter named key
 * (matched ignoring case, '-' and '_'); with booleanDefaultTrue a bare name or string naming a
 * boolean field sets it to true; anything else goes to onUnsupportedParam/onUnsupportedChild,
 * and when that handler is absent or returns false, it is ignored if lenient, else an error.
 */
public class NElementDeserializerBuilder<T> {
    final Class<T> type;
    boolean lenient;
    boolean booleanDefaultTrue;
    Function<NElementDeserializerFactoryContext<T>, ? extends T> instanceFactory;
    Predicate<NElementDeserializerContext<T>> onUnsupportedChild;
    Predicate<NElementDeserializerContext<T>> onUnsupportedParam;

    NElementDeserializerBuilder(Class<T> type) {
        this.type = type;
    }

    /** unknown params and children are ignored rather than rejected */
    public NElementDeserializerBuilder<T> configureLenient() {
        this.lenient = true;
        return this;
    }

    /** a bare name equal to a boolean field sets it to true: dump(gc, immediate){..} */
    public NElementDeserializerBuilder<T> booleanDefaultTrue() {
        this.booleanDefaultTrue = true;
        return this;
    }

    /** creates (and may fully fill) the instance before the fields are mapped */
    public NElementDeserializerBuilder<T> instanceFactory(Function<NElementDeserializerFactoryContext<T>, ? extends T> instanceFactory) {
        this.instanceFactory = instanceFactory;
        return this;
    }

    /** called for a body child that maps to no field; true means handled */
    public NElementDeserializerBuilder<T> onUnsupportedChild(Predicate<NElementDeserializerContext<T>> handler) {
        this.onUnsupportedChild = handler;
        return this;
    }

    /** called for a (..) param that maps to no field; true means handled */
    public NElementDeserializerBuilder<T> onUnsupportedParam(Predicate<NElementDeserializerContext<T>> handler) {
        this.onUnsupportedParam = handler;
        return this;
    }

    public NElementDeserializer<T> build() {
        return new DefaultNElementDeserializer<>(this);
    }
}
