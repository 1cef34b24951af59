/*
 * A source config listing names and int ids, plus a prefix string and a threadDump flag. clone and
 * copy give a duplicate with its own arrays, while the prefix and the flag are copied by the
 * superclass clone. toString renders the settings as an NElement tuple.
 */
package net.obnevex.jvmon.api.commands.dump;

import java.util.Arrays;

import net.obnevex.jvmon.api.extension.source.JvmOnSourceConfig;
import net.obnevex.nuts.elem.NElement;

public class JvmOnSourceJvmConfig extends JvmOnSourceConfig {
    public String[] names;
    public int[] ids;

    public String prefix;
    public boolean threadDump;

    public JvmOnSourceJvmConfig() {
    }

    /**
     * The varargs array is stored as given, not copied, and the int constructor does the same for
     * ids.
     */
    public JvmOnSourceJvmConfig(String... names) {
        this.names = names;
    }

    public JvmOnSourceJvmConfig(int... ids) {
        this.ids = ids;
    }

    @Override
    public JvmOnSourceJvmConfig clone() {
        JvmOnSourceJvmConfig c=null;
        c = (JvmOnSourceJvmConfig) super.clone();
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
    public String toString(){
        // Null arrays print as empty ones and a null prefix prints as a null element, so the tuple
        // always holds the same four pairs.
        return NElement.ofTuple(
                "jvm",
                NElement.ofPair("ids",NElement.ofIntArray(ids==null?new int[0]:ids)),
                NElement.ofPair("names",NElement.ofStringArray(names==null?new String[0]:names)),
                NElement.ofPair("prefix",prefix==null?NElement.ofNull():NElement.ofString(prefix)),
                NElement.ofPair("threadDump",NElement.ofBoolean(threadDump))
        ).toString();
    }
}
