package net.obnevex.jvmon.api.commands.config;

import net.obnevex.jvmon.api.commands.JvmOnCommand;

/**
 * The "config" command: prints the loaded config. Adds no fields; it uses the inherited app and
 * server ids.
 */
public class JvmOnConfigCommand extends JvmOnCommand implements Cloneable {
}
