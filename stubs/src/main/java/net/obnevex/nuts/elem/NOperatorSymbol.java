// Stand-in for the outside nuts library (not the real library): operator symbols of flat TSON expressions.
package net.obnevex.nuts.elem;

public enum NOperatorSymbol {
    DOT(".");

    private final String symbol;

    NOperatorSymbol(String symbol) {
        this.symbol = symbol;
    }

    public String symbol() {
        return symbol;
    }
}
