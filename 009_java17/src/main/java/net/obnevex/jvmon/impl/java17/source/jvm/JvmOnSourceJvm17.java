/*
 * Acts as the monitoring source named "jvm": it reads a list of JVM pids and names from its config
 * element and walks every MBean on each JVM, reporting values to a NamePathVisitor. parse builds
 * the JvmOnSourceJvmConfig. visit(context) resolves each name, then each pid, through the
 * context's jvm manager and hands the result to visit(context, vm, id). That method either walks
 * the VM's MBean server connection or reports it as not found. The walk goes connection → one
 * MBean per ObjectName (its path built by jmxNameToNamePath) → attributes → visitObject, which
 * recurses into CompositeData. A STOP returned by the visitor is passed back up through every
 * level.
 */
package net.obnevex.jvmon.impl.java17.source.jvm;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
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
import net.obnevex.jvmon.api.event.JvmOnParam;
import net.obnevex.jvmon.api.extension.source.JvmOnObjectVisitor;
import net.obnevex.jvmon.api.extension.source.JvmOnSource;
import net.obnevex.jvmon.api.extension.source.JvmOnSourceConfig;
import net.obnevex.jvmon.api.extension.source.JvmOnSourceRunContext;
import net.obnevex.jvmon.api.extension.source.jvm.JvmOnMonitoredVm;
import net.obnevex.jvmon.api.util.ItemType;
import net.obnevex.jvmon.api.util.JvmOnIterateOp;
import net.obnevex.jvmon.api.util.JvmOnTsonUtils;
import net.obnevex.jvmon.api.visitor.NamePathVisitor;
import net.obnevex.jvmon.api.visitor.NamePathVisitorHelper;
import net.obnevex.jvmon.impl.java17.LocalJvmOnMonitoredVm17;
import net.obnevex.jvmon.impl.java17.model.ObjectNameAndConnection;
import net.obnevex.jvmon.util.JvmOnLog;
import net.obnevex.jvmon.util.JvmOnLogUtils;
import net.obnevex.jvmon.util.JvmOnStringUtils;
import net.obnevex.nuts.core.NSession;
import net.obnevex.nuts.elem.NElement;
import net.obnevex.nuts.elem.NListContainerElement;
import net.obnevex.nuts.text.NMsg;
import net.obnevex.nuts.text.NTextStyle;
import net.obnevex.nuts.util.NLiteral;
import net.obnevex.nuts.util.NOptional;

public class JvmOnSourceJvm17 implements JvmOnSource, JvmOnObjectVisitor {

    @Override
    public String[] names() {
        return new String[]{"jvm"};
    }

    @Override
    public JvmOnSourceConfig parse(NElement element) {
        JvmOnSourceJvmConfig config = new JvmOnSourceJvmConfig();
        NListContainerElement c = element.asListContainer().get();
        // Default source fields are filled first; the loop below adds only the pid and name lists.
        JvmOnTsonUtils.parseDefaultJvmOnSourceConfig(element, config);

        List<Integer> pids = new ArrayList<>();
        List<String> pnames = new ArrayList<>();
        // Strings whose text reads as an int become pids, other strings become names, and ordinal
        // numbers become pids. Arrays are read one level deep by the same rule. Other element
        // kinds are ignored, and so are nested arrays. Example: params "1234", "app", [42,
        // "other"] give ids {1234, 42} and names {"app", "other"}.
        for (NElement arg : JvmOnTsonUtils.paramsAndBodyOf(c)) {
            if (arg.isAnyString()) {
                NLiteral literal = NLiteral.of(arg.asStringValue().get());
                if (literal.asInt().isPresent()) {
                    pids.add(literal.asInt().get());
                } else if (literal.asString().isPresent()) {
                    pnames.add(literal.asString().get());
                }
            } else if (arg.isOrdinalNumber()) {
                pids.add(arg.asNumberValue().get().intValue());
            } else if (arg.isArray()) {
                for (NElement e : arg.toArray().get().children()) {
                    if (e.isAnyString()) {
                        NLiteral literal = NLiteral.of(e.asStringValue().get());
                        if (literal.asInt().isPresent()) {
                            pids.add(literal.asInt().get());
                        } else if (literal.asString().isPresent()) {
                            pnames.add(literal.asString().get());
                        }
                    } else if (e.isOrdinalNumber()) {
                        pids.add(e.asNumberValue().get().intValue());
                    }
                }
            }
        }
        // Order of appearance is kept, and both arrays are set even when empty, so visit never
        // meets a null list from a parsed config.
        config.ids = pids.stream().mapToInt(x -> x).toArray();
        config.names = pnames.toArray(new String[0]);
        return config;
    }

    @Override
    public boolean acceptRequirement(JvmOnSourceConfig source, JvmOnSourceRequiredSource requiredSource) {
        // The required source is not consulted; any config of the JVM type is accepted.
        return source instanceof JvmOnSourceJvmConfig;
    }

    public Class<? extends JvmOnSourceConfig>[] configTypes() {
        return new Class[]{JvmOnSourceJvmConfig.class};
    }

    @Override
    public JvmOnIterateOp visit(JvmOnSourceRunContext context) {
        // The cast needs the context's config to be a JvmOnSourceJvmConfig, such as one built by
        // parse; any other type throws ClassCastException here.
        JvmOnSourceJvmConfig configSource = (JvmOnSourceJvmConfig) context.sourceConfig();

        // All names are processed before all pids, and a null array is simply skipped.
        if (configSource.names != null) {
            for (String jvmName : configSource.names) {
                JvmOnMonitoredVm jvmOn = null;
                String jvmOnId = String.valueOf(jvmName);
                try {
                    // An empty or error lookup is logged and the JVM is skipped. If findVm throws,
                    // the exception is logged and jvmOn stays null, so the call below reports it
                    // as "JVM not found".
                    NOptional<JvmOnMonitoredVm> found = context.jvmManager().findVm(jvmName);
                    if (found.isPresent()) {
                        jvmOn = found.get();
                    } else {
                        if (found.isEmpty()) {
                            JvmOnLog.log(NMsg.ofC("jvm named '%s' not available", jvmName));
                            continue;
                        } else if (found.isError()) {
                            JvmOnLog.log(NMsg.ofC("jvm named '%s' non accessible : %s", jvmName, found.message()));
                            continue;
                        }
                    }
                } catch (Exception e) {
                    JvmOnLog.log(NMsg.ofC("jvm named '%s' non accessible : %s", jvmName, e));
                }
                visit(context, jvmOn, jvmOnId);
            }
        }
        if (configSource.ids != null) {
            for (int jvmPid : configSource.ids) {
                JvmOnMonitoredVm jvmOn = null;
                String jvmOnId = String.valueOf(jvmPid);
                try {
                    // Pids follow the same lookup rules as names, with null passed as findVm's
                    // second argument.
                    NOptional<JvmOnMonitoredVm> found = context.jvmManager().findVm(jvmPid, null);
                    if (found.isPresent()) {
                        jvmOn = found.get();
                    } else {
                        if (found.isEmpty()) {
                            JvmOnLog.log(NMsg.ofC("jvm id %s not available", jvmPid));
                            continue;
                        } else if (found.isError()) {
                            JvmOnLog.log(NMsg.ofC("jvm id %s non accessible : %s", jvmPid, found.message()));
                            continue;
                        }
                    }
                } catch (Exception e) {
                    JvmOnLog.log(NMsg.ofC("jvm id %s non accessible : %s", jvmPid, e));
                }
                visit(context, jvmOn, jvmOnId);
            }
        }
        // The per-JVM results are not checked, so every listed JVM is visited and this always
        // returns CONTINUE.
        return JvmOnIterateOp.CONTINUE;
    }

    public JvmOnIterateOp visit(JvmOnSourceRunContext context, JvmOnMonitoredVm jvmOn, String jvmOnId) {
        NamePathVisitor visitor = context.visitor();
        context.filter();
        NSession session = context.session();
        boolean extra = context.extra();
        JvmOnConvertManager convertManager = context.convertManager();
        JvmOnActionData data = context.data();
        // Each JVM's walk runs inside a JvmOnActionContext built from the action data. The VM is
        // refreshed before its connection is read. The cast requires the manager to have returned
        // a LocalJvmOnMonitoredVm17.
        if (jvmOn != null) {
            return JvmOnActionContext.getWith(new JvmOnActionContext(data), () -> {
                jvmOn.refresh();
                return visitThis(new JvmOnParam(), ((LocalJvmOnMonitoredVm17) jvmOn).getMBeanServerConnection(), null, visitor, convertManager, extra, session);
            });
        } else {
            // For a missing JVM the action context is labelled appId/serverId from the data's
            // config. The error goes both to the log and, as a formatted error line, to the data's
            // output. The walk still continues.
            return JvmOnActionContext.getWith(new JvmOnActionContext(data, data.getConfig().getAppId() + "/" + data.getConfig().getServerId()), () -> {
                JvmOnLog.log(NMsg.ofStyled(NMsg.ofC("JVM not found :  %s", jvmOnId), NTextStyle.error()));

                data.getOut().println(JvmOnLogUtils.error(context.now(), data.getRunId(),
                        jvmOnId,
                        "JVM not found : " + jvmOnId));
                return JvmOnIterateOp.CONTINUE;
            });
        }
    }

    public JvmOnIterateOp visitThis(JvmOnParam jvmOnParam, MBeanServerConnection connection, ItemType itemType, NamePathVisitor visitor, JvmOnConvertManager convertManager, boolean extra, NSession session) {
        try {
            // A query with no name and no filter matches every registered MBean. The set is copied
            // to an array so each MBean can carry its index and the total count.
            Set<ObjectName> objectNames = connection.queryNames(null, null);
            ObjectName[] objectNameArray = objectNames.toArray(new ObjectName[0]);
            int size = objectNameArray.length;
            for (int i = 0; i < size; i++) {
                ObjectNameAndConnection onc = new ObjectNameAndConnection(objectNameArray[i], i, size, connection);
                // Each MBean's path comes from its ObjectName alone, not from jvmOnParam. The
                // first STOP ends the whole walk.
                if (visitThis(jmxNameToNamePath(onc.getName()),
                        onc,
                        ItemType.mapItem(i, size), visitor, convertManager, extra, session) == JvmOnIterateOp.STOP) {
                    return JvmOnIterateOp.STOP;
                }

            }
        } catch (Exception ex) {
            // A failure of the query, or any exception escaping the loop, is reported as an error
            // value at path "MBeanServerConnection", and the walk returns CONTINUE.
            visitObject(jvmOnParam.resolve("MBeanServerConnection"), ex, null, visitor, convertManager, extra, session);
        }
        return JvmOnIterateOp.CONTINUE;

    }

    /**
     * Each dot-separated part of the domain becomes one path item, and only the last item carries
     * the key properties. Example: "java.lang:type=Threading" gives items "java" and "lang" with
     * {type=Threading}.
     */
    public JvmOnParam jmxNameToNamePath(ObjectName objectName) {
        List<JvmOnParam.Item> items = new ArrayList<>();
        String domain = objectName.getDomain();

        if (domain == null) {
            // For a null domain, a single item holds the whole key property list.
            items.add(new JvmOnParam.Item(domain, objectName.getKeyPropertyList(), null));
        } else {
            // The regex "[.]" splits on literal dots. Trailing empty parts are dropped by
            // String.split, so "a." yields only "a".
            String[] split = domain.split("[.]");
            for (int i = 0; i < split.length; i++) {
                String part = split[i];
                if (i < split.length - 1) {
                    items.add(new JvmOnParam.Item(part, null, null));
                } else {
                    Map<String, String> vars = new LinkedHashMap<>();
                    // getKeyPropertyList returns a Hashtable, so the LinkedHashMap keeps the
                    // Hashtable's iteration order, not the order written in the name.
                    for (Map.Entry<String, String> entry : objectName.getKeyPropertyList().entrySet()) {
                        String k = entry.getKey();
                        String v = entry.getValue();
                        if (k != null) {
                            // The length of at least 2 keeps a lone quote character from counting
                            // as a quoted string. Only fully quoted keys or values are unescaped.
                            if (k.length() >= 2 && k.startsWith("\"") && k.endsWith("\"")) {
                                k = JvmOnStringUtils.unescapeString(k);
                            }
                        }
                        if (v != null) {
                            if (v.length() >= 2 && v.startsWith("\"") && v.endsWith("\"")) {
                                v = JvmOnStringUtils.unescapeString(v);
                            }
                        }
                        vars.put(k, v);
                    }
                    items.add(new JvmOnParam.Item(part, vars, null));
                }
            }
        }
        return new JvmOnParam(items.toArray(new JvmOnParam.Item[0]));
    }

    public JvmOnIterateOp visitThis(JvmOnParam jvmOnParam, ObjectNameAndConnection onc, ItemType itemType, NamePathVisitor visitor, JvmOnConvertManager convertManager, boolean extra, NSession session) {
        MBeanInfo mBeanInfo = null;
        try {
            // The MBean info is fetched before the start event. If that fetch or the start visit
            // throws, the MBean is reported as a single error value, with no start or end event.
            mBeanInfo = onc.getConnection().getMBeanInfo(onc.getName());
            if (visitor.visitStartObject(jvmOnParam, onc.getName(), itemType, extra) == JvmOnIterateOp.STOP) {
                return JvmOnIterateOp.STOP;
            }
        } catch (Exception ex) {
            return visitObject(jvmOnParam, ex, null, visitor, convertManager, extra, session);
        }
        MBeanAttributeInfo[] attributes = mBeanInfo.getAttributes();
        // Each attribute is read on its own, so one failing read does not stop the rest. A read
        // error or a visit exception is reported at that attribute's path with no item type, and
        // only a STOP returns early. An early STOP here also skips this MBean's end event.
        for (int i = 0; i < attributes.length; i++) {
            MBeanAttributeInfo mBeanAttributeInfo = attributes[i];


            Object attribute = null;
            Throwable err = null;
            try {
                attribute = onc.getConnection().getAttribute(onc.getName(), mBeanAttributeInfo.getName());
            } catch (Exception ex) {
                err = ex;
            }
            if (err == null) {
                try {
                    if (visitObject(jvmOnParam.resolve(mBeanAttributeInfo.getName()),
                            attribute,
                            ItemType.mapItem(i, attributes.length),
                            visitor, convertManager, extra, session) == JvmOnIterateOp.STOP) {
                        return JvmOnIterateOp.STOP;
                    }
                } catch (Exception ex) {
                    visitObject(jvmOnParam.resolve(mBeanAttributeInfo.getName()), ex, null, visitor, convertManager, extra, session);
                }
            } else {
                visitObject(jvmOnParam.resolve(mBeanAttributeInfo.getName()), err, null, visitor, convertManager, extra, session);
            }
        }

        // the Threading MBean also gets the result of dumpAllThreads(false, false)
        if (onc.getName().toString().equals("java.lang:type=Threading")) {
            // Operations are matched by name only, so each listed operation named dumpAllThreads
            // is invoked with the same two-boolean signature. The result goes under
            // "operations/dumpAllThreads" with this MBean's item type. Any exception is dropped,
            // and the visit result is ignored, so a STOP there does not end the walk.
            for (MBeanOperationInfo operation : mBeanInfo.getOperations()) {
                if (operation.getName().equals("dumpAllThreads")) {
                    try {
                        Object invoke = onc.getConnection().invoke(
                                onc.getName(), operation.getName(),
                                new Object[]{false, false},
                                new String[]{"boolean", "boolean"}
                        );
                        if (invoke != null) {
                            visitObject(jvmOnParam.resolve("operations").resolve("dumpAllThreads"),
                                    invoke,
                                    itemType,
                                    visitor, convertManager, extra, session);
                        }
                    } catch (Exception e) {
                    }
                }
            }
        }

        // Every MBean except the last closes as a member at its own index (a member, so that a
        // printer names it). The last one closes with the caller's itemType. With 5 MBeans, index 4
        // is the last.
        if (visitor.visitEndObject(jvmOnParam, onc.getName(), (onc.getIndex() < onc.getSize() - 1) ? ItemType.mapItem(onc.getIndex(), onc.getSize()) : itemType, extra) == JvmOnIterateOp.STOP) {
            return JvmOnIterateOp.STOP;
        }
        return JvmOnIterateOp.CONTINUE;
    }

    public JvmOnIterateOp visitObject(JvmOnParam jvmOnParam, Object val, ItemType itemType, NamePathVisitor visitor, JvmOnConvertManager convertManager, boolean extra, NSession session) {
        // Composite keys are sorted through a TreeSet, so children are visited in alphabetical
        // order whatever order the type gives: keys {value, key} visit key and then value.
        if (val instanceof CompositeData) {
            CompositeData composite = (CompositeData) val;
            TreeSet<String> keys = new TreeSet<>(composite.getCompositeType().keySet());
            String[] strings = keys.toArray(new String[0]);
            int size = strings.length;
            if (size == 0) {
                // A composite with no keys produces a single empty-object event instead of a start
                // and end pair.
                return visitor.visitEmptyObject(jvmOnParam, val, itemType, extra);
            }
            if (visitor.visitStartObject(jvmOnParam, val, itemType, extra) == JvmOnIterateOp.STOP) {
                return JvmOnIterateOp.STOP;
            }
            for (int i = 0; i < strings.length; i++) {
                if (visitObject(jvmOnParam.resolve(strings[i]), composite.get(strings[i]), ItemType.mapItem(i, strings.length), visitor, convertManager, extra, session) == JvmOnIterateOp.STOP) {
                    return JvmOnIterateOp.STOP;
                }
            }
            // The end event reuses the caller's item type, matching the start event above.
            return visitor.visitEndObject(jvmOnParam, val, itemType, extra);
        }
        // Any value other than CompositeData goes to the shared helper, with this instance passed
        // in as the object visitor.
        return NamePathVisitorHelper.visitDefault(this, jvmOnParam, val, itemType, visitor, convertManager, extra, session);
    }
}
