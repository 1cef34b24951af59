/*
 * Builds the evaluation context that condition expressions use to read monitored values, variables
 * and matching name paths. A `ValuesTracker` supplies every value. `resolveBigDecimal` records
 * each value it resolves in the `result` map, so after evaluation `result` holds the inputs that
 * were actually read. `getAnyVar` checks tracked values first, then built-in date and timestamp
 * names when `processDates` is set, then the caller's custom variable function. Pattern lookups
 * scan all tracked keys and can capture named path segments as literal expression nodes.
 */
package net.obnevex.jvmon.commands.dump.notifier.cond;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import net.obnevex.jvmon.api.event.NamePath;
import net.obnevex.jvmon.api.expr.JvmOnExprLiteral;
import net.obnevex.jvmon.api.expr.JvmOnExprNode;
import net.obnevex.jvmon.api.expr.JvmOnFctEvalBaseContext;
import net.obnevex.jvmon.api.expr.JvmOnLoopValueAndVars;
import net.obnevex.jvmon.api.expr.JvmOnLoopValueAndVarsImpl;
import net.obnevex.jvmon.api.util.JvmOnUtils;
import net.obnevex.jvmon.api.util.ValuesTracker;
import net.obnevex.jvmon.commands.dump.notifier.NamePathBasedValueConditionExpr;
import net.obnevex.nuts.util.NOptional;

public class JvmOnFctEvalBaseContextImpl implements JvmOnFctEvalBaseContext {

    private NamePathBasedValueConditionExpr cond;
    private ValuesTracker valuesTracker;
    /**
     * Insertion-ordered, so paths appear in the order they were first resolved; a path resolved
     * twice keeps its first position and its latest value.
     */
    private Map<NamePath, Object> result = new LinkedHashMap<>();
    private Function<String, Object> customVars;
    private Supplier<Instant> nowSupplier;
    /**
     * When false, `nowSupplier` stays null; it is only read inside the `processDates` branch of
     * `getAnyVar`.
     */
    private boolean processDates;

    public JvmOnFctEvalBaseContextImpl(NamePathBasedValueConditionExpr cond,
            ValuesTracker valuesTracker,
            Function<String, Object> customVars,
            boolean processDates,
            Supplier<Instant> baseNowSupplier
    ) {
        this.cond = cond;
        this.valuesTracker = valuesTracker;
        this.processDates = processDates;
        if(processDates) {
            // The supplier is re-evaluated on every `get`, so each date variable can see a
            // different instant. It falls back to `Instant.now()` when the base supplier is absent
            // or returns null.
            this.nowSupplier = new Supplier<Instant>() {
                @Override
                public Instant get() {
                    if (baseNowSupplier != null) {
                        Instant instant = baseNowSupplier.get();
                        if (instant != null) {
                            return instant;
                        }
                    }
                    return Instant.now();
                }
            };
        }
        this.customVars = customVars;
    }

    public Function<String, Object> getCustomVars() {
        return customVars;
    }

    public NamePathBasedValueConditionExpr getCond() {
        return cond;
    }

    @Override
    public ValuesTracker getValuesTracker() {
        return valuesTracker;
    }

    public Map<NamePath, Object> getResult() {
        return result;
    }

    @Override
    public BigDecimal resolveBigDecimal(Object v) {
        Object r = null;
        if (v instanceof NamePath) {
            NamePath v1 = (NamePath) v;
            r = getNamePathValue(v1);
            if (r != null) {
                result.put(v1, r);
            }
        }
        if (v instanceof String) {
            NamePath p = null;
            try {
                // Parse failures leave `p` null, so the string simply resolves to zero instead of
                // failing the evaluation.
                p = NamePath.parse(v.toString());
            } catch (Exception e) {
                //ignore
            }
            if (p != null) {
                r = getNamePathValue(p);
                if (r != null) {
                    result.put(p, r);
                }
            }
        }
        // Zero rather than null lets arithmetic and comparisons continue when a path has no value
        // yet.
        if (r == null) {
            return new BigDecimal("0");
        }
        // For example, an `Integer` 42 becomes `BigDecimal` 42. A value whose text is not numeric
        // makes the `BigDecimal(String)` constructor throw `NumberFormatException`.
        return new BigDecimal(r.toString());
    }

    /**
     * Static conversion that does not consult the tracker and does not record anything. Null stays
     * null, strings are trimmed before parsing, and any other non-number type throws.
     */
    public static BigDecimal resolveBigDecimal0(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof String) {
            return new BigDecimal(((String) v).trim());
        }
        // Checked before the generic `Number` case, because `BigInteger` is a `Number` and
        // converting it through a double would lose digits.
        if (v instanceof BigInteger) {
            return new BigDecimal((BigInteger) v);
        }
        if (v instanceof Number) {
            // This uses the exact binary value of the double, so `Float` 0.1f becomes
            // 0.100000001490116119384765625, not 0.1.
            return new BigDecimal(((Number) v).doubleValue());
        }
        throw new IllegalArgumentException("invalid number");
    }

    @Override
    public Object getNamePathValue(NamePath k) {
        ValuesTracker vt = getValuesTracker();
        Object value = null;
        if (vt != null) {
            value = vt.getAllValue(k);
        }
        return value;
    }

    @Override
    public List<NamePath> getNamePathSimilar(NamePath k, int maxDistance, int maxResult) {
        ValuesTracker vt = getValuesTracker();
        if (vt == null) {
            return new ArrayList<>();
        }
        return vt.getNamePathSimilar(k, maxDistance, maxResult);
    }

    @Override
    public NOptional<Object> getAnyVar(String v) {
        // Tracked values come first, so a tracked path named like a built-in, e.g. `DATE`, shadows
        // it.
        Object a = getNamePathValue(NamePath.parse(v));
        if (a != null) {
            return NOptional.of(a);
        }
        // Names are matched case-insensitively, and the `SAFE` spellings accept `_`, `-` or no
        // separator.
        if(processDates) {
            //TODO should we support precision in the name (SEC/MILLIS...)
            if (v.equalsIgnoreCase("TIMESTAMP")) {
                return NOptional.of(JvmOnUtils.formatTimeStamp(nowSupplier.get()));
            }
            if (v.equalsIgnoreCase("TIMESTAMP_SAFE") || v.equalsIgnoreCase("TIMESTAMPSAFE") || v.equalsIgnoreCase("TIMESTAMP-SAFE")) {
                return NOptional.of(JvmOnUtils.formatTimeStampSafe(nowSupplier.get()));
            }
            if (v.equalsIgnoreCase("DATE")) {
                return NOptional.of(JvmOnUtils.formatDate(nowSupplier.get()));
            }
            if (v.equalsIgnoreCase("DATESAFE") || v.equalsIgnoreCase("DATE_SAFE") || v.equalsIgnoreCase("DATE-SAFE")) {
                return NOptional.of(JvmOnUtils.formatDate(nowSupplier.get()));
            }
        }
        Function<String, Object> cv = getCustomVars();
        // Once a custom function is present, its answer is final. A null from it gives a plain
        // empty optional rather than the named empty one below.
        if (cv != null) {
            Object y = cv.apply(v);
            return NOptional.ofNullable(y);
        }
        return NOptional.ofNamedEmpty("var " + v);
    }

    @Override
    public List<NamePath> findNamePaths(NamePath pp) {
        ValuesTracker vt = getValuesTracker();
        if (vt == null) {
            return new ArrayList<>();
        }
        // Returns tracked keys that match the pattern, in the tracker's key-set iteration order;
        // the result is empty when there is no tracker.
        return getValuesTracker().allKeySet().stream().filter(x -> x.matches(pp)).collect(Collectors.toList());
    }

    @Override
    public List<JvmOnLoopValueAndVars<NamePath>> findNamePathsAndVars(NamePath pp) {
        ValuesTracker vt = getValuesTracker();
        if (vt == null) {
            return new ArrayList<>();
        }
        // Each key gets fresh capture maps, so captures from one key never leak into another. Keys
        // that do not match map to null and are filtered out before collecting.
        return getValuesTracker().allKeySet().stream().map(x -> {
            LinkedHashMap<String, String> vars = new LinkedHashMap<>();
            LinkedHashMap<String, JvmOnExprNode> vars2 = new LinkedHashMap<>();
            if (x.matchesAndGrabVars(pp, vars)) {
                for (Map.Entry<String, String> e : vars.entrySet()) {
                    // Captured segments become literal expression nodes, so loop bodies can use
                    // them like any other expression variable.
                    vars2.put(e.getKey(), new JvmOnExprLiteral(e.getValue()));
                }
                return new JvmOnLoopValueAndVarsImpl<NamePath>(x, vars2);
            } else {
                return null;
            }
        }).filter(x -> x != null).collect(Collectors.toList());
    }
}
