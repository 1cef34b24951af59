// Stand-in for the outside nuts library (not the real library): operating system family, from os.name.
package net.obnevex.nuts.platform;

public enum NOsFamily {
    WINDOWS,
    LINUX,
    MACOS,
    UNIX,
    UNKNOWN;

    public static NOsFamily getCurrent() {
        return parse(System.getProperty("os.name"));
    }

    public static NOsFamily parse(String osName) {
        String n = osName == null ? "" : osName.toLowerCase();
        if (n.startsWith("windows")) {
            return WINDOWS;
        }
        if (n.contains("linux")) {
            return LINUX;
        }
        if (n.contains("mac") || n.contains("darwin")) {
            return MACOS;
        }
        if (n.contains("nix") || n.contains("nux") || n.contains("bsd") || n.contains("sunos") || n.contains("aix") || n.contains("hp-ux")) {
            return UNIX;
        }
        return UNKNOWN;
    }

    public boolean isPosix() {
        return this == LINUX || this == MACOS || this == UNIX;
    }
}
