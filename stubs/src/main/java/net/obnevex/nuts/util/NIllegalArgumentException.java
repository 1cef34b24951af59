// Stand-in for the outside nuts library (not the real library): IllegalArgumentException built from an NMsg.
package net.obnevex.nuts.util;

import net.obnevex.nuts.text.NMsg;

public class NIllegalArgumentException extends IllegalArgumentException {
    private static final long serialVersionUID = 1L;

    public NIllegalArgumentException(NMsg message) {
        super(String.valueOf(message));
    }
}
