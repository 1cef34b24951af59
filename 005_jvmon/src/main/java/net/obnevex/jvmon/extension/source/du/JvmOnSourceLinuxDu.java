package net.obnevex.jvmon.extension.source.du;

import java.util.Arrays;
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
import net.obnevex.nuts.platform.NEnv;
import net.obnevex.nuts.util.NBlankable;
import net.obnevex.nuts.util.NLiteral;
import net.obnevex.nuts.util.NStringUtils;

/**
 * Runs /usr/bin/du -s on the configured folders. It is only active on POSIX hosts.
 */
public class JvmOnSourceLinuxDu implements JvmOnSource {

    @Override
    public String[] names() {
        return new String[]{"du"};
    }

    @Override
    public JvmOnSourceConfig parse(NElement element) {
        NListContainerElement container = element.toListContainer().get();
        JvmOnSourceLinuxDuConfig c = new JvmOnSourceLinuxDuConfig();
        // A null is passed through the append. Blank or null entries are dropped in visit before
        // du runs.
        c.folders =
                JvmOnStringUtils.appendStringArray(JvmOnTsonUtils.stringArrayArg(
                        container,
                        "paths", "folders", "path", "folder"
                ),((String)null),true);
        c.enabled = JvmOnTsonUtils.booleanArg(container,"enabled").orNull();
        return c;
    }

    @Override
    public boolean acceptRequirement(JvmOnSourceConfig source, JvmOnSourceRequiredSource requiredSource) {
        if(source instanceof JvmOnSourceLinuxDuConfig){
            JvmOnSourceLinuxDuConfig c = (JvmOnSourceLinuxDuConfig) source;
            // Required-source arguments are appended to the configured folders.
            c.folders= JvmOnStringUtils.appendStringArray(c.folders,requiredSource.getArgs(),true);
            return true;
        }
        return false;
    }

    @Override
    public Class<? extends JvmOnSourceConfig>[] configTypes() {
        return new Class[]{JvmOnSourceLinuxDuConfig.class};
    }

    @Override
    public JvmOnIterateOp visit(JvmOnSourceRunContext context) {
        JvmOnSourceLinuxDuConfig configSource = (JvmOnSourceLinuxDuConfig) context.sourceConfig();
        // On a non-POSIX OS nothing is reported, and CONTINUE is still returned.
        if (NEnv.of().getOsFamily().isPosix()) {
            NamePathVisitor visitor = context.visitor();
            context.session();
            String[] folders = configSource.folders;
            if (folders != null) {
                // When every entry is blank, du is not started at all.
                folders = Arrays.stream(folders).filter(x -> !NBlankable.isBlank(x)).toArray(String[]::new);
                if (folders.length > 0) {
                    // All folders go to one du invocation instead of one process per folder.
                    NExec e = NExec.of().system().addCommand("/usr/bin/du").addCommand("-s").addCommand(folders).failFast();
                    String stdout = e.getGrabbedOutString().trim();
                    // The output is split on CR and LF into rows.
                    List<String> rows = NStringUtils.split(stdout, "\r\n", true, true);
                    // Only output of exactly three rows, with seven space- or tab-separated fields
                    // on the second row, is read. Any other shape reports nothing.
                    if (rows.size() == 3) {
                        List<String> columns = NStringUtils.split(rows.get(1), " \t", true, true);
                        if (columns.size() == 7) {
                            // A field that does not parse as a long counts as 0.
                            long total = NLiteral.of(columns.get(1)).asLong().orElse(0L);
                            long used = NLiteral.of(columns.get(1)).asLong().orElse(0L);
                            long free = NLiteral.of(columns.get(1)).asLong().orElse(0L);
                            long shared = NLiteral.of(columns.get(1)).asLong().orElse(0L);
                            long cache = NLiteral.of(columns.get(1)).asLong().orElse(0L);
                            long available = NLiteral.of(columns.get(1)).asLong().orElse(0L);
                            // Nothing is emitted unless total is positive, so the percentages
                            // below always get a positive denominator.
                            if (total > 0) {
                                String name = "memory";
                                // Values are keyed under os.du followed by the fixed name.
                                JvmOnParam np = JvmOnParam.parse("net.obnevex.jvmon.extensions.os.du").resolve(name);
                                visitor.visitPrimitive(np.resolve("total"), total, false);
                                visitor.visitPrimitive(np.resolve("free"), free, false);
                                visitor.visitPrimitive(np.resolve("used"), used, false);
                                visitor.visitPrimitive(np.resolve("available"), available, false);
                                visitor.visitPrimitive(np.resolve("cache"), cache, false);
                                visitor.visitPrimitive(np.resolve("shared"), shared, false);
                                visitor.visitPrimitive(np.resolve("freePercent"),
                                        JvmOnUtils.percentDouble100(free, total), false);
                                visitor.visitPrimitive(np.resolve("usedPercent"),
                                        JvmOnUtils.percentDouble100(used, total), false);
                                visitor.visitPrimitive(np.resolve("availablePercent"),
                                        JvmOnUtils.percentDouble100(available, total), false);
                            }
                        }
                    }
                }
            }
        }
        return JvmOnIterateOp.CONTINUE;
    }

}
