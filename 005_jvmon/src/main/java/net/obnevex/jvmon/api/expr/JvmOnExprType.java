/*
 * Enumerates the node and token kinds expressions use: values, calls, operators, identifiers,
 * brackets.
 */
package net.obnevex.jvmon.api.expr;

public enum JvmOnExprType {
    LITERAL,
    FUNCTION,
    INDEXER,

    GT,
    GTE,
    LT,
    LTE,
    
    EQ,
    NE,
    OR,
    AND,
    DIV,
    MUL,
    MINUS,
    PLUS,
    ID,
    PARS,
    BRACKETS,
    BRACES,
    COLON
    ;
}
