/*
 * Contract for a screen the GUI can show, hide and notify on resize.
 */
package net.obnevex.jvmon.cui;

import com.googlecode.lanterna.gui2.Window;

public interface JvmWindow {
    public Window getWindow();
    public void onHide();
    public void onShow();
    public void onResizeScreen();
}
