// Stand-in for the outside jeep library (not the real library): a token that matches a regular
// expression at the current place.
package net.obnevex.jeep.impl.tokens;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.obnevex.jeep.JTokenPattern;
import net.obnevex.jeep.core.tokens.JTokenDef;
import net.obnevex.jeep.core.tokens.JTokenPatternOrder;

public class RegexpBasedTokenPattern implements JTokenPattern {
    private final Pattern pattern;

    /**
     * The pattern given here is the one applied; def and order only name the token kind.
     */
    public RegexpBasedTokenPattern(JTokenDef def, JTokenPatternOrder order, Pattern pattern) {
        this.pattern = pattern;
    }

    @Override
    public int matchLength(CharSequence text, int from) {
        Matcher m = pattern.matcher(text);
        m.region(from, text.length());
        return m.lookingAt() ? m.end() - from : 0;
    }
}
