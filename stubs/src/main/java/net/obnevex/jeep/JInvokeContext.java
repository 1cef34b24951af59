// Stand-in for the outside jeep library (not the real library): scope and caller object of one
// evaluation.
package net.obnevex.jeep;

public class JInvokeContext {
    private final JContext context;
    private final Object extra;

    public JInvokeContext(JContext context, Object extra) {
        this.context = context;
        this.extra = extra;
    }

    public JContext getContext() {
        return context;
    }

    public Object getExtra() {
        return extra;
    }
}
