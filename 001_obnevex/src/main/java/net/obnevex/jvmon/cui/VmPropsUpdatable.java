/*
 * Implemented by views that refresh themselves from a map of VM properties.
 */
package net.obnevex.jvmon.cui;

import net.obnevex.jvmon.api.event.JvmOnParam;
import net.obnevex.jvmon.api.util.ExtendedMap;

public interface VmPropsUpdatable {
    void update(ExtendedMap<JvmOnParam, Object> vmProps);
}
