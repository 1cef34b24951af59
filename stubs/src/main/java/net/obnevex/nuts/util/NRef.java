// Stand-in for the outside nuts library (not the real library): a mutable holder.
package net.obnevex.nuts.util;

public class NRef<T> implements NBlankable {
    private T value;

    private NRef(T value) {
        this.value = value;
    }

    public static <T> NRef<T> of() {
        return new NRef<>(null);
    }

    public static <T> NRef<T> of(T value) {
        return new NRef<>(value);
    }

    public T get() {
        return value;
    }

    public void set(T value) {
        this.value = value;
    }

    public boolean isNull() {
        return value == null;
    }

    /** True when the held value is blank (null, blank string, ...). */
    @Override
    public boolean isBlank() {
        return NBlankable.isBlank(value);
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
