// Stand-in for the outside nuts library (not the real library): prints to System.out (messages as their text, other objects as TSON).
package net.obnevex.nuts.io;

public final class NOut {
    private NOut() {
    }

    public static void println(Object o) {
        System.out.println(NPrintHelper.format(o));
    }

    public static void println() {
        System.out.println();
    }

    public static void print(Object o) {
        System.out.print(NPrintHelper.format(o));
        System.out.flush();
    }
}
