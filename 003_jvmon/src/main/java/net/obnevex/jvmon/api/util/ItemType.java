package net.obnevex.jvmon.api.util;

/**
 * Position of a visited item inside its list or object, so that printers can place separators:
 * an INTER item is followed by another one of the same container, a LAST item ends it. ANY is
 * used for items that are not part of a container.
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
     * The last item is LAST, every item before it is INTER (it is followed by a separator).
     */
    public static ItemType listItem(int index, int size) {
        return index >= size - 1 ? LAST_LIST_ITEM : INTER_LIST_ITEM;
    }

    /**
     * Same rule as {@link #listItem(int, int)} for the members of an object.
     */
    public static ItemType mapItem(int index, int size) {
        return index >= size - 1 ? LAST_OBJECT_ITEM : INTER_OBJECT_ITEM;
    }
}
