/*
 * Keeps a JFrame's title and icon in step with a LaunchableApp's frameTitle and frameIcon property
 * changes, after install copies the current title.
 */
package com.garvozo.ignition.client.launch;

import java.awt.Image;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JFrame;

/**
 * Listens for a {@link com.garvozo.ignition.client.launch.LaunchableApp} and
 * configures a {@link javax.swing.JFrame}'s attributes to match.
 */
public class FrameAppListener implements PropertyChangeListener {

    JFrame frame;

    public FrameAppListener(JFrame frame) {
        this.frame = frame;
    }

    /**
     * A null title becomes an empty string, clearing any title left by an earlier app.
     */
    public static void install(JFrame frame, LaunchableApp app) {
        if (app.getFrameTitle() != null) {
            frame.setTitle(app.getFrameTitle());
        } else {
            frame.setTitle("");
        }
        app.addPropertyChangeListener(new FrameAppListener(frame));
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        Object val = evt.getNewValue();
        if ("frameTitle".equals(evt.getPropertyName())) {
            // Property changes other than frameTitle and frameIcon are ignored; a null title again
            // becomes empty.
            frame.setTitle(val == null ? "" : (String) val);
        } else if ("frameIcon".equals(evt.getPropertyName())) {
            frame.setIconImage((Image) val);
        }
    }
}
