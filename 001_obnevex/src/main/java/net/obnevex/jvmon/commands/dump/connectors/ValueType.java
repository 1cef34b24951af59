/*
 * Classifies a value as null, primitive, string, object, array or other.
 */
package net.obnevex.jvmon.commands.dump.connectors;

public enum ValueType {
    NULL,
    PRIMITIVE,STRING,OBJECT,ARRAY,OTHER
}
