// Stand-in for the outside jeep library (not the real library): a typed variable.
package net.obnevex.jeep;

public class JVar {
    private final String name;
    private final Class<?> type;
    private Object value;

    public JVar(String name, Class<?> type, Object value) {
        this.name = name;
        this.type = type == null ? Object.class : type;
        setValue(value, null);
    }

    public Object getValue(JInvokeContext context) {
        return value;
    }

    public void setValue(Object value, JInvokeContext context) {
        if (value != null && !type.isInstance(value)) {
            throw new ClassCastException("var " + name + " expects " + type.getName() + ", got " + value.getClass().getName());
        }
        this.value = value;
    }
}
