// Stand-in for the outside nuts library (not the real library): an operator symbol inside a flat expression.
package net.obnevex.nuts.elem;

class DefaultNOperatorElement extends AbstractNElement {
    private final NOperatorSymbol symbol;

    DefaultNOperatorElement(NOperatorSymbol symbol) {
        super(NElementType.OPERATOR_SYMBOL);
        this.symbol = symbol;
    }

    NOperatorSymbol symbol() {
        return symbol;
    }

    @Override
    public boolean isOperatorSymbol(NOperatorSymbol symbol) {
        return this.symbol == symbol;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DefaultNOperatorElement && ((DefaultNOperatorElement) o).symbol == symbol;
    }

    @Override
    public int hashCode() {
        return symbol.hashCode();
    }
}
