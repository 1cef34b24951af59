package net.obnevex.jvmon.api.util;

/**
 * Position of a visited item inside its list or object, so that printers can place separators.
 * ANY is used for items that are not part of a container.
 */
public enum ItemType {
    ANY,
    FIRST_LIST_ITEM,
    INTER_LIST_ITEM,
    LAST_LIST_ITEM,
    FIRST_OBJECT_ITEM,
    INTER_OBJECT_ITEM,
    LAST_OBJECT_ITEM;

    /**
     * The last item is LAST, the first (of several) is FIRST, any other is INTER.
     */
    public static ItemType listItem(int index, int size) {
        if (index >= size - 1) {
            return LAST_LIST_ITEM;
        }
        return index == 0 ? FIRST_LIST_ITEM : INTER_LIST_ITEM;
    }

    /**
     * Same rule as {@link #listItem(int, int)} for the members of an object.
     */
    public static ItemType mapItem(int index, int size) {
        if (index >= size - 1) {
            return LAST_OBJECT_ITEM;
        }
        return index == 0 ? FIRST_OBJECT_ITEM : INTER_OBJECT_ITEM;
    }
}
