// Stand-in for the outside nuts library (not the real library): the current workspace (holds the session), bound per thread by runWith.
package net.obnevex.nuts.core;

public final class NWorkspace {
    private static final NWorkspace DEFAULT = new NWorkspace();
    private static final InheritableThreadLocal<NWorkspace> CURRENT = new InheritableThreadLocal<>();
    private final NSession session = new NSession();

    private NWorkspace() {
    }

    /** The workspace of this thread (the default one when none is bound). */
    public static NWorkspace of() {
        NWorkspace w = CURRENT.get();
        return w == null ? DEFAULT : w;
    }

    public NSession currentSession() {
        return session;
    }

    /** Runs r now, on this thread, with this workspace as the current one. */
    public void runWith(Runnable r) {
        NWorkspace old = CURRENT.get();
        CURRENT.set(this);
        try {
            r.run();
        } finally {
            if (old == null) {
                CURRENT.remove();
            } else {
                CURRENT.set(old);
            }
        }
    }
}
