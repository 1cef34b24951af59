/*
 * Collects JMX data from monitored JVMs chosen by pid or by name and streams it into the run's
 * NamePathVisitor. parse splits the configured arguments into numeric ids and names. visit
 * resolves each of them through the run's JVM manager; the per-VM visit then refreshes the VM and
 * walks every MBean on its connection. Each MBean becomes an object whose path comes from its
 * ObjectName, with each attribute as a child, and CompositeData values are expanded recursively in
 * sorted key order. Read failures are handed to the visitor as values at the failing path, and a
 * STOP from the visitor ends the walk of that VM.
 */
package net.obnevex.jvmon.impl.java8.source.jvm;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeData;

import net.obnevex.jvmon.api.JvmOnConvertManager;
import net.obnevex.jvmon.api.action.JvmOnActionContext;
import net.obnevex.jvmon.api.action.JvmOnActionData;
import net.obnevex.jvmon.api.commands.dump.JvmOnSourceJvmConfig;
import net.obnevex.jvmon.api.commands.dump.JvmOnSourceRequiredSource;
import net.obnevex.jvmon.api.event.NamePath;
import net.obnevex.jvmon.api.extension.source.JvmOnObjectVisitor;
import net.obnevex.jvmon.api.extension.source.JvmOnSource;
import net.obnevex.jvmon.api.extension.source.JvmOnSourceConfig;
import net.obnevex.jvmon.api.extension.source.JvmOnSourceRunContext;
import net.obnevex.jvmon.api.extension.source.jvm.JvmOnMonitoredVm;
import net.obnevex.jvmon.api.util.ItemType;
import net.obnevex.jvmon.api.util.IterateOp;
import net.obnevex.jvmon.api.util.JvmOnTsonUtils;
import net.obnevex.jvmon.api.visitor.NamePathVisitor;
import net.obnevex.jvmon.api.visitor.NamePathVisitorHelper;
import net.obnevex.jvmon.impl.java8.LocalJvmOnMonitoredVm;
import net.obnevex.jvmon.impl.java8.model.ObjectNameAndConnection;
import net.obnevex.jvmon.util.JvmOnLog;
import net.obnevex.jvmon.util.JvmOnLogUtils;
import net.obnevex.nuts.core.NSession;
import net.obnevex.nuts.elem.NElement;
import net.obnevex.nuts.elem.NListContainerElement;
import net.obnevex.nuts.text.NMsg;
import net.obnevex.nuts.text.NTextStyle;
import net.obnevex.nuts.util.NOptional;

public class JvmOnSourceJvm8 implements JvmOnSource, JvmOnObjectVisitor {
    public JvmOnSourceJvm8() {
    }

    @Override
    public String[] names() {
        return new String[]{
                "jvm"
        };
    }

    /**
     * Reads bare strings, numbers and arrays of them from the element's parameters and body. A
     * string that parses as an int is a pid, any other string is a name, and number elements are
     * truncated to int. Arrays are read one level deep, and other element kinds are ignored. For
     * example, arguments 1234, "app" and an array holding "42" and 7 give ids [1234, 42, 7] and
     * names ["app"].
     */
    @Override
    public JvmOnSourceConfig parse(NElement element) {
        JvmOnSourceJvmConfig c = new JvmOnSourceJvmConfig();
        NListContainerElement container = element.asListContainer().get();
        c.enabled = JvmOnTsonUtils.booleanArg(container, "enabled");
        List<Integer> pids = new ArrayList<>();
        List<String> pnames = new ArrayList<>();
        for (NElement arg : JvmOnTsonUtils.paramsAndBodyOf(container)) {
            if (arg.isAnyString()) {
                net.obnevex.nuts.util.NLiteral o = net.obnevex.nuts.util.NLiteral.of(arg.asStringValue().get());
                if (o.asInt().isPresent()) {
                    pids.add(o.asInt().get());
                } else if (o.asString().isPresent()) {
                    pnames.add(o.asString().get());
                }
            } else if (arg.isOrdinalNumber()) {
                pids.add(arg.asNumberValue().get().intValue());
            } else if (arg.isArray()) {
                for (NElement rr : arg.toArray().get().children()) {
                    if (rr.isAnyString()) {
                        net.obnevex.nuts.util.NLiteral o = net.obnevex.nuts.util.NLiteral.of(rr.asStringValue().get());
                        if (o.asInt().isPresent()) {
                            pids.add(o.asInt().get());
                        } else if (o.asString().isPresent()) {
                            pnames.add(o.asString().get());
                        }
                    } else if (rr.isOrdinalNumber()) {
                        pids.add(rr.asNumberValue().get().intValue());
                    }
                }
            }
        }
        c.ids=pids.stream().mapToInt(x->x).toArray();
        c.names=pnames.toArray(new String[0]);
        return c;
    }

    /**
     * Any jvm config accepts the requirement as it stands; the required source's arguments are not
     * merged into its ids or names.
     */
    @Override
    public boolean acceptRequirement(JvmOnSourceConfig sourceConfig, JvmOnSourceRequiredSource requiredSource) {
        if (sourceConfig instanceof JvmOnSourceJvmConfig) {
            return true;
        }
        return false;
    }

    @Override
    public Class<? extends JvmOnSourceConfig>[] configTypes() {
        return new Class[]{JvmOnSourceJvmConfig.class};
    }

    /**
     * Names are resolved before ids, each list in its configured order.
     */
    @Override
    public IterateOp visit(JvmOnSourceRunContext context) {
        JvmOnSourceJvmConfig configSource = (JvmOnSourceJvmConfig) context.sourceConfig();
        if (configSource.names != null) {
            for (String jvmName : configSource.names) {
                JvmOnMonitoredVm jvmOn = null;
                String jvmOnId = String.valueOf(jvmName);
                try {
                    // A VM that is missing or reported as inaccessible is logged and skipped
                    // before the per-VM visit.
                    NOptional<JvmOnMonitoredVm> p = context.jvmManager().findVm(jvmName);
                    if (p.isPresent()) {
                        jvmOn = p.get();
                    } else {
                        if (p.isEmpty()) {
                            JvmOnLog.log(NMsg.ofC("jvm named '%s' not available",
                                    jvmName));
                            continue;
                        }
                        if (p.isError()) {
                            JvmOnLog.log(NMsg.ofC("jvm named '%s' non accessible : %s",
                                    jvmName, p.getMessage()));
                            continue;
                        }
                    }
                } catch (Exception e) {
                    // An exception from the lookup is logged but does not skip the VM. jvmOn stays
                    // null, so the per-VM visit below reports it as JVM not found.
                    JvmOnLog.log(NMsg.ofC("jvm named '%s' non accessible : %s",
                            jvmName, e));
                }
                // The result of the per-VM visit is discarded, so a STOP from one VM does not keep
                // the following ones from being visited.
                visit(context, jvmOn, jvmOnId);
            }
        }
        if (configSource.ids != null) {
            for (int jvmPid : configSource.ids) {
                JvmOnMonitoredVm jvmOn = null;
                String jvmOnId = String.valueOf(jvmPid);
                try {
                    // Looked up by pid, with the second argument left null.
                    NOptional<JvmOnMonitoredVm> p = context.jvmManager().findVm(jvmPid, null);
                    if (p.isPresent()) {
                        jvmOn = p.get();
                    } else {
                        if (p.isEmpty()) {
                            JvmOnLog.log(NMsg.ofC("jvm id %s not available",
                                    jvmPid));
                            continue;
                        }
                        if (p.isError()) {
                            JvmOnLog.log(NMsg.ofC("jvm id %s non accessible : %s",
                                    jvmPid, p.getMessage()));
                            continue;
                        }
                    }
                } catch (Exception e) {
                    JvmOnLog.log(NMsg.ofC("jvm id %s non accessible : %s",
                            jvmPid, e));
                }
                visit(context, jvmOn, jvmOnId);
            }
        }
        return IterateOp.CONTINUE;
    }


    /**
     * Chooses between walking the VM and reporting it missing. Both branches run inside
     * JvmOnActionContext.getWith with a context built from the run data; the not-found branch also
     * passes appId/serverId.
     */
    public IterateOp visit(JvmOnSourceRunContext context, JvmOnMonitoredVm jvmOn, String jvmOnId) {
        NamePathVisitor visitor = context.visitor();
        context.filter();
        NSession session = context.session();
        boolean extra = context.extra();
        JvmOnConvertManager convertManager = context.convertManager();
        JvmOnActionData data = context.data();

        if (jvmOn != null) {
            return JvmOnActionContext.getWith(new JvmOnActionContext(data), () -> {
                // The VM is refreshed before its connection is read. The cast means only
                // LocalJvmOnMonitoredVm instances can be walked; any other implementation ends in
                // ClassCastException.
                jvmOn.refresh();
                return visitThis(new NamePath(),
                        ((LocalJvmOnMonitoredVm) jvmOn).getMBeanServerConnection(),
                        null,
                        visitor,
                        convertManager,
                        extra,
                        session);
            });
        } else {
            return JvmOnActionContext.getWith(new JvmOnActionContext(data, data.getConfig().getAppId()+"/"+data.getConfig().getServerId()), () -> {
                JvmOnLog.log(
                        NMsg.ofStyled(NMsg.ofC("JVM not found :  %s", jvmOnId), NTextStyle.error())
                );
                // Besides the log entry, an error line naming this VM id is written to the run's
                // output.
                data.getOut().println(JvmOnLogUtils.error(context.now(), data.getRunId(), jvmOnId, "JVM not found : " + jvmOnId));
                return IterateOp.CONTINUE;
            });
        }

    }

    /**
     * Querying with no name pattern and no filter returns every registered MBean, and each one is
     * visited as a list item. A STOP from any MBean ends the loop and is returned. If the query
     * itself throws, the exception is visited as a value at MBeanServerConnection under namePath,
     * and CONTINUE is returned.
     */
    public IterateOp visitThis(NamePath namePath, MBeanServerConnection val,
                               ItemType itemType, NamePathVisitor visitor,
                               JvmOnConvertManager convertManager,
                               boolean extra,
                               NSession session
    ) {
        try {
            Set<ObjectName> objectNames = val.queryNames(null, null);
            int size = objectNames.size();
            ObjectName[] objectNames1 = objectNames.toArray(new ObjectName[0]);
            for (int i = 0; i < objectNames1.length; i++) {
                // Index and size travel with the name so the end event can pick its item type.
                ObjectNameAndConnection onc = new ObjectNameAndConnection(objectNames1[i], i, size, val);
                if (visitThis(jmxNameToNamePath(onc.getName()), onc,
                        ItemType.listItem(i, objectNames1.length), visitor,
                        convertManager, extra, session) == IterateOp.STOP) {
                    return IterateOp.STOP;
                }
            }
        } catch (Exception ex) {
            visitObject(namePath.resolve("MBeanServerConnection"), ex, null, visitor, convertManager, extra, session);
        }
        return IterateOp.CONTINUE;
    }

    /**
     * Splits the domain on dots into path items and attaches the key properties to the last item
     * only. For java.lang:type=Memory this yields the items java and lang, with lang carrying
     * type=Memory.
     */
    public NamePath jmxNameToNamePath(ObjectName objectName) {
        List<NamePath.Item> items = new ArrayList<>();
        String d = objectName.getDomain();
        if (d == null) {
            items.add(new NamePath.Item(d, objectName.getKeyPropertyList(), null));
        } else {
            String[] split = d.split("[.]");
            for (int i = 0; i < split.length; i++) {
                String s = split[i];
                if (i < split.length - 1) {
                    items.add(new NamePath.Item(s, null, null));
                } else {
                    items.add(new NamePath.Item(s, objectName.getKeyPropertyList(), null));
                }
            }
        }
        NamePath p = new NamePath(items.toArray(new NamePath.Item[0]));
        return p;
    }

    /**
     * Emits one MBean as an object: a start event, one child per attribute, the thread dump when
     * it applies, then an end event.
     */
    public IterateOp visitThis(NamePath namePath, ObjectNameAndConnection onc,
                               ItemType itemType, NamePathVisitor visitor,
                               JvmOnConvertManager convertManager,
                               boolean extra,
                               NSession session
    ) {
        MBeanInfo mBeanInfo = null;
        try {
            mBeanInfo = onc.getConnection().getMBeanInfo(onc.getName());
            if (visitor.visitStartObject(namePath, onc.getName(), itemType, extra) == IterateOp.STOP) {
                return IterateOp.STOP;
            }
        } catch (Exception ex) {
            // If the metadata read or the start event throws, the exception becomes the object's
            // value and whatever the visitor answers is returned. Nothing else of this MBean is
            // emitted.
            return visitObject(namePath, ex, null, visitor, convertManager, extra, session);
        }
        MBeanAttributeInfo[] attributes = mBeanInfo.getAttributes();
        for (int i = 0; i < attributes.length; i++) {
            MBeanAttributeInfo mBeanAttributeInfo = attributes[i];
            // Each attribute is read separately, so one that throws is reported at its own path
            // while the remaining attributes are still visited.
            Object attribute = null;
            Throwable err = null;
            try {
                attribute = onc.getConnection().getAttribute(onc.getName(), mBeanAttributeInfo.getName());
            } catch (Exception ex) {
                err = ex;
            }
            if (err == null) {
                try {
                    if (visitObject(namePath.resolve(mBeanAttributeInfo.getName()), attribute,
                            ItemType.mapItem(i, attributes.length), visitor, convertManager, extra, session) == IterateOp.STOP) {
                        return IterateOp.STOP;
                    }
                } catch (Exception ex) {
                    visitObject(namePath.resolve(mBeanAttributeInfo.getName()), ex, null, visitor, convertManager, extra, session);
                }
            } else {
                visitObject(namePath.resolve(mBeanAttributeInfo.getName()), err, null, visitor, convertManager, extra, session);
            }
        }
        // Only the MBean whose path renders as java.lang:type=Threading gets an extra thread dump.
        if (namePath.toString().equals("java.lang:type=Threading")) {
            for (MBeanOperationInfo operation : mBeanInfo.getOperations()) {
                if (operation.getName().equals("dumpAllThreads")) {
                    try {
                        // Both flags false ask ThreadMXBean.dumpAllThreads to leave out locked
                        // monitors and locked synchronizers. The result goes under
                        // operations/dumpAllThreads, and any failure of the call is dropped
                        // without a report.
                        Object invoke = onc.getConnection().invoke(onc.getName(), operation.getName(), new Object[]{false, false}, new String[]{
                                "boolean", "boolean"
                        });
                        if (invoke != null) {
                            visitObject(
                                    namePath.resolve("operations").resolve("dumpAllThreads"),
                                    invoke, itemType, visitor, convertManager, extra, session);
                        }
                    } catch (Exception ex) {
                    }
                }
            }

        }

        // The end event uses the list position for every MBean except the last in the query
        // result, which gets the item type passed in. With size 3, indexes 0 and 1 use listItem(i,
        // 3) and index 2 uses itemType.
        if (visitor.visitEndObject(namePath, onc.getName(),
                onc.getIndex() < onc.getSize() - 1 ? ItemType.listItem(onc.getIndex(), onc.getSize()) : itemType, extra) == IterateOp.STOP) {
            return IterateOp.STOP;
        }

        return IterateOp.CONTINUE;
    }

    /**
     * Expands CompositeData into an object whose children are its keys in sorted order, so output
     * order does not depend on the composite type's own key order. A composite type with no keys
     * produces a single empty-object event. Every other value, including exceptions passed in as
     * errors, goes to NamePathVisitorHelper.visitDefault with this instance as the object visitor.
     */
    @Override
    public IterateOp visitObject(NamePath namePath, Object val, ItemType itemType,
                                 NamePathVisitor visitor, JvmOnConvertManager convertManager,
                                 boolean extra,
                                 NSession session
    ) {
        //OpenMBean
        if (val instanceof CompositeData) {
            CompositeData d = (CompositeData) val;
            TreeSet<String> keys = new TreeSet<>(d.getCompositeType().keySet());
            String[] keyNames = keys.toArray(new String[0]);
            int size = keyNames.length;
            if (size == 0) {
                return visitor.visitEmptyObject(namePath, val, itemType, extra);
            }
            if (visitor.visitStartObject(namePath, val, itemType, extra) == IterateOp.STOP) {
                return IterateOp.STOP;
            }
            for (int i = 0; i < keyNames.length; i++) {
                if (visitObject(namePath.resolve(keyNames[i]), d.get(keyNames[i]),
                        ItemType.mapItem(i, keyNames.length), visitor, convertManager, extra, session) == IterateOp.STOP) {
                    return IterateOp.STOP;
                }
            }
            return visitor.visitEndObject(namePath, val, itemType, extra);
        }
        return NamePathVisitorHelper.visitDefault(this, namePath, val, itemType, visitor, convertManager, extra, session);
    }
}
