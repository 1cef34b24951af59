// Stand-in for the outside jeep library (not the real library): a variable scope; a child scope
// reads through to its parent and declares its own variables.
package net.obnevex.jeep;

public class JContext {
    private final JVars vars;

    public JContext(JContext parent) {
        this.vars = new JVars(parent == null ? null : parent.vars());
    }

    public JVars vars() {
        return vars;
    }
}
