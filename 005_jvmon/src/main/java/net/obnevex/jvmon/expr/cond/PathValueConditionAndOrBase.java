package net.obnevex.jvmon.expr.cond;

import java.util.ArrayList;
import java.util.List;

import net.obnevex.jvmon.api.visitor.NamePathValueCondition;

/**
 * Base of the conditions that combine sub-conditions; the id names the combination in messages.
 */
public abstract class PathValueConditionAndOrBase implements NamePathValueCondition {
    protected String id;
    protected List<NamePathValueCondition> subConditions = new ArrayList<>();

    public PathValueConditionAndOrBase(String id) {
        this.id = id;
    }

    /**
     * Adds a sub-condition, checked after those added before.
     */
    public PathValueConditionAndOrBase With(NamePathValueCondition condition) {
        subConditions.add(condition);
        return this;
    }
}
