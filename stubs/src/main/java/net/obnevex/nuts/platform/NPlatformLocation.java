// Stand-in for the outside nuts library (not the real library): an installed platform (here the running Java) and its version.
package net.obnevex.nuts.platform;

import net.obnevex.nuts.artifact.NVersion;

public final class NPlatformLocation {
    private final String path;
    private final NVersion version;

    NPlatformLocation(String path, String version) {
        this.path = path;
        this.version = NVersion.of(version);
    }

    public NVersion version() {
        return version;
    }

    @Override
    public String toString() {
        return version + " (" + path + ")";
    }
}
