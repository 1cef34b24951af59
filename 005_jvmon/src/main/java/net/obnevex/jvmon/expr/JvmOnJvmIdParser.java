package net.obnevex.jvmon.expr;

import java.util.Objects;
import java.util.regex.Pattern;

import net.obnevex.jeep.JContext;
import net.obnevex.jeep.JEvaluator;
import net.obnevex.jeep.JInvokeContext;
import net.obnevex.jeep.JNode;
import net.obnevex.jeep.JOperator;
import net.obnevex.jeep.JOperatorPrecedences;
import net.obnevex.jeep.JToken;
import net.obnevex.jeep.JTokenConfig;
import net.obnevex.jeep.Jeep;
import net.obnevex.jeep.core.DefaultJeep;
import net.obnevex.jeep.core.JTokenPatterns;
import net.obnevex.jeep.core.nodes.JSimpleNode;
import net.obnevex.jeep.core.tokens.JTokenDef;
import net.obnevex.jeep.core.tokens.JTokenPatternOrder;
import net.obnevex.jeep.impl.tokens.RegexpBasedTokenPattern;
import net.obnevex.jvmon.api.extension.source.jvm.JvmOnMonitoredVm;
import net.obnevex.jvmon.util.JvmOnStringUtils;

/**
 * Id matcher for JVM (vm id) that may accept glob, name, identifiers, string,
 * literals, expressed in a complex domain language optionally. Glob and String
 * literals with spaces can be used
 *
 */
public class JvmOnJvmIdParser {

    /**
     * matches FullClassName
     */
    private static final int MATCH_EXACT_FULL_NAME = 1;
    /**
     * matches ClassName that is the part after the last dot
     */
    private static final int MATCH_EXACT_SIMPLE_NAME = 2;
    /**
     * matches case insensitively the FullClassName
     */
    private static final int MATCH_NOCASE_FULL_NAME = 3;
    /**
     * matches case insensitively ClassName that is the part after the last dot
     */
    private static final int MATCH_NOCASE_SIMPLE_NAME = 4;
    /**
     * matches the vm name using GLOB patterns
     */
    private static final int MATCH_GLOB_NAME = 5;
    /**
     * matches the vm long name using GLOB patterns
     */
    private static final int MATCH_GLOB_LONG_NAME = 6;
    /**
     * matches against command line using GLOB patterns
     */
    private static final int MATCH_GLOB_CMD = 7;
    /**
     * matches every argument of the extended command line individually, using
     * GLOB patterns
     */
    private static final int MATCH_GLOB_CMD_EXT_EACH = 8;
    /**
     * matches extended command line using GLOB patterns
     */
    private static final int MATCH_GLOB_CMD_EXT = 9;

    /**
     * Token type used for identifiers; the pattern actually applied is set in the constructor.
     */
    private static final JTokenDef IDENTIFIER = new JTokenDef(1, "IDENTIFIER", -2, "TT_IDENTIFIER", "[a-z]+");

    Jeep jeep = new DefaultJeep();
    JEvaluator jEvaluator;

    /**
     * main constructor
     */
    public JvmOnJvmIdParser() {
        // Tokenizer config: quoted strings and ints are literals, and the listed separators split
        // tokens.
        JTokenConfig c = jeep.tokens().config().builder();
        c.setParseWhitespaces(true);
        // An identifier cannot start with a digit, so numbers become int literals compared with
        // the vm id. Whitespace and | & = < > ! ; , ( ) end an identifier, which lets glob text
        // like *.Main form a single token. A separate final-character set limits how an identifier
        // may end.
        c.setIdPattern(new RegexpBasedTokenPattern(IDENTIFIER,
                JTokenPatternOrder.ORDER_IDENTIFIER, Pattern.compile("[^ \\t\\n\\r|&=<>!;,()0-9]([^ \\t\\n\\r|&=<>!;,()]*[^ \\t\\n\\r|&=<>!;,():+-/%#~*\\[\\]])?")));
        c.setParseDoubleQuotesString(true);
        c.setParseSimpleQuotesString(true);
        c.setParseIntNumber(true);
        c.addSeparators(JTokenPatterns.forSeparators("(", ")", ",", ";"));
        jeep.tokens().setConfig(c);
        // The single-character aliases below reuse the precedence of their double forms, so "a | b
        // & c" parses like "a || b && c".
        jeep.operators().declareBinaryOperators("||", "&&", "==", "!=");
        jeep.operators().declareBinaryOperators(100, ":=");
        jeep.operators().declareBinaryOperator("=", JOperatorPrecedences.getDefaultPrecedence(JOperator.infix("==")));
        jeep.operators().declareBinaryOperator("|", JOperatorPrecedences.getDefaultPrecedence(JOperator.infix("||")));
        jeep.operators().declareBinaryOperator("&", JOperatorPrecedences.getDefaultPrecedence(JOperator.infix("&&")));
        jeep.operators().declareBinaryOperator("<>", JOperatorPrecedences.getDefaultPrecedence(JOperator.infix("!=")));

        // Evaluation goes through JvmOnJvmIdEvaluator, with MyJEvaluatorContext as the extra
        // context.
        jeep.evaluators().setFactory(JvmOnJvmIdEvaluator::new);
        jEvaluator = jeep.evaluators().newEvaluator();
    }

    /**
     * returns true if the Id is considered a plain java name
     *
     * @param glob id to test
     * @return true if the Id is considered a plain java name
     */
    public boolean isSimpleName(String glob) {
        // No space is allowed, so a simple name is always a single word.
        return glob != null && glob.matches("[a-zA-Z0-9._]+");
    }

    /**
     * returns true if the Id is a valid glob pattern expression
     *
     * @param glob id to test
     * @return true if the Id is a valid glob pattern
     */
    public boolean isGlob(String glob) {
        // Spaces are allowed; eval splits on them and requires every word to match.
        return glob != null && glob.matches("[a-zA-Z0-9*. ]+");
    }

    /**
     * matches the virtual machine name against ALL the provided glob ID(s)
     *
     * @param vm vitual machine to match
     * @param glob ids to test against individually
     * @return the smallest match code, 0 if any id does not match, -1 if no
     * non empty id was given
     */
    public int anyNameMatchesAll(JvmOnMonitoredVm vm, String[] glob) {
        // Starts at -1 so the first positive code replaces it. The result keeps the smallest code,
        // e.g. words matching 5 and 7 give 5. Empty words from doubled spaces are skipped, and if
        // all words are empty the result stays -1.
        int worst = -1;
        for (String s : glob) {
            if (s.length() > 0) {
                int u = anyNameMatches(vm, s);
                if (u <= 0) {
                    return 0;
                } else if (worst <= 0 || worst > u) {
                    worst = u;
                }
            }
        }
        return worst;
    }

    /**
     * matches the virtual machine name against ALL the provided exact ID(s)
     *
     * @param vm vitual machine to match
     * @param glob ids to test against individually
     * @return the smallest match code, 0 if any id does not match, -1 if no
     * non empty id was given
     */
    public int anyNameEqAll(JvmOnMonitoredVm vm, String[] glob) {
        // Same folding as anyNameMatchesAll, using exact-name codes.
        int worst = -1;
        for (String s : glob) {
            if (s.length() > 0) {
                int u = anyNameEq(vm, s);
                if (u <= 0) {
                    return 0;
                } else if (worst <= 0 || worst > u) {
                    worst = u;
                }
            }
        }
        return worst;
    }

    /**
     * matches the virtual machine names and command lines against the glob
     *
     * @param vm vitual machine to match
     * @param glob glob pattern to test
     * @return the match code, or -1 if nothing matches
     *
     */
    public int anyNameMatches(JvmOnMonitoredVm vm, String glob) {
        // Fields are tried from most to least specific, and the first match decides the code.
        Pattern p = JvmOnStringUtils.compileGlobRegexp(glob, 2);
        String n = vm.getName();
        if (p.matcher(n).matches()) {
            return MATCH_GLOB_NAME;
        }
        if (p.matcher(vm.getLongName()).matches()) {
            return MATCH_GLOB_LONG_NAME;
        }
        if (p.matcher(vm.getCmdLine()).matches()) {
            return MATCH_GLOB_CMD;
        }
        // Each extended argument is tried alone before the joined extended command line.
        for (String aa : vm.getExtendedCmdLineArray()) {
            if (p.matcher(aa).matches()) {
                return MATCH_GLOB_CMD_EXT_EACH;
            }
        }
        if (p.matcher(vm.getExtendedCmdLine()).matches()) {
            return MATCH_GLOB_CMD_EXT;
        }
        return -1;
    }

    /**
     * matches the virtual machine name against the exact name
     *
     * @param vm vitual machine to match
     * @param glob exact name to test
     * @return the match code, or -1 if nothing matches
     */
    public int anyNameEq(JvmOnMonitoredVm vm, String glob) {
        String n = vm.getName();
        // i > 0 skips the simple-name checks when there is no dot or only a leading one. For
        // "org.app.Main" the simple name is "Main".
        int i = n.lastIndexOf('.');
        // Exact before case-insensitive and full before simple, so the lowest code wins.
        if (glob.equals(n)) {
            return MATCH_EXACT_FULL_NAME;
        }
        if (glob.equalsIgnoreCase(n)) {
            return MATCH_NOCASE_FULL_NAME;
        }
        if (i > 0) {
            if (glob.equals(n.substring(i + 1))) {
                return MATCH_EXACT_SIMPLE_NAME;
            }
            if (glob.equalsIgnoreCase(n.substring(i + 1))) {
                return MATCH_NOCASE_SIMPLE_NAME;
            }
        }
        return -1;
    }

    //evaluate one expression : returns a positive match code on success, 0 on match failed, 10 on empty
    public int eval(String expr, JvmOnMonitoredVm vm) {
        // Null or blank input returns 10, above every match code.
        if (expr == null || expr.trim().isEmpty()) {
            return 10;
        }
        expr = expr.trim();
        if (isSimpleName(expr)) {
            // A trimmed simple name has no spaces, so this yields a positive code or 0, never -1.
            return anyNameEqAll(vm, expr.split(" "));
        } else if (isGlob(expr)) {
            return anyNameMatchesAll(vm, expr.split(" "));
        } else {
            // A boolean expression reports success as 1, the same value as MATCH_EXACT_FULL_NAME.
            return asBoolean(jeep.evaluate(expr, new MyJEvaluatorContext(vm, true))) ? 1 : 0;
        }
    }

    /**
     * Only a Boolean true counts; null and non-Boolean values are false.
     */
    public static boolean asBoolean(Object o) {
        if (o instanceof Boolean) {
            return (Boolean) o;
        }
        return false;
    }

    /**
     * With expectVmId true, bare identifiers and literals are tested against the VM and yield
     * booleans. With false they evaluate to their raw values. eval passes true; the operands of
     * == and != are evaluated with false.
     */
    public static class MyJEvaluatorContext {

        JvmOnMonitoredVm vm;
        boolean expectVmId;

        public MyJEvaluatorContext(JvmOnMonitoredVm vm, boolean expectVmId) {
            this.vm = vm;
            this.expectVmId = expectVmId;
        }

    }

    public static class JvmOnJvmIdEvaluator implements JEvaluator<MyJEvaluatorContext> {

        JContext context;

        public JvmOnJvmIdEvaluator(JContext context) {
            this.context = context;
        }

        /**
         * Throws IllegalArgumentException naming the expected and the actual node type.
         */
        private JSimpleNode assumeNode(Object node, String type) {
            String got = null;
            if (node instanceof JSimpleNode) {
                JSimpleNode node1 = (JSimpleNode) node;
                if (node1.getNodeTypeName().equals(type)) {
                    return node1;
                } else {
                    got = node1.getNodeTypeName();
                }
            }
            throw new IllegalArgumentException("expected " + type + " but got " + (got == null ? String.valueOf(node) : got));
        }

        @Override
        public Object evaluate(JNode node, JInvokeContext context) {
            JSimpleNode sn = (JSimpleNode) node;
            MyJEvaluatorContext extra = (MyJEvaluatorContext) context.getExtra();
            JvmOnMonitoredVm vm = extra.vm;
            switch (sn.getNodeTypeName()) {
                // Only zero-argument calls are supported, with names matched case-insensitively;
                // anything else throws.
                case "PostfixParenthesis": {
                    String methodName = (String) assumeNode(sn.getArgument(0), "Identifier").getArgument(0);
                    JSimpleNode[] args = (JSimpleNode[]) assumeNode(sn.getArgument(1), "Pars").getArguments();
                    if (args.length == 0) {
                        switch (methodName.toLowerCase()) {
                            case "name":
                                return vm.getName();
                            case "cmdline":
                                return vm.getCmdLine();
                            case "shortname":
                                return vm.getShortName();
                            case "id":
                                return vm.getVmid();
                            case "longcmdline":
                                return vm.getExtendedCmdLine();
                        }
                    }
                    throw new IllegalArgumentException("unsupported method " + methodName + "(..)");
                }

                case "Identifier": {
                    String pattern = (String) sn.getArgument(0);
                    if (!extra.expectVmId) {
                        return pattern;
                    }
                    if (matchesVm(vm, pattern)) {
                        return true;
                    } else {
                        return false;
                    }
                }
                case "BinaryOperator": {
                    JToken op = (JToken) sn.getArgument(0);
                    JSimpleNode a = (JSimpleNode) sn.getArgument(1);
                    JSimpleNode b = (JSimpleNode) sn.getArgument(2);
                    switch (op.image) {
                        // Short-circuit: the right operand is evaluated only when the left one
                        // does not decide the result.
                        case "|":
                        case "||": {
                            boolean a1 = JvmOnJvmIdParser.asBoolean(evaluate(a, context));
                            if (a1) {
                                return true;
                            }
                            return JvmOnJvmIdParser.asBoolean(evaluate(b, context));
                        }
                        case "&":
                        case "&&": {
                            boolean a1 = JvmOnJvmIdParser.asBoolean(evaluate(a, context));
                            if (!a1) {
                                return false;
                            }
                            return JvmOnJvmIdParser.asBoolean(evaluate(b, context));
                        }

                        case "=":
                        case "==": {
                            // the operands are values (name(), '*Main*', 1234), not VM matches
                            boolean expectVmId = extra.expectVmId;
                            extra.expectVmId = false;
                            Object aa = evaluate(a, context);
                            Object bb = evaluate(b, context);
                            extra.expectVmId = expectVmId;
                            // A String on the right is a case-insensitive pattern matched against
                            // the left value's text; any other value is compared with
                            // Objects.equals.
                            if (bb instanceof String) {
                                String pattern = (String) bb;
                                return JvmOnStringUtils.matchesCasInsensitive(String.valueOf(aa), pattern);
                            }
                            return Objects.equals(aa, bb);
                        }
                        case "<>":
                        case "!=": {
                            boolean expectVmId = extra.expectVmId;
                            extra.expectVmId = false;
                            Object aa = evaluate(a, context);
                            Object bb = evaluate(b, context);
                            extra.expectVmId = expectVmId;
                            if (bb instanceof String) {
                                String pattern = (String) bb;
                                return !JvmOnStringUtils.matchesCasInsensitive(String.valueOf(aa), pattern);
                            }
                            return !Objects.equals(aa, bb);
                        }

                    }
                    return null;
                }
                case "Literal": {
                    Object v = sn.getArgument(0);
                    if (!extra.expectVmId) {
                        return v;
                    }
                    // An integer literal matches by vm id, e.g. 1234 matches the VM whose id is
                    // 1234.
                    if (v instanceof Integer) {
                        int vv = (Integer) v;
                        return vm.getVmid() == vv;
                    }
                    // Quoted strings may hold spaces and are matched like identifiers.
                    if (v instanceof String) {
                        String nn = (String) v;
                        return matchesVm(vm, nn);
                    }
                    return false;
                }
            }
            return null;
        }
    }

    /**
     * True if the short name, long name, command line or extended command line matches. getName()
     * is not checked here.
     */
    private static boolean matchesVm(JvmOnMonitoredVm vm, String pattern) {
        return JvmOnStringUtils.matchesCasInsensitive(vm.getShortName(), pattern)
                || JvmOnStringUtils.matchesCasInsensitive(vm.getLongName(), pattern)
                || JvmOnStringUtils.matchesCasInsensitive(vm.getCmdLine(), pattern)
                || JvmOnStringUtils.matchesCasInsensitive(vm.getExtendedCmdLine(), pattern);
    }
}
