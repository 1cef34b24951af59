/*
 * Single-method predicate that decides whether a given JvmOnParam path is accepted.
 */
package net.obnevex.jvmon.api.visitor;

import net.obnevex.jvmon.api.event.JvmOnParam;

public interface NamePathFilter {

    boolean accept(JvmOnParam path);
}
