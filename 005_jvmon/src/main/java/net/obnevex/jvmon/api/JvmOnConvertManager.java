/*
 * Converts a value according to the parameter path it belongs to and returns the converted object.
 */
package net.obnevex.jvmon.api;

import net.obnevex.jvmon.api.event.JvmOnParam;

public interface JvmOnConvertManager {
    public Object convert(JvmOnParam namePath, Object value);
}
