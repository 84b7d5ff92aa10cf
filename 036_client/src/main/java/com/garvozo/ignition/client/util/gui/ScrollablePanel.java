package com.garvozo.ignition.client.util.gui;

import java.awt.Dimension;
import java.awt.LayoutManager;
import java.awt.Rectangle;

import javax.swing.JPanel;
import javax.swing.Scrollable;

/**
 * A basic extension of the {@link JPanel} class which implements the
 * {@link Scrollable} interface making it useful as a viewable component
 * in a {@link javax.swing.JScrollPane}.  Most properties of the
 * <code>Scrollable</code> interface can be adjusted by setting their respective
 * properties in this class.  However, the properties specifing "tracking" are the
 * exception.  They are overridden from the interface, but can be set explicitly.
 *
 */
public class ScrollablePanel extends JPanel implements Scrollable {

    // most familiar constructors ---
    public ScrollablePanel() {
        super();
    }

    public ScrollablePanel(LayoutManager layout) {
        super(layout);
    }

    public ScrollablePanel(boolean isDoubleBuffered) {
        super(isDoubleBuffered);
    }

    public ScrollablePanel(LayoutManager layout, boolean isDoubleBuffered) {
        super(layout, isDoubleBuffered);
    }


    // Scrollable methods ---

    /**
     * Returns the preferred size of the viewport if this component is
     * embedded in a <code>JScrollPane</code>.  If no value has been set,
     * this defaults to the preferred size of this component.
     *
     * @return the preferredScrollableViewportSize, which is the current
     *         value or the preferredSize of this panel.
     */
    public Dimension getPreferredScrollableViewportSize() {
        // A null value means "not set", so the viewport follows the panel's preferred size until a
        // size is given.
        return preferredScrollableViewportSize == null
                ? getPreferredSize()
                : preferredScrollableViewportSize;
    }

    /**
     * Null also resets an explicit size back to following getPreferredSize().
     */
    protected Dimension preferredScrollableViewportSize = null;

    /**
     * Sets the preferred size of the viewport for this component. If
     * <code>preferredSize</code> is {@code null}, the default preferredSize
     * should be used for the viewport size.
     *
     * @param preferredSize a <code>Dimension</code> object specifing the
     *                      preferredSize of a <code>JViewport</code> whose view is this
     *                      <code>ScrollablePanel</code>, or <code>null</code>
     */
    public void setPreferredScrollableViewportSize(Dimension preferredSize) {
        this.preferredScrollableViewportSize = preferredSize;
    }

    /**
     * Returns a scroll increment, which is required by the Scrollable interface.
     * Default is 25.
     *
     * @param visibleRect The view area visible within the viewport
     * @param orientation Either SwingConstants.VERTICAL or SwingConstants.HORIZONTAL.
     * @param direction   Less than zero to scroll up/left, greater than zero for down/right.
     * @return The pixel amount to increment the scroll
     */
    public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
        // The same fixed value is returned whatever the orientation, direction or visible area.
        return scrollableUnitIncrement;
    }

    /**
     * Sets the scrollable unit increment for this panel.
     *
     * @param scrollableUnitIncrement <code>int</code> value for unit incr.
     */
    public void setScrollableUnitIncrement(int scrollableUnitIncrement) {
        this.scrollableUnitIncrement = scrollableUnitIncrement;
    }

    protected int scrollableUnitIncrement = 25;

    /**
     * Returns a scroll increment, which is required by the Scrollable interface.
     * Default is 1.
     *
     * @param visibleRect The view area visible within the viewport
     * @param orientation Either SwingConstants.VERTICAL or SwingConstants.HORIZONTAL.
     * @param direction   Less than zero to scroll up/left, greater than zero for down/right.
     * @return The pixel amount to increment the scroll
     */
    public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
        // The default of 1 makes a block scroll (page up or down, a click on the track) move only
        // a single pixel, less than a unit scroll of 25, unless a caller sets it.
        return scrollableBlockIncrement;
    }

    /**
     * Sets the scrollable block increment for this panel.
     *
     * @param scrollableBlockIncrement <code>int</code> value for block incr.
     */
    public void setScrollableBlockIncrement(int scrollableBlockIncrement) {
        this.scrollableBlockIncrement = scrollableBlockIncrement;
    }

    protected int scrollableBlockIncrement = 1;

    /**
     * Returns whether this panel tracks the viewport width. Defaults to false.
     *
     * @return the scrollableTracksViewportWidth property
     */
    public boolean getScrollableTracksViewportWidth() {
        // When true, a scroll pane sizes the panel to the viewport width, so no horizontal scroll
        // bar appears.
        return scrollableTracksViewportWidth;
    }

    /**
     * Sets whether this component tracks viewport width.  If
     * <code>true</code>, <code>getScrollableTracksViewportWidth</code>
     * returns <code>true</code>, otherwise <code>false</code>.
     *
     * @param scrollableTracksViewportWidth boolean value
     */
    public void setScrollableTracksViewportWidth(boolean scrollableTracksViewportWidth) {
        this.scrollableTracksViewportWidth = scrollableTracksViewportWidth;
    }

    protected boolean scrollableTracksViewportWidth = false;

    /**
     * Returns whether this panel tracks the viewport height. Defaults to false.
     *
     * @return the scrollableTracksViewportHeight property
     */
    public boolean getScrollableTracksViewportHeight() {
        // When true, the panel is sized to the viewport height, which disables vertical scrolling.
        return scrollableTracksViewportHeight;
    }

    /**
     * Sets whether this component tracks viewport height.  If
     * <code>true</code>, <code>getScrollableTracksViewportHeight</code>
     * returns <code>true</code>, otherwise <code>false</code>.
     *
     * @param scrollableTracksViewportHeight boolean value
     */
    public void setScrollableTracksViewportHeight(boolean scrollableTracksViewportHeight) {
        this.scrollableTracksViewportHeight = scrollableTracksViewportHeight;
    }

    protected boolean scrollableTracksViewportHeight = false;

}
