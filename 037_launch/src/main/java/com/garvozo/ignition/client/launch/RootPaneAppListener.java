package com.garvozo.ignition.client.launch;

import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.RootPaneContainer;

/**
 * A simple class to install a LaunchableApp into the component
 * hierarchy in the proper way.
 */
public class RootPaneAppListener implements PropertyChangeListener {
    /**
     * This listener keeps the frame's real glass pane in step with the app's "glassPane" property.
     */
    RootPaneContainer frame;
    JComponent defaultGlassPane;

    public RootPaneAppListener(RootPaneContainer frame) {
        this.frame = frame;
    }

    /**
     * Install the LaunchableApp into the container. This will
     * install the app as the content pane of the container, and
     * set the app's glass pane or a default (invisible) one. It will then
     * install a property change listener to listen for updates to the
     * glass pane, which will move those components into the real glass pane.
     *
     * @param container the root pane container to install the app into.
     * @param app       the LaunchableApp to install.
     */
    public static void install(RootPaneContainer container, LaunchableApp app) {
        container.setContentPane(app);
        if (app.getGlassPane() != null) {
            container.setGlassPane(app.getGlassPane());
        } else {
            container.setGlassPane(createGlassPane());
        }
        // Registered after the first glass pane is set, so later changes to the app's glass pane
        // are copied to the container.
        app.addPropertyChangeListener("glassPane", new RootPaneAppListener(container));
    }

    /**
     * Create a glass pane for use with Ignition.
     *
     * @return a pre-configured glass pane panel.
     */
    public static JPanel createGlassPane() {
        JPanel c = new JPanel();
        c.setVisible(false);
        c.setOpaque(false);
        return c;
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // A null new value gets a fresh invisible pane, so the frame always has a glass pane.
        Component c = (Component) evt.getNewValue();

        if (c != null) {
            frame.setGlassPane(c);
        } else {
            frame.setGlassPane(createGlassPane());
        }
    }
}
