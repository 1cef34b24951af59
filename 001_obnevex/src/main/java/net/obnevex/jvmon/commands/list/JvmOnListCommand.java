/*
 * Command subclass that declares no members; it only inherits JvmOnCommand state.
 */
package net.obnevex.jvmon.commands.list;

import net.obnevex.jvmon.api.commands.JvmOnCommand;

public class JvmOnListCommand extends JvmOnCommand implements Cloneable {
}
