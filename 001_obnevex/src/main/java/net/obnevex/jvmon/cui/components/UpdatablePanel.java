/*
 * Base panel for tabs fed with property maps: it lays out children with GridBagLayout, and its
 * update and reset do nothing unless a subclass overrides them.
 */
package net.obnevex.jvmon.cui.components;

import net.obnevex.common.lanterna.GridBagLayout;
import net.obnevex.common.lanterna.PanelExt;
import net.obnevex.jvmon.api.event.JvmOnParam;
import net.obnevex.jvmon.api.util.ExtendedMap;

public class UpdatablePanel extends PanelExt {

    public UpdatablePanel() {
        super(new GridBagLayout());
    }

    public void update(ExtendedMap<JvmOnParam, Object> vmProps) {
    }

    public void reset() {
    }
}
