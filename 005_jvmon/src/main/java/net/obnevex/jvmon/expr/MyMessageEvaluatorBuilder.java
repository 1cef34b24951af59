/*
 * Collects message-processing settings through chained setters and builds a MessageEvaluator from
 * them. When processExpressions is set, messages go through a moustache-style nuts expression
 * template whose variables come from the configured variables function. Otherwise they go through
 * MsgFormatter.formatMessage with a JvmOnFctEvalBaseContextImpl made from variables, processDates
 * and nowSupplier.
 */
package net.obnevex.jvmon.expr;

import java.time.Instant;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

import net.obnevex.jvmon.api.expr.MessageEvaluator;
import net.obnevex.jvmon.api.expr.MessageEvaluatorBuilder;
import net.obnevex.jvmon.commands.dump.notifier.cond.JvmOnFctEvalBaseContextImpl;
import net.obnevex.nuts.expr.NExprContext;
import net.obnevex.nuts.expr.NExprContextBuilder;
import net.obnevex.nuts.expr.NExprTemplate;
import net.obnevex.nuts.expr.NExprVar;
import net.obnevex.nuts.expr.NExprVarResolver;
import net.obnevex.nuts.util.NOptional;

public class MyMessageEvaluatorBuilder implements MessageEvaluatorBuilder {

    private boolean processDates;
    private boolean skipNotFound;
    private Supplier<Instant> nowSupplier;
    /**
     * Both setVariables overloads store their lookup here; a null map clears it.
     */
    private Function<String, Object> variables;
    private boolean processExpressions;

    @Override
    public MessageEvaluatorBuilder setProcessExpressions(boolean processExpressions) {
        this.processExpressions = processExpressions;
        return this;
    }

    @Override
    public MessageEvaluatorBuilder setSkipNotFound(boolean skipNotFound) {
        this.skipNotFound = skipNotFound;
        return this;
    }

    @Override
    public MessageEvaluatorBuilder setVariables(Map<String, Object> variables) {
        // The method reference is bound to this map object, so later changes to the map are seen
        // by lookups.
        this.variables = variables == null ? null : variables::get;
        return this;
    }

    public boolean isProcessDates() {
        return processDates;
    }

    @Override
    public MessageEvaluatorBuilder setProcessDates(boolean processDates) {
        this.processDates = processDates;
        return this;
    }

    public Supplier<Instant> getNowSupplier() {
        return nowSupplier;
    }

    @Override
    public MessageEvaluatorBuilder setNowSupplier(Supplier<Instant> nowSupplier) {
        this.nowSupplier = nowSupplier;
        return this;
    }

    @Override
    public MessageEvaluatorBuilder setVariables(Function<String, Object> variables) {
        this.variables = variables;
        return this;
    }

    @Override
    public MessageEvaluator build() {
        // Only the variables function feeds the template branch; skipNotFound, processDates and
        // nowSupplier are consulted by the other branch.
        if(processExpressions){
            return new MessageEvaluator() {
                final NExprTemplate nExprTemplate = NExprContextBuilder.of()
                        .declareVars(new NExprVarResolver() {
                            @Override
                            public NOptional<NExprVar> getVar(String varName,NExprContext context) {
                                // Every name gets the same constants resolver over the variables
                                // function. The builder field is read at lookup time, so a later
                                // setVariables call also changes already built template
                                // evaluators.
                                return NOptional.of(NExprVar.ofConsts(MyMessageEvaluatorBuilder.this.variables));
                            }
                        })
                        .buildMutable().ofTemplate().withMoustacheStyle();
                @Override
                public String processMessage(String any) {
                    return nExprTemplate.processString(any);
                }
            };
        }
        return new MessageEvaluator() {
            // The context is created once per built evaluator, capturing variables, processDates
            // and nowSupplier as they are at build time.
            final JvmOnFctEvalBaseContextImpl ctx = new JvmOnFctEvalBaseContextImpl(
                    null, null,
                    variables, processDates, nowSupplier
            );

            @Override
            public String processMessage(String any) {

                // skipNotFound is read from the builder on each call rather than captured at build
                // time.
                return MsgFormatter.formatMessage(any == null ? "" : any, skipNotFound, ctx);
            }
        };
    }
}
