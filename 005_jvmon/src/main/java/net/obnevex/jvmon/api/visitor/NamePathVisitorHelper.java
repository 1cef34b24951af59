/*
 * Walks an arbitrary Java value depth-first and reports it to a NamePathVisitor, building a name
 * path for every node. visitDefault picks a case by runtime type. Children go through
 * visitDefaultInverted, which gives a supplied source visitor the first say on each child and
 * otherwise recurses into visitDefault. Any STOP returned by a callback or a child aborts the
 * whole walk and is passed up the stack. Other child results are ignored, and a container returns
 * the result of its end callback.
 */
package net.obnevex.jvmon.api.visitor;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

import javax.management.ObjectName;

import net.obnevex.jvmon.api.JObjectName;
import net.obnevex.jvmon.api.JvmOnConvertManager;
import net.obnevex.jvmon.api.event.JvmOnParam;
import net.obnevex.jvmon.api.extension.source.JvmOnObjectVisitor;
import net.obnevex.jvmon.api.util.ItemType;
import net.obnevex.jvmon.api.util.JvmOnIterateOp;
import net.obnevex.jvmon.util.JvmOnStringUtils;
import net.obnevex.nuts.core.NSession;

public class NamePathVisitorHelper {

    public static JvmOnIterateOp visitDefault(JvmOnObjectVisitor sourceVisitor, JvmOnParam namePath, Object val, ItemType itemType,
            NamePathVisitor visitor, JvmOnConvertManager convertManager, boolean extra, NSession session) {
        // Checks run in order, so a value is handled by the first case that matches; a Throwable
        // becomes a primitive string prefixed with ##ERROR## and is not walked.
        if (val == null) {
            return visitor.visitNull(namePath, extra);
        } else if (val instanceof Throwable) {
            return visitor.visitPrimitive(namePath, "##ERROR## " + val.toString(), extra);
        } else if (val instanceof String
                || val instanceof Boolean
                || val instanceof Character
                || val instanceof Number) {
            return visitor.visitPrimitive(namePath, val, extra);
        } else if (val instanceof JObjectName) {
            // Both name types are reduced to their toString form, so visitors see a plain string.
            return visitor.visitPrimitive(namePath, val.toString(), extra);
        } else if (val instanceof ObjectName) {
            return visitor.visitPrimitive(namePath, val.toString(), extra);
        } else if (val.getClass().isArray()) {
            // An empty array gets a single visitEmptyArray call and no start/end pair. For
            // example, an int array of length 3 at path p yields visitStartArray, then children at
            // p suffixed with 0, 1 and 2 typed listItem(0,3) to listItem(2,3), then visitEndArray.
            int size = Array.getLength(val);
            if (size == 0) {
                return visitor.visitEmptyArray(namePath, val, itemType, extra);
            }
            if (visitor.visitStartArray(namePath, val, itemType, extra) == JvmOnIterateOp.STOP) {
                return JvmOnIterateOp.STOP;
            }
            for (int i = 0; i < size; i++) {
                if (visitDefaultInverted(sourceVisitor, namePath.suffix(String.valueOf(i)), Array.get(val, i), ItemType.listItem(i, size), visitor, convertManager, extra, session) == JvmOnIterateOp.STOP) {
                    return JvmOnIterateOp.STOP;
                }
            }
            return visitor.visitEndArray(namePath, val, itemType, extra);
        } else if (val instanceof Collection) {
            Collection col = (Collection) val;
            int size = col.size();
            if (size == 0) {
                return visitor.visitEmptyArray(namePath, val, itemType, extra);
            }
            if (visitor.visitStartArray(namePath, val, itemType, extra) == JvmOnIterateOp.STOP) {
                return JvmOnIterateOp.STOP;
            }
            // The index is counted by hand because a Collection has no positional access; item
            // order is whatever the collection's iterator yields.
            int i = 0;
            for (Object item : col) {
                if (visitDefaultInverted(sourceVisitor, namePath.suffix(String.valueOf(i)), item, ItemType.listItem(i, size), visitor, convertManager, extra, session) == JvmOnIterateOp.STOP) {
                    return JvmOnIterateOp.STOP;
                }
                i++;
            }
            return visitor.visitEndArray(namePath, val, itemType, extra);
        } else if (val instanceof Map.Entry) {
            // A lone entry is shown as an object with two children, key then value, tagged as
            // first and last object item.
            if (visitor.visitStartObject(namePath, val, itemType, extra) == JvmOnIterateOp.STOP) {
                return JvmOnIterateOp.STOP;
            }
            Map.Entry entry = (Map.Entry) val;
            if (visitDefaultInverted(sourceVisitor, namePath.resolve("key"), entry.getKey(), ItemType.FIRST_OBJECT_ITEM, visitor, convertManager, extra, session) == JvmOnIterateOp.STOP) {
                return JvmOnIterateOp.STOP;
            }
            if (visitDefaultInverted(sourceVisitor, namePath.resolve("value"), entry.getValue(), ItemType.LAST_OBJECT_ITEM, visitor, convertManager, extra, session) == JvmOnIterateOp.STOP) {
                return JvmOnIterateOp.STOP;
            }
            return visitor.visitEndObject(namePath, val, itemType, extra);
        } else if (val instanceof Map) {
            Map col = (Map) val;
            int size = col.size();
            if (size == 0) {
                return visitor.visitEmptyObject(namePath, val, itemType, extra);
            }
            // Keys count as simple only if every non-null key is a String, Boolean or Number. Null
            // keys keep the map simple, while a Character key or any other key type sends it to
            // the entry-collection branch.
            boolean simple = true;
            for (Object k : col.keySet()) {
                if (k != null) {
                    if (!(k instanceof String)
                            && !(k instanceof Boolean)
                            && !(k instanceof Number)) {
                        simple = false;
                        break;
                    }
                }
            }
            if (simple) {
                if (visitor.visitStartObject(namePath, val, itemType, extra) == JvmOnIterateOp.STOP) {
                    return JvmOnIterateOp.STOP;
                }
                int i = 0;
                for (Object item : col.entrySet()) {
                    Map.Entry entry = (Map.Entry) item;
                    // Keys become path segments through String.valueOf, so a null key yields the
                    // segment null, and keys 1 and "1" resolve to the same path.
                    String vkey = String.valueOf(entry.getKey());
                    Object vval = ((Map.Entry) item).getValue();
                    if (visitDefaultInverted(sourceVisitor, namePath.resolve(vkey), vval, ItemType.mapItem(i, size), visitor, convertManager, extra, session) == JvmOnIterateOp.STOP) {
                        return JvmOnIterateOp.STOP;
                    }
                    i++;
                }
                return visitor.visitEndObject(namePath, val, itemType, extra);
            } else {
                // non-scalar keys: visit the map as a collection of entries
                return visitDefaultInverted(sourceVisitor, namePath, col.entrySet(), itemType, visitor, convertManager, extra, session);
            }
        } else {
            // Anything else is reported through visitOther as the escaped string of its toString.
            return visitor.visitOther(namePath, JvmOnStringUtils.escapeString(String.valueOf(val)), itemType, extra);
        }
    }

    /**
     * When sourceVisitor is non-null, it handles the child itself and receives the same visitor,
     * converter and session. Otherwise the walk recurses into visitDefault.
     */
    private static JvmOnIterateOp visitDefaultInverted(JvmOnObjectVisitor sourceVisitor, JvmOnParam namePath, Object val, ItemType itemType,
            NamePathVisitor visitor, JvmOnConvertManager convertManager, boolean extra, NSession session) {
        if (sourceVisitor != null) {
            return sourceVisitor.visitObject(namePath, val, itemType, visitor, convertManager, extra, session);
        } else {
            return visitDefault(null, namePath, val, itemType, visitor, convertManager, extra, session);
        }
    }

}
