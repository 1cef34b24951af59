/*
 * Holds the file source's list of data file paths. clone copies the array, so extending a copy
 * leaves the original unchanged.
 */
package net.obnevex.jvmon.extension.source.file;

import java.util.Arrays;

import net.obnevex.jvmon.api.extension.source.JvmOnSourceConfig;
import net.obnevex.nuts.elem.NElement;

public class JvmOnSourceFileConfig extends JvmOnSourceConfig {
    /**
     * Each entry is opened as a File by the source; null means nothing is read.
     */
    public String[] paths;

    @Override
    public JvmOnSourceFileConfig clone() {
        JvmOnSourceFileConfig c = null;
        c = (JvmOnSourceFileConfig) super.clone();
        if (c.paths != null) {
            c.paths = Arrays.copyOf(c.paths, c.paths.length);
        }
        return c;
    }

    @Override
    public JvmOnSourceFileConfig copy() {
        return clone();
    }

    @Override
    public String toString() {
        // Null paths print as an empty list.
        return NElement.ofTuple("file",NElement.ofPair("paths",
                NElement.ofArray(Arrays.stream(paths==null?new String[0]:paths).map(NElement::ofString).toArray(NElement[]::new))
        )).toString();
    }
}
