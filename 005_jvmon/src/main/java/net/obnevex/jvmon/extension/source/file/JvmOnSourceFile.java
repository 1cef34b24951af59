/*
 * Replays values stored in recorded data files as if they were read live. visit opens each
 * configured path with the run context's reader, walks each record's key-value entries, and hands
 * every value to visitObject. visitObject turns composite values into visitor start, member and
 * end events and leaves all other values to the shared default helper. A STOP from the visitor
 * ends the whole run at once. A failure on one file is logged, and the next path is then read.
 */
package net.obnevex.jvmon.extension.source.file;

import java.io.File;
import java.time.Instant;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeSet;

import javax.management.openmbean.CompositeData;

import net.obnevex.jvmon.api.JCompositeData;
import net.obnevex.jvmon.api.JvmOnConvertManager;
import net.obnevex.jvmon.api.action.JvmOnActionData;
import net.obnevex.jvmon.api.commands.dump.JvmOnSourceRequiredSource;
import net.obnevex.jvmon.api.event.JvmOnParam;
import net.obnevex.jvmon.api.extension.source.JvmOnObjectVisitor;
import net.obnevex.jvmon.api.extension.source.JvmOnSource;
import net.obnevex.jvmon.api.extension.source.JvmOnSourceConfig;
import net.obnevex.jvmon.api.extension.source.JvmOnSourceRunContext;
import net.obnevex.jvmon.api.io.JmxMonitoredDataReader;
import net.obnevex.jvmon.api.util.ItemType;
import net.obnevex.jvmon.api.util.JvmOnIterateOp;
import net.obnevex.jvmon.api.util.JmxMonitoredData;
import net.obnevex.jvmon.api.util.JvmOnTsonUtils;
import net.obnevex.jvmon.api.visitor.NamePathVisitor;
import net.obnevex.jvmon.api.visitor.NamePathVisitorHelper;
import net.obnevex.jvmon.util.JvmOnLog;
import net.obnevex.jvmon.util.JvmOnLogUtils;
import net.obnevex.jvmon.util.JvmOnStringUtils;
import net.obnevex.nuts.core.NSession;
import net.obnevex.nuts.elem.NElement;
import net.obnevex.nuts.elem.NListContainerElement;
import net.obnevex.nuts.text.NMsg;

public class JvmOnSourceFile implements JvmOnSource , JvmOnObjectVisitor {
    @Override
    public String[] names() {
        return new String[]{"file"};
    }

    @Override
    public JvmOnSourceConfig parse(NElement element) {
        // paths are read as toString writes them (file(paths:[...])); requirements append to them.
        JvmOnSourceFileConfig c = new JvmOnSourceFileConfig();
        c.paths = JvmOnTsonUtils.stringArrayArg(element.asListContainer().get(), "paths", "path");
        c.enabled = JvmOnTsonUtils.booleanArg(element.asListContainer().get(),"enabled").orNull();
        return c;
    }

    @Override
    public Class<? extends JvmOnSourceConfig>[] configTypes() {
        return new Class[]{JvmOnSourceFileConfig.class};
    }

    @Override
    public boolean acceptRequirement(JvmOnSourceConfig source, JvmOnSourceRequiredSource requiredSource) {
        // Required args are appended to this config's paths in place; any other config type is
        // refused.
        if(source instanceof JvmOnSourceFileConfig){
            JvmOnSourceFileConfig c = (JvmOnSourceFileConfig) source;
            c.paths= JvmOnStringUtils.appendStringArray(c.paths,requiredSource.getArgs(),true);
            return true;
        }
        return false;
    }

    @Override
    public JvmOnIterateOp visit(JvmOnSourceRunContext ctx) {
        JvmOnSourceFileConfig configSource = (JvmOnSourceFileConfig) ctx.sourceConfig();
        NamePathVisitor visitor = ctx.visitor();
        NSession session = ctx.session();
        boolean extra = ctx.extra();
        JvmOnConvertManager convertManager = ctx.convertManager();
        JvmOnActionData data = ctx.data();
        // With no paths configured nothing is read and the run continues.
        if(configSource.paths!=null) {
        for (String url : configSource.paths) {
            boolean found = false;
            // The reader is closed on every exit, including the early STOP return, because it is
            // opened in try-with-resources.
            try (JmxMonitoredDataReader r = ctx.createReader(new File(url))) {
                    // found turns true only once the reader has opened, so the "file not found"
                    // line appears only when opening fails, not when a later read fails.
                    found = true;
                    JmxMonitoredData v;
                    // Records are read until next returns null.
                    while ((v = r.next()) != null) {
                        for (Map.Entry<JvmOnParam, Object> o : v.getData().entrySet()) {
                            // Each key is resolved from an empty JvmOnParam, so values carry only
                            // the recorded path.
                            JvmOnParam np = new JvmOnParam().resolve(o.getKey());
                            Object d = o.getValue();
                            // The top-level value has a null item type; extra, convertManager and
                            // session pass unchanged into the walk.
                            if (visitObject(np, d, null, visitor, convertManager, extra,session) == JvmOnIterateOp.STOP) {
                                return JvmOnIterateOp.STOP;
                            }
                        }
                    }
                } catch (Exception ex) {
                    if(!found) {
                        data.getOut().println(JvmOnLogUtils.error(
                                Instant.now(),
                                data.getRunId(), url, "file not found"));
                    }
                    // Every failure, whether on opening or on reading, is also logged; the file's
                    // remaining records are abandoned and the loop moves to the next path.
                    JvmOnLog.log(NMsg.ofC("Unable to read JmxMonitoredData file :: %s",ex).asError());
                }
            }
        }
        return JvmOnIterateOp.CONTINUE;
    }
    @Override
    public JvmOnIterateOp visitObject(JvmOnParam namePath, Object val, ItemType itemType, NamePathVisitor visitor, JvmOnConvertManager convertManager, boolean extra, NSession session) {
        // JCompositeData and CompositeData get the same walk; the two branches differ only in how
        // the key set is read.
        if (val instanceof JCompositeData) {
            JCompositeData d = (JCompositeData) val;
            // TreeSet sorts the keys in natural String order: keys b and a are visited as a with
            // mapItem(0, 2), then b with mapItem(1, 2).
            TreeSet<String> keysOrig = new TreeSet<String>(d.getCompositeTypeKeys());
            String[] keys = keysOrig.toArray(new String[0]);//sorted keys
            int keysLength = keys.length;
            // An object with no keys gets a single empty-object event instead of start and end
            // events.
            if (keysLength == 0) {
                return visitor.visitEmptyObject(namePath, val, itemType, extra);
            }
            // A STOP from any event is returned at once, skipping the remaining members and the
            // end event.
            if (visitor.visitStartObject(namePath, val, itemType, extra) == JvmOnIterateOp.STOP) {
                return JvmOnIterateOp.STOP;
            }
            for (int i = 0; i < keys.length; i++) {
                if (visitObject(
                        namePath.resolve(keys[i]), d.get(keys[i]), ItemType.mapItem(i, keys.length), visitor, convertManager, extra, session
                ) == JvmOnIterateOp.STOP) {
                    return JvmOnIterateOp.STOP;
                }
            }
            // The end event's result becomes this call's result, so the visitor can still stop the
            // walk here.
            return visitor.visitEndObject(namePath, val, itemType, extra);
        } else if (val instanceof CompositeData) {
            CompositeData d = (CompositeData) val;
            TreeSet<String> keysOrig = new TreeSet<String>(d.getCompositeType().keySet());
            String[] keys = keysOrig.toArray(new String[0]);//sorted keys
            int keysLength = keys.length;
            if (keysLength == 0) {
                return visitor.visitEmptyObject(namePath, val, itemType, extra);
            }
            if (visitor.visitStartObject(namePath, val, itemType, extra) == JvmOnIterateOp.STOP) {
                return JvmOnIterateOp.STOP;
            }
            for (int i = 0; i < keys.length; i++) {
                if (visitObject(
                        namePath.resolve(keys[i]), d.get(keys[i]), ItemType.mapItem(i, keys.length), visitor, convertManager, extra, session
                ) == JvmOnIterateOp.STOP) {
                    return JvmOnIterateOp.STOP;
                }
            }
            return visitor.visitEndObject(namePath, val, itemType, extra);
        } else {
            // Every other value, null included, is handed to NamePathVisitorHelper.visitDefault
            // together with this object.
            return NamePathVisitorHelper.visitDefault(this, namePath, val, itemType, visitor, convertManager, extra, session);
        }
    }

}
