/*
 * Supplies the evaluation context for a name-path expression condition by resolving path values
 * from a ValuesTracker, numbers, date variables and caller-supplied custom variables. Every
 * successful lookup through getNamePathValue is recorded in the result map in insertion order, so
 * the caller can later see which paths and values the evaluation read. getAnyVar falls back from
 * tracked paths to date names and then to custom variables. The pattern searches run over the
 * tracker's full key set. With a null tracker, lookups yield null and searches yield empty lists.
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

import net.obnevex.jvmon.api.event.JvmOnParam;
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
     * Paths read during evaluation, mapped to their values. LinkedHashMap keeps the order of first
     * read, and reading the same path again overwrites its value in place.
     */
    private Map<JvmOnParam, Object> result = new LinkedHashMap<>();
    private Function<String, Object> customVars;
    /**
     * Only set when processDates is true. getAnyVar calls it only under that flag, so it stays
     * null otherwise.
     */
    private Supplier<Instant> nowSupplier;
    private boolean processDates;


    public JvmOnFctEvalBaseContextImpl(NamePathBasedValueConditionExpr cond, ValuesTracker valuesTracker, Function<String, Object> customVars, boolean processDates,Supplier<Instant> now) {
        this.cond = cond;
        this.valuesTracker = valuesTracker;
        this.processDates=processDates;
        if(processDates) {
            // Wraps the given supplier so that a null supplier, or one that returns null, falls
            // back to the system clock.
            this.nowSupplier = new Supplier<Instant>() {
                @Override
                public Instant get() {
                    if (now != null) {
                        Instant n = now.get();
                        if (n != null) {
                            return n;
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

    public Map<JvmOnParam, Object> getResult() {
        return result;
    }

    @Override
    public BigDecimal resolveBigDecimal(Object v) {
        if (v instanceof Number) {
            return resolveBigDecimal0(v);
        }
        Object resolved = null;
        if (v instanceof JvmOnParam) {
            final JvmOnParam param = (JvmOnParam) v;
            resolved = getNamePathValue(param);
            if (resolved != null) {
                result.put(param, resolved);
            }
        }
        if (v instanceof String) {
            JvmOnParam p = null;
            try {
                p = JvmOnParam.parse(v.toString());
            } catch (Exception ex) {
                // not a parsable name path, value stays unresolved
            }
            if (p != null) {
                resolved = getNamePathValue(p);
                if (resolved != null) {
                    result.put(p, resolved);
                }
            }
        }
        if (resolved == null) {
            return new BigDecimal("0");
        }
        // BigDecimal(String) throws NumberFormatException when the tracked value's text is not
        // numeric.
        return new BigDecimal(resolved.toString());
    }

    /**
     * Converts without any lookup. Null gives null, and Strings are trimmed first. Other Number
     * types go through doubleValue(), so a Float 0.1f becomes the exact binary expansion of that
     * double rather than 0.1. Any non-number type throws.
     */
    public static BigDecimal resolveBigDecimal0(Object value) {
        if (value == null) {
            return null;
        } else if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        } else if (value instanceof String) {
            return new BigDecimal(((String) value).trim());
        } else if (value instanceof BigInteger) {
            return new BigDecimal((BigInteger) value);
        } else if (value instanceof Number) {
            return new BigDecimal(((Number) value).doubleValue());
        }
        throw new IllegalArgumentException("invalid number");
    }

    @Override
    public Object getNamePathValue(JvmOnParam key) {
        ValuesTracker vt = getValuesTracker();
        Object value = null;
        if (vt != null) {
            value = vt.getAllValue(key);
        }
        // Paths read through get(..) or a bare name are recorded too, so the event carries them.
        if (value != null) {
            result.put(key, value);
        }
        return value;
    }

    @Override
    public List<JvmOnParam> getNamePathSimilar(JvmOnParam key, int maxDistance, int maxResult) {
        ValuesTracker vt = getValuesTracker();
        if(vt==null){
            return new ArrayList<>();
        }
        return vt.getNamePathSimilar(key, maxDistance, maxResult);
    }

    @Override
    public NOptional<Object> getAnyVar(String name) {
        Object value = getNamePathValue(JvmOnParam.parse(name));
        if (value != null) {
            return NOptional.of(value);
        }
        if(processDates) {
            if (name.equalsIgnoreCase("TIMESTAMP")) {
                // Each date variable reads the clock at call time through nowSupplier, so two
                // lookups in one evaluation may see different instants unless the supplied clock
                // is fixed.
                return NOptional.of(JvmOnUtils.formatTimeStamp(nowSupplier.get()));
            }
            if (name.equalsIgnoreCase("TIMESTAMPSAFE") || name.equalsIgnoreCase("TIMESTAMP_SAFE") || name.equalsIgnoreCase("TIMESTAMP-SAFE")) {
                return NOptional.of(JvmOnUtils.formatTimeStampSafe(nowSupplier.get()));
            }
            if (name.equalsIgnoreCase("DATE")) {
                return NOptional.of(JvmOnUtils.formatDate(nowSupplier.get()));
            }
            if (name.equalsIgnoreCase("DATESAFE") || name.equalsIgnoreCase("DATE_SAFE") || name.equalsIgnoreCase("DATE-SAFE")) {
                return NOptional.of(JvmOnUtils.formatDate(nowSupplier.get()));
            }
        }
        Function<String, Object> cv = getCustomVars();
        if (cv != null) {
            Object customValue = cv.apply(name);
            return NOptional.ofNullable(customValue);
        }
        return NOptional.ofNamedEmpty("var " + name);
    }

    @Override
    public List<JvmOnParam> findNamePaths(JvmOnParam pattern) {
        ValuesTracker vt = getValuesTracker();
        if(vt==null){
            return new ArrayList<>();
        }
        return getValuesTracker().allKeySet().stream().filter(x -> x.matches(pattern)).collect(Collectors.toList());
    }

    @Override
    public List<JvmOnLoopValueAndVars<JvmOnParam>> findNamePathsAndVars(JvmOnParam pattern) {
        ValuesTracker vt = getValuesTracker();
        if(vt==null){
            return new ArrayList<>();
        }
        return getValuesTracker().allKeySet().stream().map(x -> {
            LinkedHashMap<String, String> vars = new LinkedHashMap<>();
            LinkedHashMap<String, JvmOnExprNode> vars2 = new LinkedHashMap<>();
            if (x.matchesAndGrabVars(pattern, vars)) {
                for (Map.Entry<String, String> e : vars.entrySet()) {
                    vars2.put(e.getKey(), new JvmOnExprLiteral(e.getValue()));
                }
                return new JvmOnLoopValueAndVarsImpl<>(x, vars2);
            }
            // Keys that do not match were mapped to null and are dropped here.
            return null;
        }).filter(x -> x != null).collect(Collectors.toList());
    }
}
