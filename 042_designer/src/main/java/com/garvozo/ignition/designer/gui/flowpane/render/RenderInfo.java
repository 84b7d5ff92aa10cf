package com.garvozo.ignition.designer.gui.flowpane.render;

/**
 * How a cell of a flow panel is joined to its neighbours: an arrow comes in from the previous cell
 * ({@code hasInput}), a line goes out to the next one ({@code hasOutput}), or a divider stands
 * before it ({@code hasDivider}).
 */
public record RenderInfo(boolean hasInput, boolean hasOutput, boolean hasDivider) {

    /**
     * Used for hidden cells and for cells that have no render info assigned.
     */
    public static final RenderInfo NONE = new RenderInfo(false, false, false);
}
