package net.obnevex.jvmon.api.commands.dump;

/**
 * Holds when any operand holds; every operand is evaluated, so all their messages are kept.
 */
public class JvmOnConfigConditionOrAll extends JvmOnConfigConditionMulti implements Cloneable {

    public JvmOnConfigConditionOrAll() {
        super(JvmOnConfigConditionType.OR_ALL);
    }

    @Override
    protected JvmOnConfigConditionOrAll clone() {
        return (JvmOnConfigConditionOrAll) super.clone();
    }

    @Override
    public JvmOnConfigConditionOrAll copy() {
        return clone();
    }
}
