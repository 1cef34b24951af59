// Stand-in for the outside nuts library (not the real library): an iterator type.
package net.obnevex.nuts.util;

import java.util.Iterator;

public interface NIterator<T> extends Iterator<T> {
    static <T> NIterator<T> of(Iterator<T> it) {
        return new NIterator<T>() {
            @Override
            public boolean hasNext() {
                return it.hasNext();
            }

            @Override
            public T next() {
                return it.next();
            }
        };
    }
}
