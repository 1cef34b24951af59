package net.obnevex.jvmon.api.commands.dump;

/**
 * Takes its conditions from a conditions file ({@code *.jvmon-conds}).
 */
public class JvmOnConfigConditionLoad extends JvmOnConfigCondition implements Cloneable {

    /**
     * Path of the conditions file.
     */
    public String load;

    public JvmOnConfigConditionLoad() {
        super(JvmOnConfigConditionType.LOAD);
    }

    @Override
    protected JvmOnConfigConditionLoad clone() {
        return (JvmOnConfigConditionLoad) super.clone();
    }

    @Override
    public JvmOnConfigConditionLoad copy() {
        return clone();
    }

    @Override
    public void copyFrom(JvmOnConfigCondition other) {
        if (other != null) {
            super.copyFrom(other);
            if (other instanceof JvmOnConfigConditionLoad) {
                this.load = ((JvmOnConfigConditionLoad) other).load;
            }
        }
    }

    @Override
    public String toString() {
        return "LOAD{" + "id=" + (id == null ? "null" : "'" + id + "'") + ", load='" + load + "'}";
    }
}
