// Stand-in for the outside jeep library (not the real library): recognises one kind of token.
package net.obnevex.jeep;

public interface JTokenPattern {
    /**
     * Length of the token that starts at from, 0 if none does.
     */
    int matchLength(CharSequence text, int from);
}
