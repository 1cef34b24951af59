// Stand-in for the outside nuts library (not the real library): a named text style (error, path, primary N...); output is plain text.
package net.obnevex.nuts.text;

import java.util.Objects;

public final class NTextStyle {
    private final String type;
    private final int level;

    private NTextStyle(String type, int level) {
        this.type = type;
        this.level = level;
    }

    public static NTextStyle of(String type, int level) {
        return new NTextStyle(type, level);
    }

    public static NTextStyle error() {
        return of("error", 0);
    }

    public static NTextStyle warn() {
        return of("warn", 0);
    }

    public static NTextStyle success() {
        return of("success", 0);
    }

    public static NTextStyle path() {
        return of("path", 0);
    }

    public static NTextStyle pale() {
        return of("pale", 0);
    }

    public static NTextStyle string() {
        return of("string", 0);
    }

    public static NTextStyle separator() {
        return of("separator", 0);
    }

    public static NTextStyle primary(int level) {
        return of("primary", level);
    }

    public String type() {
        return type;
    }

    public int level() {
        return level;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof NTextStyle && ((NTextStyle) o).type.equals(type) && ((NTextStyle) o).level == level;
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, level);
    }

    @Override
    public String toString() {
        return level == 0 ? type : type + level;
    }
}
