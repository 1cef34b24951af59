/*
 * Holds the disk source's list of paths. clone copies the array, so appending to a copy's paths
 * leaves the original unchanged.
 */
package net.obnevex.jvmon.extension.source.disk;

import java.util.Arrays;

import net.obnevex.jvmon.api.extension.source.JvmOnSourceConfig;
import net.obnevex.nuts.elem.NElement;

public class JvmOnSourceDiskConfig extends JvmOnSourceConfig {
    /**
     * Null or empty means every store of the default file system is reported.
     */
    public String[] partitions;

    @Override
    public JvmOnSourceDiskConfig clone() {
        JvmOnSourceDiskConfig c = null;
        c = (JvmOnSourceDiskConfig) super.clone();
        if (c.partitions != null) {
            c.partitions = Arrays.copyOf(c.partitions, c.partitions.length);
        }
        return c;
    }

    @Override
    public JvmOnSourceDiskConfig copy() {
        return clone();
    }

    @Override
    public String toString() {
        // A null array prints as an empty list.
        return NElement.ofTuple("disk",NElement.ofPair("partitions",
                NElement.ofArray(Arrays.stream(partitions==null?new String[0]:partitions).map(NElement::ofString).toArray(NElement[]::new))
                )).toString();
    }
}
