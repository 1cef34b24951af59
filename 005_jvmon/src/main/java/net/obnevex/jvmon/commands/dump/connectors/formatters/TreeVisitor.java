/*
 * Prints the visited data as an indented text tree, one line per callback. Each line starts with
 * the prefix JvmOnUtils derives from the path, and object members are written as "name=value".
 * Start callbacks print an opening brace or bracket, and end callbacks print the matching closer.
 * A comma follows only those items whose item type marks them as inter items. The stream is
 * flushed when the visit ends.
 */
package net.obnevex.jvmon.commands.dump.connectors.formatters;

import net.obnevex.jvmon.api.event.NamePath;
import net.obnevex.jvmon.api.util.ItemType;
import net.obnevex.jvmon.api.util.IterateOp;
import net.obnevex.jvmon.api.util.JvmOnUtils;
import net.obnevex.jvmon.api.util.ValuesTracker;
import net.obnevex.jvmon.commands.dump.visitor.NamePathVisitorAdapter;
import net.obnevex.jvmon.util.JvmOnStringUtils;
import net.obnevex.jvmon.util.PatternRollablePrintStream;

public class TreeVisitor extends NamePathVisitorAdapter {

    private PatternRollablePrintStream out;

    public TreeVisitor(PatternRollablePrintStream out) {
        this.out = out;
    }

    @Override
    public IterateOp visitNull(NamePath path, boolean extra) {
        // Null callbacks carry no item type, so ANY is used: the name is always printed, and no
        // trailing comma is ever added, even inside a list.
        String prefix = JvmOnUtils.createTreePrefix(path);
        String suffix = createSuffix(ItemType.ANY);
        out.println(prefix + eqs(path, ItemType.ANY) + "null" + suffix);
        return IterateOp.CONTINUE;
    }

    /**
     * List items print no name. Every other item prints its escaped last path segment followed by
     * "=". For example, a primitive 5 at path "a.b" prints as prefix + "b=5".
     */
    private String eqs(NamePath obj, ItemType itemType) {
        if (isArr(itemType)) {
            return "";
        }
        return JvmOnStringUtils.escapeName(obj.getLastString()) + "=";
    }

    /**
     * Only the three list item types count as array items. A null type is treated as not an array
     * item.
     */
    private boolean isArr(ItemType itemType){
        if (itemType != null) {
            switch (itemType) {
                case INTER_LIST_ITEM:
                case FIRST_LIST_ITEM:
                case LAST_LIST_ITEM: {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Only INTER_OBJECT_ITEM and INTER_LIST_ITEM get a comma. FIRST_LIST_ITEM, LAST_LIST_ITEM, ANY
     * and every other type get nothing.
     */
    private String createSuffix(ItemType itemType) {
        return itemType == ItemType.INTER_OBJECT_ITEM ? "," : (itemType == ItemType.INTER_LIST_ITEM ? "," : "");
    }

    @Override
    public IterateOp visitOther(NamePath path, Object value, ItemType itemType, boolean extra) {
        String prefix = JvmOnUtils.createTreePrefix(path);
        String suffix = createSuffix(itemType);
        // Values of other types are escaped, while primitives (in visitPrimitive) are printed raw
        // via String.valueOf.
        out.println(prefix + eqs(path,itemType) + JvmOnStringUtils.escapeString(
                String.valueOf(value)
        ) + suffix);
        return IterateOp.CONTINUE;
    }

    @Override
    public IterateOp visitPrimitive(NamePath path, Object value, boolean extra) {
        String prefix = JvmOnUtils.createTreePrefix(path);
        // Like visitNull, primitives carry no item type, so they always get a name and never a
        // comma.
        String suffix = createSuffix(ItemType.ANY);
        out.println(prefix + eqs(path,ItemType.ANY) + String.valueOf(value) + suffix);
        return IterateOp.CONTINUE;
    }

    @Override
    public IterateOp visitEmptyArray(NamePath path, Object value, ItemType itemType, boolean extra) {
        String prefix = JvmOnUtils.createTreePrefix(path);
        // Empty containers are printed inline as "[]" or "{}" on a single line, with the item's
        // separator.
        out.println(prefix + eqs(path,itemType) + "[]" + createSuffix(itemType));
        return IterateOp.CONTINUE;
    }

    @Override
    public IterateOp visitEmptyObject(NamePath path, Object value, ItemType itemType, boolean extra) {
        String prefix = JvmOnUtils.createTreePrefix(path);
        out.println(prefix + eqs(path,itemType) + "{}" + createSuffix(itemType));
        return IterateOp.CONTINUE;
    }

    @Override
    public IterateOp visitStartObject(NamePath path, Object value, ItemType itemType, boolean extra) {
        String prefix = JvmOnUtils.createTreePrefix(path);
        // The opening line carries no separator. The comma for this item goes on its closing line
        // in visitEndObject.
        out.println(prefix + eqs(path,itemType) + "{");
        return IterateOp.CONTINUE;
    }

    @Override
    public IterateOp visitEndObject(NamePath path, Object value, ItemType itemType, boolean extra) {
        String prefix = JvmOnUtils.createTreePrefix(path);
        String suffix = createSuffix(itemType);
        out.println(prefix + "}" + suffix);
        return IterateOp.CONTINUE;
    }

    @Override
    public IterateOp visitStartArray(NamePath path, Object value, ItemType itemType, boolean extra) {
        String prefix = JvmOnUtils.createTreePrefix(path);
        // Same rule as visitStartObject: the separator appears only on the "]" line printed by
        // visitEndArray.
        out.println(prefix + eqs(path,itemType) + "[");
        return IterateOp.CONTINUE;
    }

    @Override
    public IterateOp visitEndArray(NamePath path, Object value, ItemType itemType, boolean extra) {
        String prefix = JvmOnUtils.createTreePrefix(path);
        String suffix = createSuffix(itemType);
        out.println(prefix + "]" + suffix);
        return IterateOp.CONTINUE;
    }

    @Override
    public void endVisit(boolean interrrupted, ValuesTracker allValues) {
        super.endVisit(interrrupted, allValues);
        // Flushing after the parent's endVisit makes the whole tree visible on the stream.
        out.flush();
    }
}
