package net.obnevex.jvmon.api.util;

/**
 * Config variables. get and eval expand "${name}" placeholders; getRaw does not.
 */
public interface VarMap {
    void put(String name, Object value);

    Object get(String name);

    Object getRaw(String name);

    Object eval(String text);
}
