package net.obnevex.jvmon.api.commands.dump;

/**
 * Holds when one operand holds; evaluation stops at the first that does.
 */
public class JvmOnConfigConditionOr extends JvmOnConfigConditionMulti implements Cloneable {

    public JvmOnConfigConditionOr() {
        super(JvmOnConfigConditionType.OR);
    }

    @Override
    protected JvmOnConfigConditionOr clone() {
        return (JvmOnConfigConditionOr) super.clone();
    }

    @Override
    public JvmOnConfigConditionOr copy() {
        return clone();
    }
}
