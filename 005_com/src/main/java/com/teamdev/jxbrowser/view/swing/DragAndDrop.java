package com.teamdev.jxbrowser.view.swing;

/**
 * The drag-and-drop support of a {@link BrowserView}, which allows dragging
 * and dropping content from and to the browser.
 */
@SuppressWarnings("unused")
public interface DragAndDrop {

    /**
     * Enables the drag-and-drop support, so that content may be dragged
     * to the associated view or from the view to anywhere else.
     */
    void enable();

    /**
     * Disables the drag-and-drop support.
     */
    void disable();

    /**
     * @return whether the support is enabled.
     */
    boolean isEnabled();

    /**
     * Enables dragging content from/to other applications.
     */
    void enableExternalDrag();

    /**
     * Disables dragging content from/to other applications.
     */
    void disableExternalDrag();

    /**
     * @return whether dragging content from/to other applications is enabled.
     */
    boolean isExternalDragEnabled();
}
