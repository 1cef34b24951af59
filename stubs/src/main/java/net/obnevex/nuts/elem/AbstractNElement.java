// Stand-in for the outside nuts library (not the real library): common behaviour of all TSON elements.
package net.obnevex.nuts.elem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

import net.obnevex.nuts.util.NOptional;

abstract class AbstractNElement implements NElement {
    private final NElementType type;
    private List<NElementAnnotation> annotations = Collections.emptyList();

    AbstractNElement(NElementType type) {
        this.type = type;
    }

    @Override
    public NElementType type() {
        return type;
    }

    @Override
    public List<NElementAnnotation> annotations() {
        return annotations;
    }

    void setAnnotations(List<NElementAnnotation> annotations) {
        this.annotations = annotations == null || annotations.isEmpty() ? Collections.emptyList()
                : Collections.unmodifiableList(new ArrayList<>(annotations));
    }

    @Override
    public boolean isNull() {
        return type == NElementType.NULL;
    }

    @Override
    public boolean isBoolean() {
        return type == NElementType.BOOLEAN;
    }

    @Override
    public boolean isNumber() {
        return type.isNumber();
    }

    @Override
    public boolean isOrdinalNumber() {
        return type == NElementType.INTEGER || type == NElementType.LONG || type == NElementType.BIG_INTEGER;
    }

    @Override
    public boolean isString() {
        return type.isString();
    }

    @Override
    public boolean isAnyString() {
        return type.isString() || type == NElementType.NAME;
    }

    @Override
    public boolean isName() {
        return type == NElementType.NAME;
    }

    @Override
    public boolean isAnyStringOrName() {
        return isAnyString();
    }

    @Override
    public boolean isPair() {
        return type == NElementType.PAIR;
    }

    @Override
    public boolean isSimplePair() {
        return isPair() && ((NPairElement) this).key().isAnyStringOrName();
    }

    @Override
    public boolean isNamedPair() {
        return isSimplePair();
    }

    @Override
    public boolean isNamedPair(String key) {
        return isNamedPair(k -> k.equals(key));
    }

    @Override
    public boolean isNamedPair(Predicate<String> keyTest) {
        return isSimplePair() && keyTest.test(((NPairElement) this).key().asStringValue().get());
    }

    @Override
    public boolean isArray() {
        return type.isAnyArray();
    }

    @Override
    public boolean isAnyArray() {
        return type.isAnyArray();
    }

    @Override
    public boolean isObject() {
        return type.isAnyObject();
    }

    @Override
    public boolean isAnyObject() {
        return type.isAnyObject();
    }

    @Override
    public boolean isAnyTuple() {
        return type.isAnyTuple();
    }

    @Override
    public boolean isNamedTuple() {
        return type == NElementType.NAMED_TUPLE;
    }

    @Override
    public boolean isListContainer() {
        return this instanceof NListContainerElement;
    }

    @Override
    public boolean isNamed() {
        return this instanceof NNamedElement && ((NNamedElement) this).name().isPresent();
    }

    @Override
    public boolean isFlatExpression() {
        return type == NElementType.FLAT_EXPR;
    }

    @Override
    public boolean isOperatorSymbol(NOperatorSymbol symbol) {
        return false;
    }

    @Override
    public NOptional<String> asStringValue() {
        return NOptional.ofNamedEmpty("string value of " + type);
    }

    @Override
    public NOptional<Boolean> asBooleanValue() {
        return NOptional.ofNamedEmpty("boolean value of " + type);
    }

    @Override
    public NOptional<Number> asNumberValue() {
        return NOptional.ofNamedEmpty("number value of " + type);
    }

    @Override
    public NOptional<Integer> asIntValue() {
        return NOptional.ofNamedEmpty("int value of " + type);
    }

    @Override
    public NOptional<NStringElement> asString() {
        return as(NStringElement.class, isAnyString(), "string");
    }

    @Override
    public NOptional<NPairElement> asPair() {
        return as(NPairElement.class, true, "pair");
    }

    @Override
    public NOptional<NArrayElement> asArray() {
        return as(NArrayElement.class, true, "array");
    }

    @Override
    public NOptional<NObjectElement> asObject() {
        return as(NObjectElement.class, true, "object");
    }

    @Override
    public NOptional<NObjectElement> asFullObject(String name) {
        if (type == NElementType.FULL_OBJECT && name != null && name.equals(((NObjectElement) this).name().orNull())) {
            return NOptional.of((NObjectElement) this);
        }
        return NOptional.ofNamedEmpty("full object " + name);
    }

    @Override
    public NOptional<NTupleElement> asTuple() {
        return as(NTupleElement.class, true, "tuple");
    }

    @Override
    public NOptional<NListContainerElement> asListContainer() {
        return as(NListContainerElement.class, true, "list container");
    }

    @Override
    public NOptional<NParametrizedContainerElement> asParametrizedContainer() {
        return as(NParametrizedContainerElement.class, true, "parametrized container");
    }

    @Override
    public NOptional<NNamedElement> asNamed() {
        return as(NNamedElement.class, true, "named element");
    }

    @Override
    public NOptional<NFlatExprElement> asFlatExpression() {
        return as(NFlatExprElement.class, true, "flat expression");
    }

    @Override
    public NOptional<NArrayElement> toArray() {
        return asArray();
    }

    @Override
    public NOptional<NListContainerElement> toListContainer() {
        return asListContainer();
    }

    private <T> NOptional<T> as(Class<T> c, boolean ok, String what) {
        if (ok && c.isInstance(this)) {
            return NOptional.of(c.cast(this));
        }
        return NOptional.ofNamedEmpty(what);
    }

    @Override
    public String toString() {
        return TsonFormatter.of(NElementFormatterStyle.SIMPLE, false).format(this);
    }
}
