// Stand-in for the outside nuts library (not the real library): a flat operator expression, its operands and operators in order.
package net.obnevex.nuts.elem;

public interface NFlatExprElement extends NElement, Iterable<NElement> {
}
