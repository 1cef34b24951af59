package net.obnevex.jvmon.api.expr;

/**
 * Supplies expression functions; found through ServiceLoader by JvmOnFctFactoryManager.
 */
public interface JvmOnFctFactory {
    /**
     * The function node for this name and arguments, or null when the name is not handled here.
     */
    JvmOnExprFct createFct(String fctName, JvmOnExprNode[] arguments);
}
