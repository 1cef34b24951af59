// Stand-in for the outside nuts library (not the real library): builds an NText from parts (messages, texts, values).
package net.obnevex.nuts.text;

import java.util.Collection;

public final class NTextBuilder {
    private final StringBuilder sb = new StringBuilder();

    private NTextBuilder() {
    }

    public static NTextBuilder of() {
        return new NTextBuilder();
    }

    /** Appends the items with the separator between them. */
    public NTextBuilder appendJoined(Object separator, Collection<?> items) {
        boolean first = true;
        for (Object item : items) {
            if (!first) {
                sb.append(separator);
            }
            sb.append(item);
            first = false;
        }
        return this;
    }

    public NText build() {
        return NText.ofPlain(sb.toString());
    }

    @Override
    public String toString() {
        return sb.toString();
    }
}
