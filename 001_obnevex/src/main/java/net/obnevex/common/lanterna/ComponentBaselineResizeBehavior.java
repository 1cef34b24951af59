package net.obnevex.common.lanterna;

/**
 * Behavior of the baseline relative to the y-origin of a component as its
 * size changes.
 */
public enum ComponentBaselineResizeBehavior {

    /**
     * Indicates the baseline remains fixed relative to the y-origin. That is,
     * <code>getBaseline</code> returns the same value regardless of the height
     * or width.
     */
    CONSTANT_ASCENT,
    /**
     * Indicates the baseline remains a fixed distance from the bottom of the
     * component. That is, as the component is vertically resized the baseline
     * is <code>getBaseline(...) + height</code>.
     */
    CONSTANT_DESCENT,
    /**
     * Indicates the baseline remains a fixed distance from the center of the
     * component. That is, as the component is vertically resized the baseline
     * is <code>getBaseline(...) + height / 2</code>.
     */
    CENTER_OFFSET,
    /**
     * Indicates the baseline has some other relation to the size of the
     * component.
     */
    OTHER
}
