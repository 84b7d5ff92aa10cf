package com.garvozo.ignition.designer.util;

import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Window;

public class MultiMonitorUtil {
	  /**
	   * Find the screen for the specified window.
	   * 
	   * @param w
	   *            The window.
	   * @return The screen index for the specified window.
	   */
	  public static int findScreen(Window w) {
	    // The window must be non-null and have a graphics configuration, or this throws.
	    GraphicsConfiguration config = w.getGraphicsConfiguration();
	    GraphicsDevice myScreen = config.getDevice();
	    GraphicsEnvironment env = GraphicsEnvironment.getLocalGraphicsEnvironment();
	    GraphicsDevice screens[] = env.getScreenDevices();
	
	    for (int i = 0; i < screens.length; i++) {
	      // Screens are matched by device equality in the order the environment lists them, so the
	      // index agrees with getDeviceAt.
	      if (screens[i].equals(myScreen)) {
	    	  return i;
	      }
	    }
	
	    // -1 means the window's device was not among the listed screens.
	    return -1;
	  }

	  /**
	   * Retrieve the number of screens for the current system.
	   * 
	   * @return The number of system screens.
	   */
	  public static int getNumberOfScreens() {
	    GraphicsEnvironment env = GraphicsEnvironment.getLocalGraphicsEnvironment();
	    GraphicsDevice screens[] = env.getScreenDevices();
	    return screens.length;
	  }

	  /**
	   * Get the {@link java.awt.GraphicsDevice GraphicsDevice} for the specified screen
	   * number.
	   * 
	   * @return The {@link java.awt.GraphicsDevice GraphicsDevice} for the specified
	   *         screen number.
	   */
	  public static GraphicsDevice getDeviceAt(int index) {
	    GraphicsEnvironment env = GraphicsEnvironment.getLocalGraphicsEnvironment();
	    GraphicsDevice screens[] = env.getScreenDevices();
	    // Indexes outside 0 to getNumberOfScreens() - 1 throw ArrayIndexOutOfBoundsException.
	    return screens[index];
	  }
	
	  private MultiMonitorUtil() {
		  throw new IllegalStateException("Multi monitor utility class");
	  }
}
