// Stand-in for the outside nuts library (not the real library): the pair element key:value.
package net.obnevex.nuts.elem;

import java.util.Objects;

import net.obnevex.nuts.util.NOptional;

class DefaultNPairElement extends AbstractNElement implements NPairElement {
    private final NElement key;
    private final NElement value;

    DefaultNPairElement(NElement key, NElement value) {
        super(NElementType.PAIR);
        this.key = key;
        this.value = value;
    }

    @Override
    public NElement key() {
        return key;
    }

    @Override
    public NElement value() {
        return value;
    }

    @Override
    public NOptional<String> name() {
        if (key.isAnyStringOrName() || key.isNumber()) {
            return key.asStringValue();
        }
        return NOptional.ofNamedEmpty("pair name");
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof DefaultNPairElement)) {
            return false;
        }
        DefaultNPairElement that = (DefaultNPairElement) o;
        return key.equals(that.key) && value.equals(that.value) && annotations().equals(that.annotations());
    }

    @Override
    public int hashCode() {
        return Objects.hash(key, value, annotations());
    }
}
