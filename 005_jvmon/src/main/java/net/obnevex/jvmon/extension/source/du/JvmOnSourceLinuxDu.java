/*
 * Reports the size of configured folders by running du -s on POSIX systems. parse and
 * acceptRequirement fill a JvmOnSourceLinuxDuConfig. visit drops blank entries, runs one du
 * command for all the rest, and turns each output row into a size value. On other systems, or when
 * no folder is left after filtering, visit emits nothing and still continues.
 */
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
import net.obnevex.jvmon.api.visitor.NamePathVisitor;
import net.obnevex.jvmon.util.JvmOnStringUtils;
import net.obnevex.nuts.command.NExec;
import net.obnevex.nuts.elem.NElement;
import net.obnevex.nuts.elem.NListContainerElement;
import net.obnevex.nuts.platform.NEnv;
import net.obnevex.nuts.util.NBlankable;
import net.obnevex.nuts.util.NLiteral;
import net.obnevex.nuts.util.NStringUtils;

public class JvmOnSourceLinuxDu implements JvmOnSource {

    @Override
    public String[] names() {
        return new String[]{"du"};
    }

    @Override
    public JvmOnSourceConfig parse(NElement element) {
        NListContainerElement container = element.toListContainer().get();
        JvmOnSourceLinuxDuConfig c = new JvmOnSourceLinuxDuConfig();
        // Entries added here may be blank; visit filters out blank ones before they reach the
        // command.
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
        // Required args are appended to this config's folders in place; other config types are
        // refused with false.
        if(source instanceof JvmOnSourceLinuxDuConfig){
            JvmOnSourceLinuxDuConfig c = (JvmOnSourceLinuxDuConfig) source;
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
        // On a non-POSIX system the source reports nothing and still returns CONTINUE.
        if (NEnv.of().getOsFamily().isPosix()) {
            NamePathVisitor visitor = context.visitor();
            context.session();
            String[] folders = configSource.folders;
            if (folders != null) {
                // Filtering works on a new local array, so the stored folder array keeps its blank
                // entries.
                folders = Arrays.stream(folders).filter(x -> !NBlankable.isBlank(x)).toArray(String[]::new);
                if (folders.length > 0) {
                    // All folders go to a single du call, so one process covers every folder.
                    NExec e = NExec.of().system().addCommand("/usr/bin/du").addCommand("-s").addCommand(folders);
                    // Only standard output is used; trimming removes the trailing line break
                    // before the split.
                    String stdout = e.getGrabbedOutString().trim();
                    List<String> rows = NStringUtils.split(stdout, "\r\n", true, true);
                    // du -s prints one "<size in KiB><TAB><folder>" row per folder. Rows of
                    // another shape are skipped.
                    for (String row : rows) {
                        List<String> columns = NStringUtils.split(row, "\t", true, true);
                        if (columns.size() == 2) {
                            // A size column that does not parse as a long is reported as 0 rather
                            // than skipped.
                            long size = NLiteral.of(columns.get(0)).asLong().orElse(0L);
                            // Values are keyed under os.du, with the folder as its "name" attribute.
                            JvmOnParam np = JvmOnParam.parse("net.obnevex.jvmon.extensions.os.du").set("name", columns.get(1));
                            visitor.visitPrimitive(np.resolve("size"), size, false);
                        }
                    }
                }
            }
        }
        return JvmOnIterateOp.CONTINUE;
    }

}
