// Stand-in for the outside nuts library (not the real library): a closeable stream of items.
package net.obnevex.nuts.util;

import java.util.Iterator;
import java.util.stream.Stream;

public final class NStream<T> implements Iterable<T>, AutoCloseable {
    private final Stream<T> stream;

    private NStream(Stream<T> stream) {
        this.stream = stream;
    }

    public static <T> NStream<T> of(Stream<T> stream) {
        return new NStream<>(stream);
    }

    @Override
    public NIterator<T> iterator() {
        Iterator<T> it = stream.iterator();
        return NIterator.of(it);
    }

    public Stream<T> stream() {
        return stream;
    }

    @Override
    public void close() {
        stream.close();
    }
}
