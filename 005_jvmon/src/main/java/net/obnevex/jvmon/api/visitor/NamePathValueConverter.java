/*
 * accept rates a path and value with an AcceptanceLevel, which convert then receives with the same
 * pair.
 */
package net.obnevex.jvmon.api.visitor;

import net.obnevex.jvmon.api.event.JvmOnParam;
import net.obnevex.jvmon.api.util.AcceptanceLevel;

public interface NamePathValueConverter {

    AcceptanceLevel accept(JvmOnParam path, Object v);

    Object convert(JvmOnParam path, Object v,AcceptanceLevel level);
}
