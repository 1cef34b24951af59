/*
 * Selects JVMs either by name or by numeric id, with cloning that does not share arrays and a
 * structured text form for display. Each varargs constructor sets only one of the two arrays and
 * leaves the other null.
 */
package net.obnevex.jvmon.api.commands.dump;

import java.util.Arrays;

import net.obnevex.jvmon.api.extension.source.JvmOnSourceConfig;
import net.obnevex.nuts.elem.NElement;

public class JvmOnSourceJvmConfig extends JvmOnSourceConfig {

    public String[] names;
    public int[] ids;

    public JvmOnSourceJvmConfig() {
    }

    public JvmOnSourceJvmConfig(String... names) {
        this.names = names;
    }

    public JvmOnSourceJvmConfig(int... ids) {
        this.ids = ids;
    }

    @Override
    public JvmOnSourceJvmConfig clone() {
        JvmOnSourceJvmConfig c = null;
        c = (JvmOnSourceJvmConfig) super.clone();
        // The arrays are copied after super.clone so that changing the clone's arrays leaves the
        // original untouched; a null array stays null.
        if (c.names != null) {
            c.names = Arrays.copyOf(c.names, c.names.length);
        }
        if (c.ids != null) {
            c.ids = Arrays.copyOf(c.ids, c.ids.length);
        }
        return c;
    }

    @Override
    public JvmOnSourceJvmConfig copy() {
        return clone();
    }

    @Override
    public String toString() {
        // Null arrays are printed as empty ones, so both pairs always appear; for example ids {1,
        // 2} with null names gives an ids pair holding 1 and 2 and an empty names pair.
        return NElement.ofUplet(
                "jvm",
                NElement.ofPair("ids", NElement.ofIntArray(ids == null ? new int[0] : ids)),
                NElement.ofPair("names", NElement.ofStringArray(names == null ? new String[0] : names))
        ).toString();
    }
}
