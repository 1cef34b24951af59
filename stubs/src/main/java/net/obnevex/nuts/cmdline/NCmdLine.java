// Stand-in for the outside nuts library (not the real library): a cursor over command-line arguments; prints as the remaining argument list.
package net.obnevex.nuts.cmdline;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

import net.obnevex.nuts.util.NOptional;

public final class NCmdLine {
    private final LinkedList<String> args;

    private NCmdLine(List<String> args) {
        this.args = new LinkedList<>(args);
    }

    public static NCmdLine of(String... args) {
        return new NCmdLine(args == null ? new ArrayList<>() : Arrays.asList(args));
    }

    public static NCmdLine of(List<String> args) {
        return new NCmdLine(args);
    }

    /** An independent copy holding the remaining arguments. */
    public NCmdLine copy() {
        return new NCmdLine(args);
    }

    public boolean hasNext() {
        return !args.isEmpty();
    }

    public boolean isEmpty() {
        return args.isEmpty();
    }

    public int length() {
        return args.size();
    }

    /** The next argument, not consumed. */
    public NOptional<NArg> peek() {
        return args.isEmpty() ? NOptional.ofNamedEmpty("argument") : NOptional.of(NArg.of(args.getFirst()));
    }

    /** Consumes the next argument. */
    public NOptional<NArg> next() {
        return args.isEmpty() ? NOptional.ofNamedEmpty("argument") : NOptional.of(NArg.of(args.removeFirst()));
    }

    /** Consumes the next argument only when it is one of the names (an option matches by its key); else empty. */
    public NOptional<NArg> next(String... names) {
        if (!args.isEmpty()) {
            NArg a = NArg.of(args.getFirst());
            for (String n : names) {
                if (a.key().equals(n)) {
                    args.removeFirst();
                    return NOptional.of(a);
                }
            }
        }
        return NOptional.ofNamedEmpty(String.join("|", names));
    }

    /**
     * Consumes the next argument when it is an option with one of the names, together with its value:
     * "--k=v", or "--k v" when the following word is not an option (no value otherwise).
     */
    public NOptional<NArg> nextEntry(String... names) {
        NOptional<NArg> o = next(names);
        if (o.isPresent() && !o.get().hasValue() && !args.isEmpty() && !NArg.isOption(args.getFirst())) {
            return NOptional.of(NArg.ofEntry(o.get().key(), args.removeFirst()));
        }
        return o;
    }

    /** Consumes the next argument when it is an option with one of the names ("--k" or "--k=false"). */
    public NOptional<NArg> nextFlag(String... names) {
        return next(names);
    }

    public void skip() {
        if (!args.isEmpty()) {
            args.removeFirst();
        }
    }

    /** Consumes all remaining arguments. */
    public void skipAll() {
        args.clear();
    }

    public NCmdLineMatcher matcher() {
        return new NCmdLineMatcher(this);
    }

    @Override
    public String toString() {
        return args.stream().map(NCmdLine::quote).collect(Collectors.joining(" "));
    }

    private static String quote(String a) {
        if (!a.isEmpty() && a.chars().noneMatch(c -> Character.isWhitespace(c) || c == '"' || c == '\'' || c == '\\')) {
            return a;
        }
        return "\"" + a.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
