// Stand-in for the outside nuts library (not the real library): null, boolean, number, string and name elements.
package net.obnevex.nuts.elem;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Objects;

import net.obnevex.nuts.util.NOptional;

class DefaultNPrimitiveElement extends AbstractNElement implements NStringElement {
    private final Object value;

    DefaultNPrimitiveElement(NElementType type, Object value) {
        super(type);
        this.value = value;
    }

    Object value() {
        return value;
    }

    @Override
    public String stringValue() {
        return value == null ? null : value.toString();
    }

    @Override
    public NOptional<String> asStringValue() {
        if (isAnyString() || isNumber() || isBoolean()) {
            return NOptional.of(value.toString());
        }
        return super.asStringValue();
    }

    @Override
    public NOptional<Boolean> asBooleanValue() {
        if (isBoolean()) {
            return NOptional.of((Boolean) value);
        }
        if (isAnyString()) {
            String s = value.toString().trim();
            if (s.equalsIgnoreCase("true") || s.equalsIgnoreCase("false")) {
                return NOptional.of(Boolean.valueOf(s));
            }
        }
        return super.asBooleanValue();
    }

    @Override
    public NOptional<Number> asNumberValue() {
        if (isNumber()) {
            return NOptional.of((Number) value);
        }
        if (isAnyString()) {
            Number n = TsonSyntax.parseNumber(value.toString().trim());
            if (n != null) {
                return NOptional.of(n);
            }
        }
        return super.asNumberValue();
    }

    @Override
    public NOptional<Integer> asIntValue() {
        Number n = asNumberValue().orNull();
        if (n != null) {
            if (n instanceof Integer || n instanceof Short || n instanceof Byte) {
                return NOptional.of(n.intValue());
            }
            if (n instanceof Long || n instanceof BigInteger) {
                long l = n.longValue();
                if (l >= Integer.MIN_VALUE && l <= Integer.MAX_VALUE && BigInteger.valueOf(l).equals(new BigInteger(n.toString()))) {
                    return NOptional.of((int) l);
                }
            } else {
                double d = n.doubleValue();
                if (d == Math.rint(d) && d >= Integer.MIN_VALUE && d <= Integer.MAX_VALUE) {
                    return NOptional.of((int) d);
                }
            }
        }
        return super.asIntValue();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof DefaultNPrimitiveElement)) {
            return false;
        }
        DefaultNPrimitiveElement that = (DefaultNPrimitiveElement) o;
        if (!annotations().equals(that.annotations())) {
            return false;
        }
        if (isNumber() && that.isNumber()) {
            return Objects.equals(numberKey((Number) value), numberKey((Number) that.value));
        }
        return type() == that.type() && Objects.equals(value, that.value);
    }

    @Override
    public int hashCode() {
        if (isNumber()) {
            return Objects.hash(numberKey((Number) value), annotations());
        }
        return Objects.hash(type(), value, annotations());
    }

    /** numbers of any Java type are equal when their values are (5 == 5L == 5.0) */
    private static Object numberKey(Number n) {
        if ((n instanceof Double || n instanceof Float) && (Double.isNaN(n.doubleValue()) || Double.isInfinite(n.doubleValue()))) {
            return n.doubleValue();
        }
        BigDecimal d = new BigDecimal(n.toString()).stripTrailingZeros();
        return d.signum() == 0 ? BigDecimal.ZERO : d;
    }
}
