/*
 * Holds the folder list for the du source. clone copies the array, so a copy can be extended
 * without changing the original.
 */
package net.obnevex.jvmon.extension.source.du;

import java.util.Arrays;

import net.obnevex.jvmon.api.extension.source.JvmOnSourceConfig;
import net.obnevex.nuts.elem.NElement;

public class JvmOnSourceLinuxDuConfig extends JvmOnSourceConfig {
    /**
     * May hold blank entries; only non-blank ones are passed to du.
     */
    public String[] folders;

    @Override
    public JvmOnSourceLinuxDuConfig clone() {
        JvmOnSourceLinuxDuConfig c = null;
        c = (JvmOnSourceLinuxDuConfig) super.clone();
        if (c.folders != null) {
            c.folders = Arrays.copyOf(c.folders, c.folders.length);
        }
        return c;
    }

    @Override
    public JvmOnSourceLinuxDuConfig copy() {
        return clone();
    }

    @Override
    public String toString() {
        // Null folders print as an empty list.
        return NElement.ofTuple("du",NElement.ofPair("folders",
                NElement.ofArray(Arrays.stream(folders==null?new String[0]:folders).map(NElement::ofString).toArray(NElement[]::new))
                )).toString();
    }
}
