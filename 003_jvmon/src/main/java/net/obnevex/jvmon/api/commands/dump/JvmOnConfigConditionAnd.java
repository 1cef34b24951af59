package net.obnevex.jvmon.api.commands.dump;

/**
 * Holds when all operands hold; evaluation stops at the first that does not.
 */
public class JvmOnConfigConditionAnd extends JvmOnConfigConditionMulti implements Cloneable {

    public JvmOnConfigConditionAnd() {
        super(JvmOnConfigConditionType.AND);
    }

    @Override
    protected JvmOnConfigConditionAnd clone() {
        return (JvmOnConfigConditionAnd) super.clone();
    }

    @Override
    public JvmOnConfigConditionAnd copy() {
        return clone();
    }
}
