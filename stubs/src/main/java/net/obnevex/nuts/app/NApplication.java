// Stand-in for the outside nuts library (not the real library): starts the caller's @NApp class (its @NAppRun method) with the program arguments.
package net.obnevex.nuts.app;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Optional;

import net.obnevex.nuts.artifact.NId;
import net.obnevex.nuts.artifact.NVersion;
import net.obnevex.nuts.cmdline.NCmdLine;
import net.obnevex.nuts.core.NSession;
import net.obnevex.nuts.util.NOptional;

public final class NApplication {
    private static volatile NApplication current;
    private final Class<?> appClass;
    private final String[] args;

    private NApplication(Class<?> appClass, String[] args) {
        this.appClass = appClass;
        this.args = args == null ? new String[0] : args.clone();
    }

    /** A builder for the @NApp class that calls this (the nearest @NApp class on the call stack). */
    public static Builder builder(String[] args) {
        Optional<Class<?>> c = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE)
                .walk(s -> s.map(StackWalker.StackFrame::getDeclaringClass)
                        .filter(x -> x.isAnnotationPresent(NApp.class))
                        .findFirst());
        return new Builder(c.orElseThrow(() -> new IllegalStateException("no @NApp class calls NApplication.builder")), args);
    }

    /** The running application (the last one started). */
    public static NApplication of() {
        NApplication a = current;
        if (a == null) {
            throw new IllegalStateException("no running NApplication");
        }
        return a;
    }

    public Class<?> appClass() {
        return appClass;
    }

    /** A fresh command line of the program arguments. */
    public NCmdLine cmdLine() {
        return NCmdLine.of(args);
    }

    public NOptional<NId> id() {
        return NId.getForClass(appClass);
    }

    /** The version the application jar was built with (empty when it cannot be read). */
    public NOptional<NVersion> version() {
        return id().map(NId::version).filter(v -> !v.isBlank());
    }

    public static final class Builder {
        private final Class<?> appClass;
        private final String[] args;

        private Builder(Class<?> appClass, String[] args) {
            this.appClass = appClass;
            this.args = args;
        }

        /**
         * Creates the @NApp class and calls its @NAppRun method. An error is printed (with its stack trace
         * under --debug) and the process exits with code 1.
         */
        public void run() {
            Method runMethod = Arrays.stream(appClass.getMethods())
                    .filter(m -> m.isAnnotationPresent(NAppRun.class) && m.getParameterCount() == 0)
                    .findFirst()
                    .orElseThrow(() -> new IllegalStateException("no @NAppRun method in " + appClass.getName()));
            current = new NApplication(appClass, args);
            try {
                runMethod.invoke(appClass.getDeclaredConstructor().newInstance());
            } catch (InvocationTargetException ex) {
                Throwable t = ex.getCause();
                System.err.println("ERROR: " + (t.getMessage() != null ? t.getMessage() : t.toString()));
                if (NSession.of().isDebug()) {
                    t.printStackTrace();
                }
                System.exit(1);
            } catch (ReflectiveOperationException ex) {
                throw new IllegalStateException("cannot start " + appClass.getName(), ex);
            }
        }
    }
}
