package net.obnevex.common.swing.tree;

/**
 * Text shown for a tree node, also the text the filter matches against.
 */
public interface TreeCellTextRenderer {

    String renderText(Object value);
}
