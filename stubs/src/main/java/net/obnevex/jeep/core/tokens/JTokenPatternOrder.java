// Stand-in for the outside jeep library (not the real library): rank of a token pattern.
package net.obnevex.jeep.core.tokens;

public enum JTokenPatternOrder {
    ORDER_IDENTIFIER
}
