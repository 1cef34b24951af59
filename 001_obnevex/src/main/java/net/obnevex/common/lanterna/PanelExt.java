package net.obnevex.common.lanterna;

import com.googlecode.lanterna.TerminalSize;
import com.googlecode.lanterna.gui2.LayoutManager;
import com.googlecode.lanterna.gui2.Panel;

import java.awt.ComponentOrientation;

/**
 * Panel laid out by a {@link GridBagLayout} unless told otherwise, reporting a minimum size and a
 * component orientation to it.
 */
public class PanelExt extends Panel implements ContainerExt {

    private ComponentOrientation componentOrientation = ComponentOrientation.UNKNOWN;

    public PanelExt() {
        this(new GridBagLayout());
    }

    public PanelExt(LayoutManager layoutManager) {
        super(layoutManager);
    }

    /**
     * The minimum size of the grid for a {@link GridBagLayout}, else the preferred size.
     */
    @Override
    public TerminalSize getMinimumSize() {
        if (getLayoutManager() instanceof GridBagLayout) {
            return ((GridBagLayout) getLayoutManager()).getMinimumSize(getChildrenList());
        }
        return getPreferredSize();
    }

    @Override
    public ComponentOrientation getComponentOrientation() {
        return componentOrientation;
    }

    @Override
    public void setComponentOrientation(ComponentOrientation orientation) {
        this.componentOrientation = orientation;
        invalidate();
    }
}
