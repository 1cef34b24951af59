/*
 * Base for the console monitor's windows: a subclass supplies only the main component, and create
 * wraps it in a panel with a footer label and a Close button. getWindow builds that window on its
 * first call and reuses it afterwards, so each instance owns one window for its lifetime. The
 * onShow, onHide, onResizeScreen and onClose hooks do nothing here, and subclasses may override
 * them.
 */
package net.obnevex.jvmon.cui;

import com.googlecode.lanterna.gui2.BasicWindow;
import com.googlecode.lanterna.gui2.Button;
import com.googlecode.lanterna.gui2.Component;
import com.googlecode.lanterna.gui2.Label;
import com.googlecode.lanterna.gui2.Window;

import net.obnevex.common.lanterna.GridCell;
import net.obnevex.common.lanterna.PanelExt;

public abstract class AbstractJvmWindow implements JvmWindow {

    protected Window window;
    protected final JvmGui parent;
    protected String title;

    public AbstractJvmWindow(JvmGui parent, String title) {
        this.parent = parent;
        this.title = title;
    }

    /**
     * Called once for each window build from create; the returned component fills the main grid
     * cell.
     */
    protected abstract Component createMainComponent();

    public Window create() {
        final Window window = new BasicWindow(title);
        Component mainComponent = createMainComponent();
        
        PanelExt mainContainer = new PanelExt();
        mainContainer.addComponent(mainComponent.setLayoutData(new GridCell("<+*>.")));
        mainContainer.addComponent(new Label("(c) Sample Works (2018)").setLayoutData(new GridCell("-=>")));
        mainContainer.addComponent(new Button("Close",
                new Runnable() {
                    @Override
                    public void run() {
                        onClose();
                    }
                }).setLayoutData(new GridCell(">.")));
        // Preferred size is the terminal size minus four columns and four rows, read once at build
        // time; a 150x50 terminal gives 146x46.
        window.setComponent(
                mainContainer
                        .setPreferredSize(parent.getScreen().getTerminalSize().withRelative(-4, -4))
        );

        onResizeScreen();
        return window;
    }

    public void onClose() {
    }

    @Override
    public Window getWindow() {
        if (window == null) {
            window = create();
        }
        return window;
    }

    public JvmGui getParent() {
        return parent;
    }

    @Override
    public void onHide() {
    }

    @Override
    public void onResizeScreen() {
    }

    @Override
    public void onShow() {
    }
}
