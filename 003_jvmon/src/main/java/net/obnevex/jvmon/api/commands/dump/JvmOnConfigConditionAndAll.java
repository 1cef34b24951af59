package net.obnevex.jvmon.api.commands.dump;

/**
 * Holds when all operands hold; every operand is evaluated, so all their messages are kept.
 */
public class JvmOnConfigConditionAndAll extends JvmOnConfigConditionMulti implements Cloneable {

    public JvmOnConfigConditionAndAll() {
        super(JvmOnConfigConditionType.AND_ALL);
    }

    @Override
    protected JvmOnConfigConditionAndAll clone() {
        return (JvmOnConfigConditionAndAll) super.clone();
    }

    @Override
    public JvmOnConfigConditionAndAll copy() {
        return clone();
    }
}
