/*
 * Static helpers over the local graphics environment's list of screen devices: counting them,
 * fetching one by index, and finding the index of the device a window is shown on. The private
 * constructor throws, so the class is never instantiated.
 */
package com.garvozo.ignition.client.util.gui;

import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Window;

public class MultiMonitorUtil {
    private MultiMonitorUtil() {
        throw new IllegalStateException("Multi monitor utility class");
    }

    // Returns the index of the screen device of the given Window's graphics configuration, or -1 if not found.
    public static int findScreen( Window w ) {
        GraphicsConfiguration config = w.getGraphicsConfiguration();
        GraphicsDevice myScreen = config.getDevice();

        GraphicsEnvironment env = GraphicsEnvironment.getLocalGraphicsEnvironment();
        GraphicsDevice screens[] = env.getScreenDevices();

        // These indexes match getDeviceAt's, so a result other than -1 can be passed back there.
        for (int i = 0; i < screens.length; i++) {
            if (screens[i].equals( myScreen )) {
                return i;
            }
        }
        return -1;
    }

    public static int getNumberOfScreens() {
        GraphicsEnvironment env = GraphicsEnvironment.getLocalGraphicsEnvironment();
        GraphicsDevice screens[] = env.getScreenDevices();

        return screens.length;
    }

    public static GraphicsDevice getDeviceAt( int index ) {
        GraphicsEnvironment env = GraphicsEnvironment.getLocalGraphicsEnvironment();
        GraphicsDevice screens[] = env.getScreenDevices();

        // An index outside 0 to the screen count minus one throws ArrayIndexOutOfBoundsException.
        return screens[index];
    }
}
