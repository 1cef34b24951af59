/*
 * A function that claims matching name paths and evaluates against a variable map.
 */
package net.obnevex.jvmon.api.expr;

import java.util.Map;

public interface JvmOnFct {

    boolean acceptNamePath(String strValue);

    Object eval(Map<String,Object> vars);
}
