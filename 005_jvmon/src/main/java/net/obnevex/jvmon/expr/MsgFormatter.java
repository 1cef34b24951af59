/*
 * Expands placeholders in a message by parsing each one as a trigger expression and evaluating it
 * against a JvmOnFctEvalBaseContext. JvmOnStringUtils.replaceBraces2PlaceHolders hands each
 * placeholder's text to the callback. The callback strips an optional format prefix, evaluates
 * through JvmOnTriggerExprParser.INSTANCE, and renders the result with formatValue.
 */
package net.obnevex.jvmon.expr;

import java.time.Instant;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.obnevex.jvmon.api.expr.JvmOnExprNode;
import net.obnevex.jvmon.api.expr.JvmOnFctEvalBaseContext;
import net.obnevex.jvmon.api.util.JvmOnUtils;
import net.obnevex.jvmon.util.JvmOnNumberUtils;
import net.obnevex.jvmon.util.JvmOnStringUtils;
import net.obnevex.nuts.util.NBlankable;

public class MsgFormatter {

    /**
     * A prefix is lowercase letters followed by a colon. For "mem:heap.used", f is "mem" and r is
     * "heap.used". "Mem:x" does not match, so its whole text is parsed as the expression.
     */
    public static final Pattern FORMATTED_DOLLAR_EXPR = Pattern.compile("(?<f>[a-z]+):(?<r>.*)");

    public static String formatMessage(String message, boolean skipNotFound, JvmOnFctEvalBaseContext info) {
        return JvmOnStringUtils.replaceBraces2PlaceHolders(message == null ? "" : message, str -> {
            if (str != null && !str.trim().isEmpty()) {
                try {
                    Matcher m = FORMATTED_DOLLAR_EXPR.matcher(str);
                    String format = null;
                    if (m.matches()) {
                        format = m.group("f");
                        str = m.group("r");
                    }
                    JvmOnExprNode node = JvmOnTriggerExprParser.INSTANCE.parse(str);
                    Object result = JvmOnTriggerExprParser.INSTANCE.evalAny(node, info);
                    // With skipNotFound a null result makes the callback return null; otherwise it
                    // returns an empty string.
                    if (result == null) {
                        if (skipNotFound) {
                            return null;
                        } else {
                            return "";
                        }
                    } else {
                        return formatValue(result, format);
                    }
                } catch (Exception ex) {
                    return ex.toString();
                }
            }
            return "";
        });
    }

    /**
     * Format names are matched ignoring case and applied only when the value's string form passes
     * JvmOnNumberUtils.isLong. For example, "date" on 0 formats the epoch instant, while "date" on
     * "abc" or an unknown format returns the string unchanged.
     */
    public static String formatValue(Object result, String format) {
        String s = result == null ? "" : result.toString();
        if (NBlankable.isBlank(s)) {
            return s;
        }
        if (format == null) {
            return s;
        }
        if (format.equalsIgnoreCase("mem")
                || format.equalsIgnoreCase("memory")
                || format.equalsIgnoreCase("bytes")
        ) {
            if (JvmOnNumberUtils.isLong(s)) {
                return JvmOnUtils.BYTES_SIZE_FORMATTER.format(Long.parseLong(s.trim()));
            }
        } else if (format.equalsIgnoreCase("date")) {
            if (JvmOnNumberUtils.isLong(s)) {
                return JvmOnUtils.formatTimeStamp(Instant.ofEpochMilli(Long.parseLong(s.trim())));
            }
        } else if (format.equalsIgnoreCase("datesafe")) {
            if (JvmOnNumberUtils.isLong(s)) {
                return JvmOnUtils.formatTimeStampSafe(Instant.ofEpochMilli(Long.parseLong(s.trim())));
            }
        }
        return s;
    }

}
