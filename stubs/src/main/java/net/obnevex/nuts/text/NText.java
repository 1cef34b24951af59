// Stand-in for the outside nuts library (not the real library): a built text; prints as its plain text.
package net.obnevex.nuts.text;

public final class NText {
    private final String text;

    private NText(String text) {
        this.text = text;
    }

    public static NText ofPlain(String text) {
        return new NText(text == null ? "" : text);
    }

    @Override
    public String toString() {
        return text;
    }
}
