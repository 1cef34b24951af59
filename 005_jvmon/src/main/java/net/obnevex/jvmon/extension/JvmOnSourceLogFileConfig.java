/*
 * Holds the settings of a log-file source as public fields: the files to read, line patterns, the
 * time variable and its formats, value and group variable names, transform elements and a period
 * window in seconds. clone calls the superclass clone and then gives the copy its own files array,
 * copy simply returns clone, and toString renders the fields as a "logfile" tuple element.
 */
package net.obnevex.jvmon.extension;

import java.util.Arrays;

import net.obnevex.jvmon.api.extension.source.JvmOnSourceConfig;
import net.obnevex.nuts.elem.NElement;

public class JvmOnSourceLogFileConfig extends JvmOnSourceConfig {

    public String[] files;
    public String name;
    public String timeVarName;
    public String[] timeVarNameFormats;
    public String[] valueVarNames;
    public String[] groupVarNames;
    public String[] patterns;
    public NElement[] transforms;

    /**
     * Rendered by toString under the key "periodWindow"; the unit is seconds.
     */
    public long periodWindowInSeconds;

    @Override
    public JvmOnSourceLogFileConfig clone() {
        JvmOnSourceLogFileConfig c = null;
        c = (JvmOnSourceLogFileConfig) super.clone();
        // Replacing an entry in the copy's files array leaves the original's array unchanged,
        // because the array is copied here after the superclass clone.
        if (c.files != null) {
            c.files = Arrays.copyOf(c.files, c.files.length);
        }
        return c;
    }

    @Override
    public JvmOnSourceLogFileConfig copy() {
        return clone();
    }

    @Override
    public String toString() {
        // Each null array is rendered as an empty array, so toString works on a partly filled
        // config; for example, files == null gives files:[] in the tuple.
        return NElement.ofTuple("logfile",
                NElement.ofPair("name", NElement.ofString(name)),
                NElement.ofPair("timeVarName", NElement.ofString(timeVarName)),
                NElement.ofPair("periodWindow", NElement.ofLong(periodWindowInSeconds)),
                NElement.ofPair("files",
                        NElement.ofArray(Arrays.stream(files == null ? new String[0] : files).map(NElement::ofString).toArray(NElement[]::new))
                ),
                NElement.ofPair("patterns",
                        NElement.ofArray(Arrays.stream(patterns == null ? new String[0] : patterns).map(NElement::ofString).toArray(NElement[]::new))
                ),
                NElement.ofPair("groupVarNames",
                        NElement.ofArray(Arrays.stream(groupVarNames == null ? new String[0] : groupVarNames).map(NElement::ofString).toArray(NElement[]::new))
                ),
                NElement.ofPair("valueVarNames",
                        NElement.ofArray(Arrays.stream(valueVarNames == null ? new String[0] : valueVarNames).map(NElement::ofString).toArray(NElement[]::new))
                ),
                NElement.ofPair("transforms",
                        NElement.ofArray(Arrays.stream(transforms == null ? new NElement[0] : transforms).toArray(NElement[]::new))
                )).toString();
    }
}
