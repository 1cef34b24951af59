// Stand-in for the outside nuts library (not the real library): a TSON element (the root of the element tree) and its factories.
package net.obnevex.nuts.elem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import net.obnevex.nuts.util.NOptional;

/**
 * A TSON element. {@link #toString()} gives its TSON text, which {@link NElementReader} reads
 * back into an equal element.
 */
public interface NElement {

    NElementType type();

    /** annotations written before the element, such as {@code @HEADER(..)} */
    List<NElementAnnotation> annotations();

    boolean isNull();

    boolean isBoolean();

    boolean isNumber();

    /** an integral number */
    boolean isOrdinalNumber();

    /** a quoted string (double, single or triple back-quoted) */
    boolean isString();

    /** a quoted string or a bare name */
    boolean isAnyString();

    /** a bare name, which may hold dots and dashes: heap.used, send-test */
    boolean isName();

    boolean isAnyStringOrName();

    boolean isPair();

    /** a pair whose key is a name or a string */
    boolean isSimplePair();

    boolean isNamedPair();

    boolean isNamedPair(String key);

    boolean isNamedPair(Predicate<String> keyTest);

    /** any array: [..], name[..], (..)[..], name(..)[..] */
    boolean isArray();

    boolean isAnyArray();

    /** any object: {..}, name{..}, (..){..}, name(..){..} */
    boolean isObject();

    boolean isAnyObject();

    /** (..) or name(..) */
    boolean isAnyTuple();

    boolean isNamedTuple();

    /** array, object or tuple */
    boolean isListContainer();

    /** a container with a name */
    boolean isNamed();

    /** operands and operators such as {@code "x".a(k:1).b} */
    boolean isFlatExpression();

    boolean isOperatorSymbol(NOperatorSymbol symbol);

    NOptional<String> asStringValue();

    NOptional<Boolean> asBooleanValue();

    NOptional<Number> asNumberValue();

    NOptional<Integer> asIntValue();

    NOptional<NStringElement> asString();

    NOptional<NPairElement> asPair();

    NOptional<NArrayElement> asArray();

    NOptional<NObjectElement> asObject();

    /** present only for name(..){..} with that name */
    NOptional<NObjectElement> asFullObject(String name);

    NOptional<NTupleElement> asTuple();

    NOptional<NListContainerElement> asListContainer();

    NOptional<NParametrizedContainerElement> asParametrizedContainer();

    NOptional<NNamedElement> asNamed();

    NOptional<NFlatExprElement> asFlatExpression();

    NOptional<NArrayElement> toArray();

    NOptional<NListContainerElement> toListContainer();

    /**
     * Wraps a Java value: null, NElement, NToElement, Boolean, Number, String, Character, enum
     * (as a name), Map (object), Collection or array (array), Optional, other java.* and nuts
     * values (as their text) and any other object (an object of its non-null fields).
     */
    static NElement of(Object value) {
        return NElementConverter.toElement(value);
    }

    static NElement ofNull() {
        return new DefaultNPrimitiveElement(NElementType.NULL, null);
    }

    static NElement ofBoolean(boolean value) {
        return new DefaultNPrimitiveElement(NElementType.BOOLEAN, value);
    }

    static NElement ofInt(int value) {
        return new DefaultNPrimitiveElement(NElementType.INTEGER, value);
    }

    static NElement ofLong(long value) {
        return new DefaultNPrimitiveElement(NElementType.LONG, value);
    }

    /** a double-quoted string; null gives the null element */
    static NElement ofString(String value) {
        return value == null ? ofNull() : new DefaultNPrimitiveElement(NElementType.DOUBLE_QUOTED_STRING, value);
    }

    /** a bare name (not checked: use ofNameOrString for any text) */
    static NElement ofName(String value) {
        return new DefaultNPrimitiveElement(NElementType.NAME, value);
    }

    /** a bare name when value is a plain identifier (no dots), else a double-quoted string */
    static NElement ofNameOrString(String value) {
        if (value == null) {
            return ofNull();
        }
        return TsonSyntax.isSimpleName(value) ? ofName(value) : ofString(value);
    }

    static NPairElement ofPair(NElement key, NElement value) {
        return new DefaultNPairElement(key == null ? ofNull() : key, value == null ? ofNull() : value);
    }

    static NPairElement ofPair(String key, NElement value) {
        return ofPair(ofNameOrString(key), value);
    }

    static NPairElement ofPair(String key, String value) {
        return ofPair(ofNameOrString(key), ofString(value));
    }

    static NArrayElement ofArray(NElement... items) {
        return new DefaultNArrayElement(null, null, NElementConverter.nonNull(items));
    }

    static NArrayElement ofIntArray(int... values) {
        List<NElement> all = new ArrayList<>();
        for (int v : values) {
            all.add(ofInt(v));
        }
        return new DefaultNArrayElement(null, null, all);
    }

    static NArrayElement ofStringArray(String... values) {
        List<NElement> all = new ArrayList<>();
        for (String v : values) {
            all.add(ofString(v));
        }
        return new DefaultNArrayElement(null, null, all);
    }

    static NObjectElement ofObject(NElement... children) {
        return new DefaultNObjectElement(null, null, NElementConverter.nonNull(children));
    }

    static NTupleElement ofTuple(String name, NElement... params) {
        return new DefaultNTupleElement(name, NElementConverter.nonNull(params));
    }

    static NArrayElementBuilder ofArrayBuilder() {
        return new NArrayElementBuilder();
    }

    static NObjectElementBuilder ofObjectBuilder() {
        return new NObjectElementBuilder();
    }

    static NTupleElementBuilder ofTupleBuilder() {
        return new NTupleElementBuilder();
    }

    /** a op b, kept as one flat expression (a.b.c rather than (a.b).c); printed without spaces */
    static NElement ofBinaryInfixOperator(NOperatorSymbol op, NElement a, NElement b) {
        List<NElement> items = new ArrayList<>();
        for (NElement e : Arrays.asList(a == null ? ofNull() : a, new DefaultNOperatorElement(op), b == null ? ofNull() : b)) {
            if (e instanceof DefaultNFlatExprElement && e.annotations().isEmpty()) {
                for (NElement x : (DefaultNFlatExprElement) e) {
                    items.add(x);
                }
            } else {
                items.add(e);
            }
        }
        return new DefaultNFlatExprElement(items);
    }
}
