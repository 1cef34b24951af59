// Stand-in for the outside nuts library (not the real library): an immutable message (printf-style, plain, styled or with $vars); prints as its plain text.
package net.obnevex.nuts.text;

import java.util.IllegalFormatException;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.obnevex.nuts.log.NMsgIntent;
import net.obnevex.nuts.time.NDuration;

public final class NMsg {
    private static final Pattern VAR = Pattern.compile("\\$\\{([^}]*)}|\\$([A-Za-z_][A-Za-z0-9_]*)");

    private enum Format {PLAIN, CSTYLE, VARS, STYLED}

    private final Format format;
    private final Object message;
    private final Object[] params;
    private final NTextStyle style;
    private final Function<String, ?> vars;
    private final Level level;
    private final NMsgIntent intent;
    private final Throwable throwable;
    private final NDuration duration;

    private NMsg(Format format, Object message, Object[] params, NTextStyle style, Function<String, ?> vars,
                 Level level, NMsgIntent intent, Throwable throwable, NDuration duration) {
        this.format = format;
        this.message = message;
        this.params = params == null ? new Object[0] : params;
        this.style = style;
        this.vars = vars;
        this.level = level;
        this.intent = intent;
        this.throwable = throwable;
        this.duration = duration;
    }

    private static NMsg of(Format format, Object message, Object[] params, NTextStyle style, Function<String, ?> vars) {
        return new NMsg(format, message, params, style, vars, Level.INFO, null, null, null);
    }

    public static NMsg ofPlain(String message) {
        return of(Format.PLAIN, message, null, null, null);
    }

    /** printf-style message: %s, %d ... placeholders take the params (message, text and value params print as text). */
    public static NMsg ofC(String format, Object... params) {
        return of(Format.CSTYLE, format, params, null, null);
    }

    /** $name and ${name} placeholders are replaced by vars(name); unknown (null) ones stay as written. */
    public static NMsg ofV(String message, Function<String, ?> vars) {
        return of(Format.VARS, message, null, null, vars);
    }

    public static NMsg ofStyled(String message, NTextStyle style) {
        return of(Format.STYLED, message, null, style, null);
    }

    public static NMsg ofStyled(NMsg message, NTextStyle style) {
        return of(Format.STYLED, message, null, style, null);
    }

    public static NMsg ofStyledError(String message) {
        return ofStyled(message, NTextStyle.error());
    }

    public static NMsg ofStyledWarn(String message) {
        return ofStyled(message, NTextStyle.warn());
    }

    public static NMsg ofStyledSuccess(String message) {
        return ofStyled(message, NTextStyle.success());
    }

    public static NMsg ofStyledPath(String message) {
        return ofStyled(message, NTextStyle.path());
    }

    public static NMsg ofStyledPale(String message) {
        return ofStyled(message, NTextStyle.pale());
    }

    public static NMsg ofStyledString(String message) {
        return ofStyled(message, NTextStyle.string());
    }

    public static NMsg ofStyledPrimary1(String message) {
        return ofStyled(message, NTextStyle.primary(1));
    }

    public static NMsg ofStyledPrimary3(String message) {
        return ofStyled(message, NTextStyle.primary(3));
    }

    private NMsg with(Level level, NMsgIntent intent, Throwable throwable, NDuration duration) {
        return new NMsg(format, message, params, style, vars, level, intent, throwable, duration);
    }

    public NMsg withLevel(Level level) {
        return with(level, intent, throwable, duration);
    }

    public NMsg asError() {
        return withLevel(Level.SEVERE);
    }

    public NMsg asError(Throwable throwable) {
        return with(Level.SEVERE, intent, throwable, duration);
    }

    public NMsg asSevere() {
        return withLevel(Level.SEVERE);
    }

    public NMsg asWarning() {
        return withLevel(Level.WARNING);
    }

    public NMsg withIntent(NMsgIntent intent) {
        return with(level, intent, throwable, duration);
    }

    /** Sets the intent only when none is set yet. */
    public NMsg withDefaultIntent(NMsgIntent intent) {
        return this.intent == null ? withIntent(intent) : this;
    }

    public NMsg withThrowable(Throwable throwable) {
        return with(level, intent, throwable, duration);
    }

    public NMsg withDuration(NDuration duration) {
        return with(level, intent, throwable, duration);
    }

    public Level level() {
        return level;
    }

    public NMsgIntent intent() {
        return intent;
    }

    public Throwable throwable() {
        return throwable;
    }

    public NDuration duration() {
        return duration;
    }

    @Override
    public String toString() {
        String text = message == null ? "" : message.toString();
        switch (format) {
            case CSTYLE:
                return formatC(text, params);
            case VARS:
                return formatV(text, vars);
            default:
                return text;
        }
    }

    private static String formatC(String format, Object[] params) {
        try {
            return String.format(format, params);
        } catch (IllegalFormatException ex) {
            // Placeholders without a matching param stay as written.
            StringBuilder sb = new StringBuilder();
            int p = 0;
            for (int i = 0; i < format.length(); i++) {
                char c = format.charAt(i);
                if (c == '%' && i + 1 < format.length()) {
                    char n = format.charAt(i + 1);
                    if (n == '%') {
                        sb.append('%');
                        i++;
                        continue;
                    }
                    if (Character.isLetter(n) && p < params.length) {
                        sb.append(params[p++]);
                        i++;
                        continue;
                    }
                }
                sb.append(c);
            }
            return sb.toString();
        }
    }

    private static String formatV(String text, Function<String, ?> vars) {
        Matcher m = VAR.matcher(text);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            String name = m.group(1) != null ? m.group(1) : m.group(2);
            Object v = vars == null ? null : vars.apply(name);
            m.appendReplacement(sb, Matcher.quoteReplacement(v == null ? m.group() : String.valueOf(v)));
        }
        m.appendTail(sb);
        return sb.toString();
    }
}
