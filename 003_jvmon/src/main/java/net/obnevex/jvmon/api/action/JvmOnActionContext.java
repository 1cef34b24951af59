package net.obnevex.jvmon.api.action;

import java.util.function.Supplier;

/**
 * Names the action that the current thread runs (appId/serverId), so that log lines written
 * while it runs can tell which config they come from. Contexts nest: the previous one is back in
 * place once a block ends.
 */
public class JvmOnActionContext {

    private static final ThreadLocal<JvmOnActionContext> CURRENT = new ThreadLocal<>();

    private final JvmOnActionData data;
    private final String id;

    /**
     * The id is taken from the data: appId/serverId.
     */
    public JvmOnActionContext(JvmOnActionData data) {
        this(data, data == null ? null : data.getAppId() + "/" + data.getServerId());
    }

    public JvmOnActionContext(JvmOnActionData data, String id) {
        this.data = data;
        this.id = id;
    }

    public static void doWith(JvmOnActionContext context, Runnable body) {
        getWith(context, () -> {
            body.run();
            return null;
        });
    }

    public static <T> T getWith(JvmOnActionContext context, Supplier<T> body) {
        JvmOnActionContext old = CURRENT.get();
        CURRENT.set(context);
        try {
            return body.get();
        } finally {
            if (old == null) {
                CURRENT.remove();
            } else {
                CURRENT.set(old);
            }
        }
    }

    /**
     * The context of the block the current thread runs, or null outside any block.
     */
    public static JvmOnActionContext current() {
        return CURRENT.get();
    }

    public JvmOnActionData getData() {
        return data;
    }

    public String getId() {
        return id;
    }

    @Override
    public String toString() {
        return String.valueOf(id);
    }
}
