/*
 * Contract for components that refresh themselves from a map of VM properties keyed by NamePath.
 */
package net.obnevex.jvmon.cui;

import net.obnevex.jvmon.api.event.NamePath;
import net.obnevex.jvmon.api.util.ExtendedMap;

public interface VmPropsUpdatable {
    void update(ExtendedMap<NamePath,Object> vmProps);
}
