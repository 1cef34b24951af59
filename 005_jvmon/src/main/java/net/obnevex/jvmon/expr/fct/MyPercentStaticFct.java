package net.obnevex.jvmon.expr.fct;

import net.obnevex.jvmon.api.event.JvmOnParam;
import net.obnevex.jvmon.api.expr.JvmOnExprNode;
import net.obnevex.jvmon.api.expr.JvmOnExprNodeEvalContext;
import net.obnevex.jvmon.api.util.ValuesTracker;

/**
 * A percent function over two parameter paths fixed at creation. It computes the ratio through
 * PercentBaseFct. It reports new values in a ValuesTracker by checking those same two paths.
 */
public class MyPercentStaticFct extends PercentBaseFct {
    private final JvmOnParam aa;
    private final JvmOnParam bb;

    public MyPercentStaticFct(String fctName, JvmOnExprNode[] arguments, JvmOnParam aa, JvmOnParam bb) {
        super(fctName, arguments);
        this.aa = aa;
        this.bb = bb;
    }

    @Override
    public Object evaluate(JvmOnExprNodeEvalContext context) {
        return evaluate(aa, bb, context);
    }

    @Override
    public boolean isUsingNewValue(ValuesTracker valuesTracker) {
        // The function counts as using a new value when either path is new, so a change in only
        // the denominator still counts.
        return valuesTracker.isNewValue(aa) || valuesTracker.isNewValue(bb);
    }

}
