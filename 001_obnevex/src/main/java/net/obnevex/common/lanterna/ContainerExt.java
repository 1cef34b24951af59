/*
 * Combines ComponentExt with lanterna's Container and adds a get/set pair for an AWT
 * ComponentOrientation.
 */
package net.obnevex.common.lanterna;

import com.googlecode.lanterna.gui2.Container;

import java.awt.ComponentOrientation;

public interface ContainerExt extends ComponentExt, Container {

    ComponentOrientation getComponentOrientation();

    void setComponentOrientation(ComponentOrientation orientation);
}
