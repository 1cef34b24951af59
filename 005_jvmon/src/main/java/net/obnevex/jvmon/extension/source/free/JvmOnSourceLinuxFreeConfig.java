/*
 * Holds the folder list for the free source and copies that array on clone, so a clone or copy
 * never shares the array with the config it came from.
 */
package net.obnevex.jvmon.extension.source.free;

import java.util.Arrays;

import net.obnevex.jvmon.api.extension.source.JvmOnSourceConfig;
import net.obnevex.nuts.elem.NElement;

public class JvmOnSourceLinuxFreeConfig extends JvmOnSourceConfig {
    /**
     * May be null when no folder was configured; toString prints it as an empty array in that
     * case.
     */
    public String[] folders;

    @Override
    public JvmOnSourceLinuxFreeConfig clone() {
        JvmOnSourceLinuxFreeConfig c = null;
        c = (JvmOnSourceLinuxFreeConfig) super.clone();
        if (c.folders != null) {
            c.folders = Arrays.copyOf(c.folders, c.folders.length);
        }
        return c;
    }

    @Override
    public JvmOnSourceLinuxFreeConfig copy() {
        return clone();
    }

    @Override
    public String toString() {
        return NElement.ofTuple("free",
                NElement.ofPair("folders",
                        NElement.ofArray(
                                Arrays.stream(folders == null ? new String[0] : folders).map(NElement::ofString).toArray(NElement[]::new)
                        )
                )
        ).toString();
    }
}
