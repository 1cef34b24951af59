// Stand-in for the outside nuts library (not the real library): a string builder with println.
package net.obnevex.nuts.util;

public class NStringBuilder {
    private final StringBuilder sb = new StringBuilder();

    public NStringBuilder() {
    }

    public static NStringBuilder of() {
        return new NStringBuilder();
    }

    public NStringBuilder append(Object o) {
        sb.append(o);
        return this;
    }

    public NStringBuilder println(Object o) {
        sb.append(o).append('\n');
        return this;
    }

    public NStringBuilder println() {
        sb.append('\n');
        return this;
    }

    @Override
    public String toString() {
        return sb.toString();
    }
}
