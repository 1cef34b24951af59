/*
 * Sets up one Jeep expression engine for trigger and message expressions and exposes parse and
 * evaluate entry points on it. The engine uses a custom identifier pattern, extra operator
 * aliases, MyNodeNodeFactory for node creation, and MyJEvaluator for evaluation. Callers first
 * turn a string into a JvmOnExprNode tree with parse. They then evaluate it with one of the eval
 * methods, passing a JvmOnFctEvalBaseContext as the invocation's extra object. While evaluating,
 * each node sees a MyJvmOnExprNodeEvalContext. It keeps variables in the Jeep context and forwards
 * name-path, number and tracker lookups to that extra object.
 */
package net.obnevex.jvmon.expr;

import java.math.BigDecimal;
import java.util.List;

import net.obnevex.jeep.JCompilationUnit;
import net.obnevex.jeep.JContext;
import net.obnevex.jeep.JEvaluator;
import net.obnevex.jeep.JInvokeContext;
import net.obnevex.jeep.JNode;
import net.obnevex.jeep.JOperator;
import net.obnevex.jeep.JOperatorPrecedences;
import net.obnevex.jeep.JParser;
import net.obnevex.jeep.JParserFactory;
import net.obnevex.jeep.JTokenConfig;
import net.obnevex.jeep.JTokenizer;
import net.obnevex.jeep.JVar;
import net.obnevex.jeep.Jeep;
import net.obnevex.jeep.core.DefaultJParser;
import net.obnevex.jeep.core.DefaultJeep;
import net.obnevex.jeep.core.JTokenPatterns;
import net.obnevex.jeep.core.tokens.SimpleTokenPattern;
import net.obnevex.jvmon.api.event.JvmOnParam;
import net.obnevex.jvmon.api.expr.JvmOnExprNode;
import net.obnevex.jvmon.api.expr.JvmOnExprNodeEvalContext;
import net.obnevex.jvmon.api.expr.JvmOnFctEvalBaseContext;
import net.obnevex.jvmon.api.expr.JvmOnLoopValueAndVars;
import net.obnevex.jvmon.api.util.JvmOnUtils;
import net.obnevex.jvmon.api.util.ValuesTracker;
import net.obnevex.nuts.util.NOptional;

public class JvmOnTriggerExprParser {

    /**
     * Shared instance that MsgFormatter uses to parse and evaluate every message placeholder.
     */
    public static JvmOnTriggerExprParser INSTANCE = new JvmOnTriggerExprParser();
    private Jeep jeep;
    private JEvaluator jEvaluator;


    public JvmOnTriggerExprParser() {
        jeep = new DefaultJeep();
        // Edits to c only take effect once c is installed with setConfig below.
        JTokenConfig c = jeep.tokens().config().builder();
        c.setParseWhitespaces(true);
        // A character ends an identifier if it is whitespace, one of the listed operator or
        // separator characters, or a digit in first position. Characters outside the list, such as
        // '.', do not end it, so in "heap.used>=90" this pattern reads "heap.used" as one name and
        // stops at '>'.
        c.setIdPattern(new SimpleTokenPattern() {
            @Override
            public boolean accept(CharSequence prefix, char c) {
                if (Character.isWhitespace(c)) {
                    return false;
                }
                switch (c) {
                    case '!':
                    case '&':
                    case '|':
                    case '=':
                    case '<':
                    case '>':
                    case ';':
                    case ',':
                    case '(':
                    case ')':
                    {
                        return false;
                    }
                }
                // A leading digit is refused, so "90" falls to the integer number pattern while
                // "x9" stays an identifier.
                if (prefix.length() == 0) {
                    if (c >= '0' && c <= '9') {
                        return false;
                    }
                }
                return true;
            }
        });
        c.setParseDoubleQuotesString(true);
        c.setParseSimpleQuotesString(true);
        c.setParseIntNumber(true);
        // These separators are the same characters the identifier pattern refuses, so "f(a,b)"
        // splits into name, parentheses and commas.
        c.addSeparators(JTokenPatterns.forSeparators("(", ")", ",", ";"));
        jeep.tokens().setConfig(c);
        // Every parser builds its nodes through a fresh MyNodeNodeFactory; this is why parse can
        // cast the root to JvmOnExprNode.
        jeep.parsers().setFactory(new JParserFactory() {
            @Override
            public JParser create(JTokenizer tokenizer, JCompilationUnit compilationUnit, JContext context) {
                return new DefaultJParser(tokenizer, compilationUnit, context, new MyNodeNodeFactory());
            }
        });
        // ";" is declared as a binary operator, so "a;b" becomes one node, which the factory maps
        // to ColonBinOp.
        jeep.operators().declareBinaryOperators(new String[]{
                "||", "&&",
                "==", "!=", "<", ">", "<=", ">=",
                ";"
        });
        // The single-character aliases take the precedence of their long forms, so "a=1|b=2"
        // groups exactly like "a==1||b==2".
        jeep.operators().declareBinaryOperator("=", JOperatorPrecedences.getDefaultPrecedence(JOperator.infix("==")));
        jeep.operators().declareBinaryOperator("|", JOperatorPrecedences.getDefaultPrecedence(JOperator.infix("||")));
        jeep.operators().declareBinaryOperator("&", JOperatorPrecedences.getDefaultPrecedence(JOperator.infix("&&")));
        jeep.operators().declareBinaryOperator("<>", JOperatorPrecedences.getDefaultPrecedence(JOperator.infix("!=")));
        jeep.evaluators().setFactory(MyJEvaluator::new);
        jEvaluator = jeep.evaluators().newEvaluator();
    }

    public JvmOnExprNode parse(String str) {
        return (JvmOnExprNode) jeep.parsers().of(str).parse();
    }

    /**
     * The result of evaluation is converted by JvmOnUtils.asBoolean, so conditions may return
     * non-boolean values.
     */
    public boolean evalBoolean(JNode node, JvmOnFctEvalBaseContext info) {
        return JvmOnUtils.asBoolean(jeep.evaluate(node,info));
    }
    /**
     * Any object is accepted as the extra, but lookups that go through extra() cast it to
     * JvmOnFctEvalBaseContext. Only getVar, setVar and nested evaluation work with another type.
     */
    public Object evalAnyCustom(JNode node, Object info) {
        return jeep.evaluate(node,info);
    }
    public Object evalAny(JNode node, JvmOnFctEvalBaseContext info) {
        return jeep.evaluate(node,info);
    }

    /**
     * Evaluates by letting the node evaluate itself, given a new eval context that wraps the
     * invocation context and this evaluator. Child nodes recurse back through evaluate with that
     * same context.
     */
    public static class MyJEvaluator implements JEvaluator<JvmOnFctEvalBaseContext> {

        JContext context;

        public MyJEvaluator(JContext context) {
            this.context = context;
        }


        @Override
        public Object evaluate(JNode node, JInvokeContext context) {
            JvmOnExprNode exprNode = (JvmOnExprNode) node;
            return exprNode.evaluate(new MyJvmOnExprNodeEvalContext(context, this));
        }
    }

    private static class MyJvmOnExprNodeEvalContext implements JvmOnExprNodeEvalContext {
        private JInvokeContext context;
        private JEvaluator<JvmOnFctEvalBaseContext> evaluator;

        public MyJvmOnExprNodeEvalContext(JInvokeContext context, JEvaluator<JvmOnFctEvalBaseContext> evaluator) {
            this.context = context;
            this.evaluator = evaluator;
        }


        @Override
        public Object evaluate(JvmOnExprNode otherNode) {
            // Nested nodes reuse the same invocation context, so a variable set through setVar is
            // visible to nodes evaluated later in the same call.
            return evaluator.evaluate(otherNode, context);
        }

        @Override
        public NOptional<Object> getVar(String id) {
            // A lookup that throws counts as a missing variable and yields an empty optional named
            // after id.
            JVar jVar = null;
            try {
                jVar = context.getContext().vars().get(id);
            } catch (Exception e) {
            }
            if (jVar != null) {
                return NOptional.ofNamed(jVar.getValue(context),"var "+id);
            }
            return NOptional.ofNamedEmpty(id);
        }

        @Override
        public BigDecimal resolveBigDecimal(Object v) {
            return extra().resolveBigDecimal(v);
        }

        /**
         * Throws ClassCastException when the extra object passed at evaluation is not a
         * JvmOnFctEvalBaseContext.
         */
        private JvmOnFctEvalBaseContext extra() {
            return (JvmOnFctEvalBaseContext) context.getExtra();
        }

        @Override
        public Object setVar(String id, Object v) {
            // When the lookup fails or throws, the variable is declared with type Object;
            // otherwise its value is replaced. Returning v lets an assignment be used as a value.
            JVar jVar = null;
            try {
                jVar = context.getContext().vars().get(id);
            } catch (Exception e) {
            }
            if (jVar == null) {
                context.getContext().vars().declareVar(id,Object.class,v);
            } else {
                context.getContext().vars().setValue(id,v,context);
            }
            return v;
        }

        @Override
        public NOptional<Object> getAnyVar(String o) {
            return extra().getAnyVar(o);
        }

        @Override
        public List<JvmOnParam> findNamePaths(JvmOnParam a) {
            return extra().findNamePaths(a);
        }

        @Override
        public List<JvmOnLoopValueAndVars<JvmOnParam>> findNamePathsAndVars(JvmOnParam a) {
            return extra().findNamePathsAndVars(a);
        }

        @Override
        public ValuesTracker getValuesTracker() {
            return extra().getValuesTracker();
        }

        @Override
        public Object getNamePathValue(JvmOnParam ns) {
            return extra().getNamePathValue(ns);
        }

        @Override
        public List<JvmOnParam> getNamePathSimilar(JvmOnParam ns,int maxDst,int maxResult) {
            return extra().getNamePathSimilar(ns,maxDst,maxResult);
        }
    }
}
