// Stand-in for the outside nuts library (not the real library): facts about the running platform (OS, Java).
package net.obnevex.nuts.platform;

public final class NEnv {
    private static final NEnv INSTANCE = new NEnv();

    private NEnv() {
    }

    public static NEnv of() {
        return INSTANCE;
    }

    public NOsFamily getOsFamily() {
        return NOsFamily.getCurrent();
    }

    /** The running Java (java.version, java.home). */
    public NPlatformLocation java() {
        return new NPlatformLocation(System.getProperty("java.home"), System.getProperty("java.version"));
    }
}
