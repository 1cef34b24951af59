/*
 * Picks the visitor that prints name paths in the requested format to the given stream.
 */
package net.obnevex.jvmon.util;

import net.obnevex.jvmon.api.util.Format;
import net.obnevex.jvmon.api.visitor.NamePathVisitor;
import net.obnevex.jvmon.commands.dump.connectors.formatters.PlainVisitor;
import net.obnevex.jvmon.commands.dump.connectors.formatters.TreeVisitor;

public class JvmOnImplUtils {
    public static NamePathVisitor createPrintVisitor(Format format, PatternRollablePrintStream out) {
        // Only TREE selects the tree visitor. PLAIN, any other value and null all fall back to
        // PlainVisitor.
        return format == Format.PLAIN ? new PlainVisitor(out) : (
                format == Format.TREE ? new TreeVisitor(out) : new PlainVisitor(out)
        );
    }

}
