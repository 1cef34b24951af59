/*
 * Samples host memory by running /usr/bin/free -b on POSIX hosts and reports the Mem row through
 * the run context's visitor. It reports six byte counts and three percentages. parse builds a
 * JvmOnSourceLinuxFreeConfig from a list element, and acceptRequirement adds a required source's
 * arguments to that config's folders. visit reruns the command on every call, so nothing is
 * carried over from one sampling to the next.
 */
package net.obnevex.jvmon.extension.source.free;

import java.util.List;

import net.obnevex.jvmon.api.commands.dump.JvmOnSourceRequiredSource;
import net.obnevex.jvmon.api.event.JvmOnParam;
import net.obnevex.jvmon.api.extension.source.JvmOnSource;
import net.obnevex.jvmon.api.extension.source.JvmOnSourceConfig;
import net.obnevex.jvmon.api.extension.source.JvmOnSourceRunContext;
import net.obnevex.jvmon.api.util.JvmOnIterateOp;
import net.obnevex.jvmon.api.util.JvmOnTsonUtils;
import net.obnevex.jvmon.api.util.JvmOnUtils;
import net.obnevex.jvmon.api.visitor.NamePathVisitor;
import net.obnevex.jvmon.util.JvmOnStringUtils;
import net.obnevex.nuts.command.NExec;
import net.obnevex.nuts.elem.NElement;
import net.obnevex.nuts.elem.NListContainerElement;
import net.obnevex.nuts.util.NStringUtils;

/**
 * Reads system memory figures, in bytes, by running the free command and emits them as numeric
 * metrics.
 * Nothing is emitted outside POSIX systems or when the output layout is not the expected one.
 */
public class JvmOnSourceLinuxFree implements JvmOnSource {

    /**
     * Single name under which this source is selected.
     */
    @Override
    public String[] names() {
        return new String[]{"free"};
    }


    /**
     * Expects a list-container element; calling get() on the optional makes any other element kind
     * fail here instead of yielding an empty config.
     */
    @Override
    public JvmOnSourceConfig parse(NElement value) {
        NListContainerElement u = value.asListContainer().get();
        JvmOnSourceLinuxFreeConfig c = new JvmOnSourceLinuxFreeConfig();
        // Folder values may be given under any of four aliases.
        c.folders = JvmOnTsonUtils.stringArrayArg(u, "paths", "folders", "path", "folder");
        // enabled stays null when the argument is absent, rather than defaulting to true or false.
        c.enabled = JvmOnTsonUtils.booleanArg(u, "enabled").orNull();
        return c;
    }

    @Override
    public Class<? extends JvmOnSourceConfig>[] configTypes() {
        return new Class[]{JvmOnSourceLinuxFreeConfig.class};
    }

    @Override
    public boolean acceptRequirement(JvmOnSourceConfig sourceConfig, JvmOnSourceRequiredSource requiredSource) {
        if (sourceConfig instanceof JvmOnSourceLinuxFreeConfig) {
            JvmOnSourceLinuxFreeConfig c = (JvmOnSourceLinuxFreeConfig) sourceConfig;
            // Adds the required source's arguments to the folders already configured, so several
            // requirements build up on the same config.
            c.folders= JvmOnStringUtils.appendStringArray(c.folders,requiredSource.getArgs(),true);
            return true;
        }
        return false;
    }

    @Override
    public JvmOnIterateOp visit(JvmOnSourceRunContext context) {
        JvmOnSourceLinuxFreeConfig configSource = (JvmOnSourceLinuxFreeConfig) context.sourceConfig();
        // On a non-POSIX host, sampling is skipped and CONTINUE is still returned.
        if (net.obnevex.nuts.platform.NEnv.of().getOsFamily().isPosix()) {
            NamePathVisitor visitor = context.visitor();
            // -b asks free for raw byte counts, so no unit suffix has to be parsed.
            NExec e = NExec.of().system().addCommand("/usr/bin/free", "-b").failFast();
            List<String> rows = NStringUtils.split(e.getGrabbedOutString().trim(), "\r\n", true, true);
            // The expected layout is a header row, the Mem row and the Swap row. Any other row
            // count yields no metrics, for example when an extra total line is printed.
            if (rows.size() == 3) {
                List<String> columns = NStringUtils.split(rows.get(1), " \t", true, true);
                // Seven columns are the Mem: label followed by total, used, free, shared,
                // buff/cache and available. For example, 'Mem: 8000 2000 4000 100 1900 5800'
                // splits into exactly seven pieces on spaces and tabs.
                if (columns.size() == 7) {
                    // A column that does not parse as a long becomes 0 instead of throwing.
                    long total = net.obnevex.nuts.util.NLiteral.of(columns.get(1)).asLong().orElse(0L) ;
                    long used = net.obnevex.nuts.util.NLiteral.of(columns.get(2)).asLong().orElse(0L) ;
                    long free = net.obnevex.nuts.util.NLiteral.of(columns.get(3)).asLong().orElse(0L) ;
                    long shared = net.obnevex.nuts.util.NLiteral.of(columns.get(4)).asLong().orElse(0L) ;
                    long cache = net.obnevex.nuts.util.NLiteral.of(columns.get(5)).asLong().orElse(0L) ;
                    long available = net.obnevex.nuts.util.NLiteral.of(columns.get(6)).asLong().orElse(0L) ;
                    // A zero total, including one that failed to parse, suppresses all output, so
                    // the percentages are only ever taken against a positive total.
                    if (total > 0) {
                        String name = "memory";
                        // Metrics are named net.obnevex.jvmon.extensions.os.free.memory.<field>.
                        JvmOnParam np = JvmOnParam.parse("net.obnevex.jvmon.extensions.os.free").resolve(name);
                        visitor.visitPrimitive(np.resolve("total"), total, false);
                        visitor.visitPrimitive(np.resolve("free"), free, false);
                        visitor.visitPrimitive(np.resolve("used"), used, false);
                        visitor.visitPrimitive(np.resolve("available"), available, false);
                        visitor.visitPrimitive(np.resolve("cache"), cache, false);
                        visitor.visitPrimitive(np.resolve("shared"), shared, false);

                        // Only free, used and available get a percentage; shared and cache are
                        // reported in bytes only.
                        visitor.visitPrimitive(np.resolve("freePercent"), JvmOnUtils.percentDouble100(free, total), false);
                        visitor.visitPrimitive(np.resolve("usedPercent"), JvmOnUtils.percentDouble100(used, total), false);
                        visitor.visitPrimitive(np.resolve("availablePercent"), JvmOnUtils.percentDouble100(available, total), false);
                    }
                }
            }

        }
        // Lets the run move on to the next source whether or not anything was emitted.
        return JvmOnIterateOp.CONTINUE;
    }
}
