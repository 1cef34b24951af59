// Stand-in for the outside nuts library (not the real library): one command-line argument (option "--k", entry "--k=v" / "--k v", or plain word).
package net.obnevex.nuts.cmdline;

import net.obnevex.nuts.util.NLiteral;

public final class NArg {
    private final String image;
    private final String value;
    private final boolean valueGiven;

    private NArg(String image, String value, boolean valueGiven) {
        this.image = image;
        this.value = value;
        this.valueGiven = valueGiven;
    }

    /** One word as given; "--k=v" carries its value. */
    public static NArg of(String image) {
        int eq = isOption(image) ? image.indexOf('=') : -1;
        return eq < 0 ? new NArg(image, null, false) : new NArg(image, image.substring(eq + 1), true);
    }

    /** An option followed by its value as a separate word. */
    static NArg ofEntry(String option, String value) {
        return new NArg(option + (value == null ? "" : " " + value), value, value != null);
    }

    static boolean isOption(String image) {
        return image != null && image.length() > 1 && image.startsWith("-");
    }

    public String image() {
        return image;
    }

    public boolean isOption() {
        return isOption(image);
    }

    public boolean isNonOption() {
        return !isOption();
    }

    /** The option name ("--k" of "--k=v" or "--k v"); a plain word is its own key. */
    public String key() {
        if (!isOption()) {
            return image;
        }
        int end = image.length();
        int eq = image.indexOf('=');
        int sp = image.indexOf(' ');
        if (eq >= 0) {
            end = eq;
        }
        if (sp >= 0 && sp < end) {
            end = sp;
        }
        return image.substring(0, end);
    }

    public boolean hasValue() {
        return valueGiven;
    }

    /** The value of an entry (null when none); the word itself for a plain argument. */
    public String stringValue() {
        return isOption() ? value : image;
    }

    /** Flag value: true when no value is given, else the value read as a boolean. */
    public boolean booleanValue() {
        if (!valueGiven) {
            return true;
        }
        return NLiteral.of(value).asBoolean().orElse(false);
    }

    @Override
    public String toString() {
        return image;
    }
}
