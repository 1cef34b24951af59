package net.obnevex.jvmon.api.util;

/**
 * Where an item sits in a config file, for messages: the file of the root, then the path of
 * names, e.g. {@code /etc/app.jvmonconf.tson:triggers[0].notifiers[1]}.
 */
public class ItemLocation {
    private final ItemLocation parent;
    private final String name;

    public ItemLocation(ItemLocation parent, String name) {
        this.parent = parent;
        this.name = name;
    }

    public static ItemLocation root(String path) {
        return new ItemLocation(null, path);
    }

    public static ItemLocation root(java.io.File file) {
        return new ItemLocation(null, file == null ? null : file.getPath());
    }

    public ItemLocation child(String name) {
        return new ItemLocation(this, name);
    }

    public ItemLocation indexedChild(String name, int index) {
        return new ItemLocation(this, name + "[" + index + "]");
    }

    public ItemLocation getParent() {
        return parent;
    }

    public String getName() {
        return name;
    }

    /**
     * Locations do not change once built, so the copy shares its parent.
     */
    public ItemLocation copy() {
        return new ItemLocation(parent, name);
    }

    @Override
    public String toString() {
        String n = name == null ? "" : name;
        if (parent == null) {
            return n;
        }
        String p = parent.toString();
        if (p.isEmpty()) {
            return n;
        }
        return p + (parent.parent == null ? ":" : ".") + n;
    }
}
