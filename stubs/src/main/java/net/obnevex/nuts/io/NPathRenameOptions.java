// Stand-in for the outside nuts library (not the real library): how to rename a file (new extension).
package net.obnevex.nuts.io;

public final class NPathRenameOptions {
    private final String extension;

    private NPathRenameOptions(String extension) {
        this.extension = extension;
    }

    /** The new extension, with or without its leading dot. */
    public static NPathRenameOptions ofExtension(String extension) {
        String e = extension == null ? "" : extension.trim();
        return new NPathRenameOptions(e.startsWith(".") ? e.substring(1) : e);
    }

    /** The file name with its last extension replaced (or the extension added when it has none). */
    public String rename(String fileName) {
        int dot = fileName.lastIndexOf('.');
        String base = dot > 0 ? fileName.substring(0, dot) : fileName;
        return extension.isEmpty() ? base : base + "." + extension;
    }
}
