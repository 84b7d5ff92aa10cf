package com.garvozo.ignition.client.launch;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.LayoutManager;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Base panel for an application the launcher hosts in its frame; subclasses supply startup
 * placement, sizing and shutdown behavior, and the frame settings below are bound properties.
 */
public abstract class LaunchableApp extends JPanel {
    protected String frameTitle;
    protected Image frameIcon;
    protected JComponent glassPane;

    public LaunchableApp() {

    }

    public LaunchableApp(boolean isDoubleBuffered) {
        super(isDoubleBuffered);
    }

    public LaunchableApp(LayoutManager layout, boolean isDoubleBuffered) {
        super(layout, isDoubleBuffered);
    }

    public LaunchableApp(LayoutManager layout) {
        super(layout);
    }

    /**
     * Return true when the window should be maximized on startup.
     *
     * @return start maximized
     */
    public abstract boolean isStartMaximized();

    /**
     * Return true when the window should be centered on startup.
     *
     * @return start centered
     */
    public abstract boolean isStartCentered();

    /**
     * The size to use for the frame when the window is not maximized.
     *
     * @return the size of the frame, not including user-resizable window insets
     */
    public abstract Dimension getInitialFrameSize();

    /**
     * Return true if it is safe to shutdown the application.  If a subclass cancels the operation, this method should
     * open up the appropriate dialog box to inform the user.  This method will be called when the application
     * frame is closing naturally.
     *
     * @return true if it is OK to close the application
     */
    public abstract boolean canShutdown();

    /**
     * Implement this method to perform any clean-up actions necessary to shutdown the application.
     */
    public abstract void shutdown();

    /**
     * Index of the screen the frame opens on; 0 unless a subclass overrides it.
     */
    public int getScreenIndex()
    {
        return 0;
    }

    public String getFrameTitle() {
        return frameTitle;
    }

    public void setFrameTitle(String frameTitle) {
        // The old value is captured first so the property change event carries both values;
        // listeners are only notified when old and new differ.
        String old = this.frameTitle;
        this.frameTitle = frameTitle;
        firePropertyChange("frameTitle", old, frameTitle);
    }

    public Image getFrameIcon() {
        return frameIcon;
    }

    public void setFrameIcon(Image frameIcon) {
        Image old = this.frameIcon;
        this.frameIcon = frameIcon;
        firePropertyChange("frameIcon", old, frameIcon);
    }

    public JComponent getGlassPane() {
        return glassPane;
    }

    /**
     * Setting the glass pane notifies "glassPane" listeners, so the hosting frame can pick up a
     * replacement after startup.
     */
    public void setGlassPane(JComponent glassPane) {
        JComponent old = this.glassPane;
        this.glassPane = glassPane;
        firePropertyChange("glassPane", old, glassPane);
    }
}
