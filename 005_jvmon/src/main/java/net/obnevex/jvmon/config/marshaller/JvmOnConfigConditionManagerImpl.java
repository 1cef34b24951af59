/*
 * Dispatches condition parsing over a list of parsers: the built-in core parser first, then any
 * found through ServiceLoader. Each is asked in order and the first non-null result is returned.
 * The manager passes itself along, so parsers can send their nested operands back through the
 * whole list.
 */
package net.obnevex.jvmon.config.marshaller;

import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;

import net.obnevex.jvmon.api.commands.dump.JvmOnConfigCondition;
import net.obnevex.jvmon.api.commands.dump.JvmOnConfigConditionManager;
import net.obnevex.jvmon.api.extension.condition.JvmOnConditionParser;
import net.obnevex.jvmon.config.fcts.JvmOnConditionParserCore;
import net.obnevex.nuts.elem.NElement;
import net.obnevex.nuts.elem.NUpletElement;

public class JvmOnConfigConditionManagerImpl implements JvmOnConfigConditionManager {
    private List<JvmOnConditionParser> factories=new ArrayList<>();

    public JvmOnConfigConditionManagerImpl() {
        // The core parser is added first, so for a name it handles it is asked before any plugin
        // parser.
        factories.add(new JvmOnConditionParserCore());
        ServiceLoader<JvmOnConditionParser> sl = ServiceLoader.load(JvmOnConditionParser.class);
        for (JvmOnConditionParser p : sl) {
            factories.add(p);
        }
    }

    @Override
    public JvmOnConfigCondition parseConfigCondition(NElement arg) {
        for (JvmOnConditionParser factory : factories) {
            JvmOnConfigCondition u = factory.parseConfigCondition(arg, this);
            if (u != null) {
                return u;
            }
        }
        // No parser accepted the element; the message names the function when the element is a
        // named uplet, otherwise it shows the whole element.
        if(arg.isNamedUplet()) {
            NUpletElement fct = (NUpletElement) arg.asUplet().get();
            throw new IllegalArgumentException("unsupported function " + fct.name().get() + " in " + arg);
        }
        throw new IllegalArgumentException("unsupported function " + arg);
    }

}
