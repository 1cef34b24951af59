/*
 * Preloads the manager with the memory converter, then the time converter, so the memory one wins
 * ties on level.
 */
package net.obnevex.jvmon.commands.dump.connectors.formatters;

public class DefaultJvmOnConvertManager extends JvmOnConvertManagerImpl {

    public DefaultJvmOnConvertManager() {
        addFilter(HumainMemoryNamePathValueConverter.INSTANCE);
        addFilter(HumainTimeNamePathValueConverter.INSTANCE);
    }
}
