package net.obnevex.common.util;

/**
 * Human readable memory sizes in 1024 steps, e.g. 1536 gives "1.5 KB".
 */
public class BytesSizeFormat extends ScaledUnitFormat {

    public static final BytesSizeFormat INSTANCE = new BytesSizeFormat();

    public BytesSizeFormat() {
        super(1024, " ", "B", "KB", "MB", "GB", "TB", "PB", "EB");
    }

    /**
     * @param pattern see {@link ScaledUnitFormat#applyPattern(String)}, e.g. "D1F"
     */
    public BytesSizeFormat(String pattern) {
        this();
        applyPattern(pattern);
    }
}
