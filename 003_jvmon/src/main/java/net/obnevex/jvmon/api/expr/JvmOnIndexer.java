package net.obnevex.jvmon.api.expr;

import java.lang.reflect.Array;
import java.util.List;
import java.util.Map;

/**
 * base[index]: the item of a list or array at an integer index, or the entry of a map. Null
 * when the base is null or the index is out of range.
 */
public class JvmOnIndexer implements JvmOnExprNode {
    private final JvmOnExprNode base;
    private final JvmOnExprNode index;

    public JvmOnIndexer(JvmOnExprNode base, JvmOnExprNode index) {
        this.base = base;
        this.index = index;
    }

    @Override
    public JvmOnExprType getType() {
        return JvmOnExprType.INDEXER;
    }

    @Override
    public Object evaluate(JvmOnExprNodeEvalContext context) {
        Object b = context.evaluate(base);
        Object i = context.evaluate(index);
        if (b instanceof Map) {
            return ((Map<?, ?>) b).get(i);
        }
        if (b == null || !(i instanceof Number)) {
            return null;
        }
        int n = ((Number) i).intValue();
        if (b instanceof List) {
            List<?> list = (List<?>) b;
            return n >= 0 && n < list.size() ? list.get(n) : null;
        }
        if (b.getClass().isArray()) {
            return n >= 0 && n < Array.getLength(b) ? Array.get(b, n) : null;
        }
        throw new IllegalArgumentException("not indexable: " + b);
    }

    @Override
    public Object[] getArguments() {
        return new Object[]{base, index};
    }
}
