package net.obnevex.jvmon.api.extension.source;

import net.obnevex.jvmon.api.commands.dump.JvmOnSourceRequiredSource;
import net.obnevex.jvmon.api.util.JvmOnIterateOp;
import net.obnevex.nuts.elem.NElement;

public interface JvmOnSource {

    String[] names();

    /**
     * parse element to config
     *
     * @param e element to parse
     * @return parsed config
     */
    JvmOnSourceConfig parse(NElement e);

    /**
     * Does nothing by default; override only when setup needs the context.
     */
    default void configure(JvmOnSourceConfigureContext context) {
    }

    /**
     * visit source items
     *
     * @param context run context
     * @return iterate op
     */
    JvmOnIterateOp visit(JvmOnSourceRunContext context);

    /**
     * The config classes this source works with.
     */
    Class<? extends JvmOnSourceConfig>[] configTypes();

    /**
     * Tells whether this source, with the given config, satisfies the required source.
     */
    boolean acceptRequirement(JvmOnSourceConfig config, JvmOnSourceRequiredSource required);

}
