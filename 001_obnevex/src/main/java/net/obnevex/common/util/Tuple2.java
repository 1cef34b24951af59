package net.obnevex.common.util;

import java.util.Objects;

/**
 * Immutable pair of values.
 */
public class Tuple2<A, B> {

    private final A value1;
    private final B value2;

    public Tuple2(A value1, B value2) {
        this.value1 = value1;
        this.value2 = value2;
    }

    public A getValue1() {
        return value1;
    }

    public B getValue2() {
        return value2;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Tuple2)) {
            return false;
        }
        Tuple2<?, ?> t = (Tuple2<?, ?>) o;
        return Objects.equals(value1, t.value1) && Objects.equals(value2, t.value2);
    }

    @Override
    public int hashCode() {
        return Objects.hash(value1, value2);
    }

    @Override
    public String toString() {
        return "(" + value1 + ", " + value2 + ")";
    }
}
