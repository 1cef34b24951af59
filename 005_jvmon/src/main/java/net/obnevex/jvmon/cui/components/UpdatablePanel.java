/*
 * Base panel on a GridBagLayout whose update and reset do nothing, so subclasses override only
 * what they need.
 */
package net.obnevex.jvmon.cui.components;

import net.obnevex.common.lanterna.GridBagLayout;
import net.obnevex.common.lanterna.PanelExt;
import net.obnevex.jvmon.api.event.NamePath;
import net.obnevex.jvmon.api.util.ExtendedMap;

public class UpdatablePanel extends PanelExt {
    public UpdatablePanel() {
        super(new GridBagLayout());
    }

    public void update(ExtendedMap<NamePath,Object> vmProps){

    }

    public void reset(){

    }

}
