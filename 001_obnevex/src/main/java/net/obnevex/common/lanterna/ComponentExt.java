/*
 * Lanterna component extension adding a minimum size and a visibility setter that returns the type
 * T.
 */
package net.obnevex.common.lanterna;

import com.googlecode.lanterna.TerminalSize;
import com.googlecode.lanterna.gui2.Component;

public interface ComponentExt<T extends Component> extends Component {

    TerminalSize getMinimumSize();

    @Override
    boolean isVisible();

    @Override
    T setVisible(boolean visible);


}
