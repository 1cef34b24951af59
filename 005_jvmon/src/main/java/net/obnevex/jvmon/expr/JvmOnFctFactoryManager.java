/*
 * Resolves function names used in expressions to function objects. getFactories builds, on first
 * call, a list holding the built-in factory followed by any factories found through ServiceLoader,
 * and createFct asks them in that order, returning the first non-null result. A loaded factory
 * therefore only supplies names the built-in one does not know. The built-in factory maps fixed
 * names to function classes or to anonymous functions that evaluate their arguments against the
 * evaluation context, and returns null for any other name.
 */
package net.obnevex.jvmon.expr;

import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;

import net.obnevex.jvmon.api.event.JvmOnParam;
import net.obnevex.jvmon.api.expr.JvmOnExprFct;
import net.obnevex.jvmon.api.expr.JvmOnExprLiteral;
import net.obnevex.jvmon.api.expr.JvmOnExprNode;
import net.obnevex.jvmon.api.expr.JvmOnExprNodeEvalContext;
import net.obnevex.jvmon.api.expr.JvmOnFctFactory;
import net.obnevex.jvmon.expr.fct.ConcatFct;
import net.obnevex.jvmon.expr.fct.FormatBytesFct;
import net.obnevex.jvmon.expr.fct.FormatDistanceFct;
import net.obnevex.jvmon.expr.fct.FormatDurationFct;
import net.obnevex.jvmon.expr.fct.FormatFrequencyFct;
import net.obnevex.jvmon.expr.fct.GetFct;
import net.obnevex.jvmon.expr.fct.IfFct;
import net.obnevex.jvmon.expr.fct.MyPercentHelper;
import net.obnevex.jvmon.expr.fct.PrintlnFct;
import net.obnevex.jvmon.expr.fct.SetFct;
import net.obnevex.jvmon.util.JvmOnConvertUtils;
import net.obnevex.nuts.util.NOptional;

public class JvmOnFctFactoryManager {

    /**
     * Null until the first getFactories call, which fills it once and reuses it afterwards.
     */
    List<JvmOnFctFactory> factories;

    public List<JvmOnFctFactory> getFactories() {
        if (factories == null) {
            factories = new ArrayList<>();
            factories.add(new DefaultJvmOnFctFactory());
            // Providers declared under META-INF/services for JvmOnFctFactory are instantiated as
            // the loop iterates them.
            ServiceLoader<JvmOnFctFactory> sl = ServiceLoader.load(JvmOnFctFactory.class);
            for (JvmOnFctFactory p : sl) {
                factories.add(p);
            }
        }
        return factories;
    }

    /**
     * When no factory accepts the name, returns an empty optional named "function " plus the name,
     * e.g. "function foo".
     */
    public  NOptional<JvmOnExprFct> createFct(String name, JvmOnExprNode[] nodes) {
        for (JvmOnFctFactory factory : getFactories()) {
            JvmOnExprFct f = factory.createFct(name, nodes);
            if (f != null) {
                return NOptional.of(f);
            }
        }
        return NOptional.ofNamedEmpty("function " + name);
    }

    private static class DefaultJvmOnFctFactory implements JvmOnFctFactory {

        @Override
        public JvmOnExprFct createFct(String fctName, JvmOnExprNode[] arguments) {
            // A String switch throws NullPointerException when fctName is null.
            switch (fctName) {
                case "set": {
                    return SetFct.create(arguments);
                }
                case "get": {
                    return GetFct.create(arguments);
                }
                case "concat": {
                    return new ConcatFct(arguments);
                }
                case "formatBytes": {
                    return FormatBytesFct.create(arguments);
                }
                case "formatDuration": {
                    return FormatDurationFct.create(arguments);
                }
                case "formatDistance": {
                    return FormatDistanceFct.create(arguments);
                }
                case "formatFrequency": {
                    return FormatFrequencyFct.create(arguments);
                }
                case "if": {
                    return IfFct.create(arguments);
                }
                case "println": {
                    return PrintlnFct.create(arguments);
                }
                case "percent": {
                    return MyPercentHelper.create(arguments);
                }
                case "string": {
                    // Evaluates only the first argument; null becomes the empty string and
                    // anything else goes through String.valueOf, so 42 gives "42".
                    return new JvmOnExprFct(fctName, arguments) {
                        @Override
                        public Object evaluate(JvmOnExprNodeEvalContext context) {

                            Object e = getArgument(0).evaluate(context);
                            return e == null ? "" : String.valueOf(e);
                        }
                    };
                }
                case "namePathParent": {
                    return new JvmOnExprFct(fctName, arguments) {
                        @Override
                        public Object evaluate(JvmOnExprNodeEvalContext context) {

                            Object e = getArgument(0).evaluate(context);
                            // The argument may be a JvmOnParam, an id or a string; ofNamePath
                            // converts it.
                            JvmOnParam pp = (JvmOnParam) JvmOnExprHelper.ofNamePath(e).get();
                            return pp.getParent();
                        }
                    };
                }
                case "findNamePaths": {
                    return new JvmOnExprFct(fctName, arguments) {
                        @Override
                        public Object evaluate(JvmOnExprNodeEvalContext context) {

                            // Same conversion as namePathParent, then the lookup itself is left to
                            // the evaluation context.
                            Object e = getArgument(0).evaluate(context);
                            JvmOnParam pp = (JvmOnParam) JvmOnExprHelper.ofNamePath(e).get();
                            return context.findNamePaths(pp);
                        }
                    };
                }
                case "findNamePathsAndVars": {
                    return new JvmOnExprFct(fctName, arguments) {
                        @Override
                        public Object evaluate(JvmOnExprNodeEvalContext context) {

                            Object e = getArgument(0).evaluate(context);
                            // Differs from findNamePaths only in the context method called.
                            JvmOnParam pp = (JvmOnParam) JvmOnExprHelper.ofNamePath(e).get();
                            return context.findNamePathsAndVars(pp);
                        }
                    };
                }
                case "for": {
                    return new JvmOnExprFct(fctName, arguments) {
                        @Override
                        public Object evaluate(JvmOnExprNodeEvalContext context) {
                            // The first argument must be a literal node holding a String variable
                            // name; any other node or value fails the cast with
                            // ClassCastException.
                            String varName = (String) ((JvmOnExprLiteral) getArgument(0)).get();
                            JvmOnExprNode listExpr = getArgument(1);
                            JvmOnExprNode body = getArgument(2);
                            // The list expression is evaluated once, before any variable is set.
                            Object listOrArray = listExpr.evaluate(context);
                            Object ret = null;
                            int index = 0;
                            List<Object> list = JvmOnConvertUtils.toSafeListOfObjects(listOrArray);
                            // Holds the list size, not the last index: a three-element list sets
                            // the MaxIndex variable to 3 while the Index variable runs 0, 1, 2.
                            SetFct.doSetVar(context, varName + "MaxIndex", list.size());
                            for (Object o1 : list) {
                                // The element and its index are set before each body evaluation,
                                // so the body reads them as variables.
                                SetFct.doSetVar(context, varName, o1);
                                SetFct.doSetVar(context, varName + "Index", index);
                                // Only the last body value is kept; an empty list skips the body
                                // and returns null.
                                ret = body.evaluate(context);
                                index++;
                            }
                            return ret;
                        }
                    };
                }
            }
            // Null, not an exception, lets createFct fall through to the next factory.
            return null;
        }
    }

}
