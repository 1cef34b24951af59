/*
 * Declares a JObjectName implementation that adds no members.
 */
package net.obnevex.jvmon.commands.dump.model;

import net.obnevex.jvmon.api.JObjectName;

public class JObjectNameImpl implements JObjectName {
}
