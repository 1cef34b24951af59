// Stand-in for the outside jeep library (not the real library): ready-made token patterns.
package net.obnevex.jeep.core;

import net.obnevex.jeep.JTokenPattern;

public class JTokenPatterns {
    /**
     * One pattern per separator text.
     */
    public static JTokenPattern[] forSeparators(String... separators) {
        JTokenPattern[] all = new JTokenPattern[separators.length];
        for (int i = 0; i < separators.length; i++) {
            String s = separators[i];
            all[i] = (text, from) -> text.toString().startsWith(s, from) ? s.length() : 0;
        }
        return all;
    }
}
