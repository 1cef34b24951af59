// Stand-in for the outside jeep library (not the real library): where a node starts in the input.
package net.obnevex.jeep.core.nodes;

import net.obnevex.jeep.JToken;

public class JNodeTokens {
    private final JToken start;

    public JNodeTokens(JToken start) {
        this.start = start;
    }

    public JToken getStart() {
        return start;
    }
}
