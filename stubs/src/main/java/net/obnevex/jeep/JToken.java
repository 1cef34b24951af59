// Stand-in for the outside jeep library (not the real library): one token of the input.
package net.obnevex.jeep;

public class JToken {
    public static final int TT_EOF = -1;
    public static final int TT_IDENTIFIER = -2;
    public static final int TT_STRING = -3;
    public static final int TT_NUMBER = -4;
    public static final int TT_OPERATOR = -5;
    public static final int TT_SEPARATOR = -6;

    public int ttype;
    /**
     * The text as written (with quotes for a string).
     */
    public String image;
    /**
     * String content or number for literals.
     */
    public Object value;
    public int pos;

    public JToken(int ttype, String image, Object value, int pos) {
        this.ttype = ttype;
        this.image = image;
        this.value = value;
        this.pos = pos;
    }

    @Override
    public String toString() {
        return ttype == TT_EOF ? "<end>" : image;
    }
}
