package com.garvozo.ignition.client.nativelaunch.config;

import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;

import org.apache.log4j.Logger;

/**
 * Fullscreen config details
 */
public class ScreenBean {

	//the parsed config that contains the screen index
	private LaunchConfigBean config;
	
	private GraphicsDevice screen;
	private Rectangle screenBounds;
	private boolean exclusiveFullscreen = true;
	
	private static final Logger logger = Logger.getLogger(ScreenBean.class);
	
	/** Initializes the bean. */
	public ScreenBean(LaunchConfigBean config) {		
		this.config = config;
	}
	
	/**
	 * Calculates properties that are only used if this client is using a fullscreen-based window mode. 
	 */
	public void calculateFullscreen() {
		// Unboxed here, so a null screen index throws; any index outside the device list falls
		// back to the default screen.
		Integer screenIndex = config.getScreenIndex();
        GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
        GraphicsDevice[] screens = ge.getScreenDevices();
        if (screenIndex >= 0 && screenIndex < screens.length)
            screen = screens[screenIndex];
        else
            screen = ge.getDefaultScreenDevice();
        
        //set the screen details
        screenBounds = screen.getDefaultConfiguration().getBounds();
        
        //determine whether the screen's OS can accept "exclusive fullscreen" mode
		String os = System.getProperty("os.name");
		// Matched case-insensitively anywhere in the OS name, e.g. "Windows 10"; it is also true
		// of any other name that contains "win".
		if (os.toLowerCase().indexOf("win") != -1) {
			//exclusive fullscreen is not used on windows
			exclusiveFullscreen = false;
		} else {
			//check the system capabilities for exclusive fullscreen
			exclusiveFullscreen = screen.isFullScreenSupported();
		}
	}
	
	/**
	 * Null until calculateFullscreen has run; the error is logged but null is still returned.
	 */
	public GraphicsDevice getScreen() {
		if (screen == null)
			logger.error("screen is null!");
		return screen;
	}
	
	public Rectangle getScreenBounds() {
		if (screenBounds == null)
			logger.error("screenbounds is null!");
		return screenBounds;
	}
	
	/**
	 * Reads true until calculateFullscreen runs, whatever the platform.
	 */
	public boolean isExclusiveFullscreen() {
		return exclusiveFullscreen;
	}
}
