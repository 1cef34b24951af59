// Stand-in for the outside nuts library (not the real library): a value that is present, empty (with a message) or an error.
package net.obnevex.nuts.util;

import java.util.NoSuchElementException;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.obnevex.nuts.text.NMsg;

public final class NOptional<T> {
    private enum State {PRESENT, EMPTY, ERROR}

    private final State state;
    private final T value;
    private final Supplier<NMsg> message;

    private NOptional(State state, T value, Supplier<NMsg> message) {
        this.state = state;
        this.value = value;
        this.message = message;
    }

    public static <T> NOptional<T> of(T value) {
        return of(value, null);
    }

    /** A null value gives an empty optional with the given message. */
    public static <T> NOptional<T> of(T value, Supplier<NMsg> emptyMessage) {
        return value == null ? ofEmpty(emptyMessage) : new NOptional<>(State.PRESENT, value, null);
    }

    public static <T> NOptional<T> ofNullable(T value) {
        return of(value);
    }

    public static <T> NOptional<T> ofNamed(T value, String name) {
        return value == null ? ofNamedEmpty(name) : of(value);
    }

    public static <T> NOptional<T> ofEmpty() {
        return ofEmpty(null);
    }

    public static <T> NOptional<T> empty() {
        return ofEmpty(null);
    }

    public static <T> NOptional<T> ofEmpty(Supplier<NMsg> message) {
        return new NOptional<>(State.EMPTY, null, message);
    }

    public static <T> NOptional<T> ofNamedEmpty(String name) {
        return ofEmpty(() -> NMsg.ofC("%s not found", name == null ? "value" : name));
    }

    public static <T> NOptional<T> ofError(NMsg message) {
        return ofError(() -> message);
    }

    public static <T> NOptional<T> ofError(Supplier<NMsg> message) {
        return new NOptional<>(State.ERROR, null, message);
    }

    public T get() {
        switch (state) {
            case PRESENT:
                return value;
            case ERROR:
                throw new IllegalArgumentException(String.valueOf(message()));
            default:
                throw new NoSuchElementException(String.valueOf(message()));
        }
    }

    public T orNull() {
        return state == State.PRESENT ? value : null;
    }

    public T orElse(T other) {
        return state == State.PRESENT ? value : other;
    }

    public T orElseGet(Supplier<? extends T> other) {
        return state == State.PRESENT ? value : other.get();
    }

    public T orElseThrow() {
        return get();
    }

    public <X extends Throwable> T orElseThrow(Supplier<? extends X> exception) throws X {
        if (state == State.PRESENT) {
            return value;
        }
        throw exception.get();
    }

    public boolean isPresent() {
        return state == State.PRESENT;
    }

    /** True only for the empty state (an error is not empty). */
    public boolean isEmpty() {
        return state == State.EMPTY;
    }

    public boolean isError() {
        return state == State.ERROR;
    }

    public NMsg message() {
        if (state == State.PRESENT) {
            return null;
        }
        NMsg m = message == null ? null : message.get();
        return m != null ? m : NMsg.ofPlain(state == State.ERROR ? "error" : "missing value");
    }

    public <R> NOptional<R> map(Function<? super T, ? extends R> mapper) {
        if (state == State.PRESENT) {
            return NOptional.of(mapper.apply(value), message);
        }
        return new NOptional<>(state, null, message);
    }

    public <R> NOptional<R> flatMap(Function<? super T, NOptional<R>> mapper) {
        if (state == State.PRESENT) {
            NOptional<R> r = mapper.apply(value);
            return r == null ? ofEmpty(message) : r;
        }
        return new NOptional<>(state, null, message);
    }

    public NOptional<T> filter(Predicate<? super T> predicate) {
        if (state == State.PRESENT && !predicate.test(value)) {
            return ofEmpty(message);
        }
        return this;
    }

    @Override
    public String toString() {
        return state == State.PRESENT ? "NOptional[" + value + "]" : "NOptional." + state + "[" + message() + "]";
    }
}
