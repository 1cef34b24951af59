package net.obnevex.jvmon.api.commands.dump;

import java.util.Arrays;

/**
 * Condition made of other conditions (its operands).
 */
public abstract class JvmOnConfigConditionMulti extends JvmOnConfigCondition implements Cloneable {

    public JvmOnConfigCondition[] operands;

    protected JvmOnConfigConditionMulti(JvmOnConfigConditionType type) {
        super(type);
    }

    /**
     * Operands are copied too, so the copy can be changed on its own.
     */
    @Override
    protected JvmOnConfigConditionMulti clone() {
        JvmOnConfigConditionMulti c = (JvmOnConfigConditionMulti) super.clone();
        if (c.operands != null) {
            c.operands = Arrays.stream(c.operands).map(x -> x == null ? null : x.copy()).toArray(JvmOnConfigCondition[]::new);
        }
        return c;
    }

    @Override
    public void copyFrom(JvmOnConfigCondition other) {
        if (other != null) {
            super.copyFrom(other);
            if (other instanceof JvmOnConfigConditionMulti) {
                JvmOnConfigCondition[] o = ((JvmOnConfigConditionMulti) other).operands;
                this.operands = o == null ? null : Arrays.stream(o).map(x -> x == null ? null : x.copy()).toArray(JvmOnConfigCondition[]::new);
            }
        }
    }

    /**
     * After this, operands is never null and each non-null operand is revalidated.
     */
    @Override
    public void revalidate() {
        super.revalidate();
        if (operands == null) {
            operands = new JvmOnConfigCondition[0];
        }
        for (JvmOnConfigCondition operand : operands) {
            if (operand != null) {
                operand.revalidate();
            }
        }
    }

    @Override
    public String toString() {
        return type + "{" + "id=" + (id == null ? "null" : "'" + id + "'") + ", operands=" + Arrays.toString(operands) + '}';
    }
}
