// Stand-in for the outside nuts library (not the real library): the kinds of TSON elements.
package net.obnevex.nuts.elem;

public enum NElementType {
    NULL,
    BOOLEAN,
    INTEGER,
    LONG,
    FLOAT,
    DOUBLE,
    BIG_INTEGER,
    BIG_DECIMAL,
    DOUBLE_QUOTED_STRING,
    SINGLE_QUOTED_STRING,
    TRIPLE_BACKTICK_STRING,
    NAME,
    PAIR,
    ARRAY,
    NAMED_ARRAY,
    PARAMETRIZED_ARRAY,
    NAMED_PARAMETRIZED_ARRAY,
    OBJECT,
    NAMED_OBJECT,
    PARAMETRIZED_OBJECT,
    FULL_OBJECT,
    TUPLE,
    NAMED_TUPLE,
    FLAT_EXPR,
    OPERATOR_SYMBOL;

    boolean isNumber() {
        return this == INTEGER || this == LONG || this == FLOAT || this == DOUBLE || this == BIG_INTEGER || this == BIG_DECIMAL;
    }

    boolean isString() {
        return this == DOUBLE_QUOTED_STRING || this == SINGLE_QUOTED_STRING || this == TRIPLE_BACKTICK_STRING;
    }

    boolean isAnyArray() {
        return this == ARRAY || this == NAMED_ARRAY || this == PARAMETRIZED_ARRAY || this == NAMED_PARAMETRIZED_ARRAY;
    }

    boolean isAnyObject() {
        return this == OBJECT || this == NAMED_OBJECT || this == PARAMETRIZED_OBJECT || this == FULL_OBJECT;
    }

    boolean isAnyTuple() {
        return this == TUPLE || this == NAMED_TUPLE;
    }
}
