/*
 * Prints a visited value tree as indented, brace-delimited text, one line per visit event. Each
 * line starts with the prefix JvmOnUtils builds from the path, then, for items not in a list, the
 * last path segment formatted as a Java name followed by "=". Then comes the value or a bracket,
 * then a comma when the item type marks a middle object or list member. Starts of objects and
 * arrays open with "{" or "[" and their ends close with "}" or "]", so start and end events must
 * arrive in matching pairs for the brackets to balance. endVisit flushes the stream.
 */
package net.obnevex.jvmon.commands.dump.connectors.formatters;

import net.obnevex.jvmon.api.event.JvmOnParam;
import net.obnevex.jvmon.api.util.ItemType;
import net.obnevex.jvmon.api.util.JvmOnIterateOp;
import net.obnevex.jvmon.api.util.JvmOnUtils;
import net.obnevex.jvmon.api.util.ValuesTracker;
import net.obnevex.jvmon.commands.dump.visitor.NamePathVisitorAdapter;
import net.obnevex.jvmon.util.PatternRollablePrintStream;
import net.obnevex.nuts.util.NStringLiteralFormat;

public class TreeVisitor extends NamePathVisitorAdapter {

    private PatternRollablePrintStream out;

    public TreeVisitor(PatternRollablePrintStream out) {
        this.out = out;
    }

    @Override
    public JvmOnIterateOp visitNull(JvmOnParam path, boolean extra) {
        String prefix = JvmOnUtils.createTreePrefix(path);
        // visitNull and visitPrimitive receive no item type, so they use ANY: the name is always
        // printed and no comma follows, even inside a list.
        String suffix = createSuffix(ItemType.ANY);
        out.println(prefix
                + eqs(path, ItemType.ANY) + "null" + suffix);
        return JvmOnIterateOp.CONTINUE;
    }

    /**
     * Gives the "name=" part, e.g. a last segment heap gives heap=; list items get an empty string
     * and print a bare value.
     */
    private String eqs(JvmOnParam obj, ItemType itemType) {
        if (isArr(itemType)) {
            return "";
        }
        return NStringLiteralFormat.JAVA_NAME.format(obj.getLastString()) + "=";
    }

    /**
     * True only for the three list item kinds; null and every other kind, ANY included, count as
     * named.
     */
    private boolean isArr(ItemType itemType) {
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
     * Adds a comma only for INTER_OBJECT_ITEM and INTER_LIST_ITEM; any other kind gives an empty
     * suffix.
     */
    private String createSuffix(ItemType itemType) {
        return itemType == ItemType.INTER_OBJECT_ITEM ? "," : itemType == ItemType.INTER_LIST_ITEM ? "," : "";
    }

    @Override
    public JvmOnIterateOp visitOther(JvmOnParam path, Object value, ItemType itemType, boolean extra) {
        String prefix = JvmOnUtils.createTreePrefix(path);
        String suffix = createSuffix(itemType);
        out.println(prefix
                + eqs(path, itemType) + NStringLiteralFormat.JAVA_STRING.format(String.valueOf(value)) + suffix);
        return JvmOnIterateOp.CONTINUE;
    }

    @Override
    public JvmOnIterateOp visitPrimitive(JvmOnParam path, Object value, boolean extra) {
        String prefix = JvmOnUtils.createTreePrefix(path);
        String suffix = createSuffix(ItemType.ANY);
        out.println(prefix
                + eqs(path, ItemType.ANY) + String.valueOf(value) + suffix);
        return JvmOnIterateOp.CONTINUE;
    }

    @Override
    public JvmOnIterateOp visitEmptyArray(JvmOnParam path, Object value, ItemType itemType, boolean extra) {
        String prefix = JvmOnUtils.createTreePrefix(path);
        out.println(prefix
                + eqs(path, itemType) + "[]" + createSuffix(itemType));
        return JvmOnIterateOp.CONTINUE;
    }

    @Override
    public JvmOnIterateOp visitEmptyObject(JvmOnParam path, Object value, ItemType itemType, boolean extra) {
        String prefix = JvmOnUtils.createTreePrefix(path);
        out.println(prefix
                + eqs(path, itemType) + "{}" + createSuffix(itemType));
        return JvmOnIterateOp.CONTINUE;
    }

    @Override
    public JvmOnIterateOp visitStartObject(JvmOnParam path, Object value, ItemType itemType, boolean extra) {
        String prefix = JvmOnUtils.createTreePrefix(path);
        // Opening lines carry no comma; the item's comma goes on its matching closing line in
        // visitEndObject.
        out.println(prefix
                + eqs(path, itemType) + "{");
        return JvmOnIterateOp.CONTINUE;
    }

    @Override
    public JvmOnIterateOp visitEndObject(JvmOnParam path, Object value, ItemType itemType, boolean extra) {
        String prefix = JvmOnUtils.createTreePrefix(path);
        String suffix = createSuffix(itemType);
        // Closing lines omit the name, which was printed on the opening line, and carry the item's
        // comma.
        out.println(prefix + "}" + suffix);
        return JvmOnIterateOp.CONTINUE;
    }

    @Override
    public JvmOnIterateOp visitStartArray(JvmOnParam path, Object value, ItemType itemType, boolean extra) {
        String prefix = JvmOnUtils.createTreePrefix(path);
        // As with objects, the comma for this array item is written on its closing line in
        // visitEndArray.
        out.println(prefix
                + eqs(path, itemType) + "[");
        return JvmOnIterateOp.CONTINUE;
    }

    @Override
    public JvmOnIterateOp visitEndArray(JvmOnParam path, Object value, ItemType itemType, boolean extra) {
        String prefix = JvmOnUtils.createTreePrefix(path);
        String suffix = createSuffix(itemType);
        out.println(prefix + "]" + suffix);
        return JvmOnIterateOp.CONTINUE;
    }

    @Override
    public void endVisit(boolean interrrupted, ValuesTracker allValues) {
        super.endVisit(interrrupted, allValues);
        // Flushes after the adapter's end handling, whether or not the visit was interrupted.
        out.flush();
    }
}
