/*
 * Resolves config condition elements by asking a chain of parsers in turn and throwing when none
 * accepts. The chain is fixed at construction: the core parser first, then each
 * JvmOnConditionParser found by ServiceLoader.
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
import net.obnevex.nuts.elem.NTupleElement;

public class JvmOnConfigConditionManagerImpl implements JvmOnConfigConditionManager {
    private List<JvmOnConditionParser> factories=new ArrayList<>();
    public JvmOnConfigConditionManagerImpl() {
        factories.add(new JvmOnConditionParserCore());
        // Extensions are appended after the core parser, so they cannot override a name the core
        // already handles.
        ServiceLoader<JvmOnConditionParser> sl = ServiceLoader.load(JvmOnConditionParser.class);
        for (JvmOnConditionParser p : sl) {
            factories.add(p);
        }
    }

    @Override
    public JvmOnConfigCondition parseConfigCondition(NElement arg) {
        // The first non-null result wins; this manager is passed along so parsers can recurse into
        // nested operands.
        for (JvmOnConditionParser factory : factories) {
            JvmOnConfigCondition u = factory.parseConfigCondition(arg,this);
            if(u!=null){
                return u;
            }
        }
        // Named tuples get their function name in the message; any other element is reported
        // whole.
        if (arg.isNamedTuple()) {
            NTupleElement fct = arg.asTuple().get();
            throw new IllegalArgumentException("unsupported function " + fct.name().get() + " in " + arg);
        }
        throw new IllegalArgumentException("unsupported function " + arg);
    }
}
