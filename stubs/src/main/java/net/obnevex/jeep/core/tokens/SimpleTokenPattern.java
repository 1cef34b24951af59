// Stand-in for the outside jeep library (not the real library): a token made of the characters
// that accept() lets in, one by one.
package net.obnevex.jeep.core.tokens;

import net.obnevex.jeep.JTokenPattern;

public abstract class SimpleTokenPattern implements JTokenPattern {
    /**
     * May c extend the token read so far (prefix)?
     */
    public abstract boolean accept(CharSequence prefix, char c);

    @Override
    public int matchLength(CharSequence text, int from) {
        StringBuilder prefix = new StringBuilder();
        int i = from;
        while (i < text.length() && accept(prefix, text.charAt(i))) {
            prefix.append(text.charAt(i));
            i++;
        }
        return i - from;
    }
}
