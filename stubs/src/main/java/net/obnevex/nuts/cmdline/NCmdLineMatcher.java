// Stand-in for the outside nuts library (not the real library): tries branches in order on the next argument; the first that matches consumes it.
package net.obnevex.nuts.cmdline;

import java.util.Arrays;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.obnevex.nuts.core.NSession;

public final class NCmdLineMatcher {
    private final NCmdLine cmdLine;
    private boolean matched;

    NCmdLineMatcher(NCmdLine cmdLine) {
        this.cmdLine = cmdLine;
    }

    /** Branch for an option whose name is one of the names. */
    public When when(String... names) {
        return new When(a -> a.isOption() && Arrays.asList(names).contains(a.key()), names);
    }

    /** Branch for any option. */
    public When whenOption() {
        return new When(NArg::isOption, null);
    }

    /** Branch for any plain (non-option) argument. */
    public When whenNonOption() {
        return new When(NArg::isNonOption, null);
    }

    /** Branch that hands the command line to the handler; it matches when the handler returns true. */
    public NCmdLineMatcher with(Predicate<NCmdLine> handler) {
        if (!matched && cmdLine.hasNext()) {
            matched = handler.test(cmdLine);
        }
        return this;
    }

    /** Branch for the standard (session) options. */
    public NCmdLineMatcher withDefaults() {
        return with(c -> NSession.of().configureFirst(c));
    }

    public boolean noMatch() {
        return !matched;
    }

    /** Fails when no branch matched the next argument. */
    public boolean require() {
        if (!matched) {
            throw new IllegalArgumentException("unexpected argument " + cmdLine.peek().map(NArg::image).orElse("(none)"));
        }
        return true;
    }

    public final class When {
        private final Predicate<NArg> test;
        private final String[] names;

        private When(Predicate<NArg> test, String[] names) {
            this.test = test;
            this.names = names;
        }

        private boolean accepts() {
            return !matched && cmdLine.peek().map(test::test).orElse(false);
        }

        private String[] keys() {
            return names != null ? names : new String[]{cmdLine.peek().get().key()};
        }

        /** An option with a value ("--k v" or "--k=v"). */
        public NCmdLineMatcher asEntry(Consumer<NArg> consumer) {
            if (accepts()) {
                matched = true;
                consumer.accept(cmdLine.nextEntry(keys()).get());
            }
            return NCmdLineMatcher.this;
        }

        /** A boolean option ("--k", "--k=false"). */
        public NCmdLineMatcher asFlag(Consumer<NArg> consumer) {
            if (accepts()) {
                matched = true;
                consumer.accept(cmdLine.nextFlag(keys()).get());
            }
            return NCmdLineMatcher.this;
        }

        /** One argument, consumed as is. */
        public NCmdLineMatcher asArg(Consumer<NArg> consumer) {
            if (accepts()) {
                matched = true;
                consumer.accept(cmdLine.next().get());
            }
            return NCmdLineMatcher.this;
        }

        /** The command line itself, nothing consumed: the consumer takes what it needs. */
        public NCmdLineMatcher asRaw(Consumer<NCmdLine> consumer) {
            if (accepts()) {
                matched = true;
                consumer.accept(cmdLine);
            }
            return NCmdLineMatcher.this;
        }
    }
}
