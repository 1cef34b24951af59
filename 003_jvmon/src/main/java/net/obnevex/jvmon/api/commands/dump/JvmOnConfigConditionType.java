package net.obnevex.jvmon.api.commands.dump;

/**
 * Kind of a trigger condition in the config.
 */
public enum JvmOnConfigConditionType {
    EXPR,
    LOAD,
    OR,
    OR_ALL,
    AND,
    AND_ALL
}
