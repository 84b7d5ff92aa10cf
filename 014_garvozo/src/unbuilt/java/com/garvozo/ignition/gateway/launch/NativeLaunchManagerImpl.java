/*
 * Records, once at construction, which native launcher packages sit in the gateway's
 * lib/core/launch directory, and answers the has... queries from those flags. Each of three
 * products (client launcher, designer launcher, workstation) is checked for a Windows .exe, a
 * Linux .tar.gz and a macOS .dmg by exact file name. The flags are never refreshed, so files added
 * or removed later are seen only by a new instance.
 */
package com.garvozo.ignition.gateway.launch;

import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.util.GatewayUtils;

import java.io.File;

import org.apache.log4j.Logger;

public class NativeLaunchManagerImpl implements NativeLaunchManager {
    private static final Logger logger = Logger.getLogger(NativeLaunchManagerImpl.class);

    /**
     * Flags default to false, and only the constructor scan sets them, always to true.
     */
    private boolean hasWindowsLauncher;
    private boolean hasLinuxLauncher;
    private boolean hasOsxLauncher;

    private boolean hasWindowsDesignerLauncher;
    private boolean hasLinuxDesignerLauncher;
    private boolean hasOsxDesignerLauncher;

    private boolean hasWindowsWorkstation;
    private boolean hasLinuxWorkstation;
    private boolean hasOsxWorkstation;
    
    public NativeLaunchManagerImpl(final IgnitionGateway context) {
    	// Check to see if any native launchers are present, and record which ones were found.
    	File launchDir = GatewayUtils.getSubDir(context.getSystemManager().getLibDir(), "core", "launch");
    	// File.list returns null when the directory is missing or unreadable, which triggers the
    	// warning; an empty directory gives an empty array, which leaves every flag false with no
    	// warning.
    	String[] files = launchDir.list();
    	if (files != null) {
	    	for (String file : files) {
	    		// Names must match exactly, case included, so a file named
	    		// VisionClientLauncher.exe sets no flag.
	    		if ("visionclientlauncher.exe".equals(file)) {
	    			hasWindowsLauncher = true;
	    		} else if ("visionclientlauncher.tar.gz".equals(file)) {
	    			hasLinuxLauncher = true;
	    		} else if ("visionclientlauncher.dmg".equals(file)) {
	    			hasOsxLauncher = true;
	    			
	    		} else if ("designerlauncher.exe".equals(file)) {
	    			hasWindowsDesignerLauncher = true;
	    		} else if ("designerlauncher.tar.gz".equals(file)) {
	    			hasLinuxDesignerLauncher = true;
	    		} else if ("designerlauncher.dmg".equals(file)) {
	    			hasOsxDesignerLauncher = true;
	    			
	    		} else if ("perspectiveworkstation.exe".equals(file)) {
	    			hasWindowsWorkstation = true;
	    		} else if ("perspectiveworkstation.tar.gz".equals(file)) {
	    			hasLinuxWorkstation = true;
	    		} else if ("perspectiveworkstation.dmg".equals(file)) {
	    			hasOsxWorkstation = true;
	    		}
	    	}
    	} else {
    		logger.warn("No executables found in /lib/core/launch folder. Native Client Launcher executables will not be " +
    				"available");
    	}
    }
    
	@Override
	public boolean hasWindowsLauncher() {
		return hasWindowsLauncher;
	}

	@Override
	public boolean hasLinuxLauncher() {
		return hasLinuxLauncher;
	}

	@Override
	public boolean hasOSXLauncher() {
		return hasOsxLauncher;
	}

	@Override
	public boolean hasWindowsWorkstation() {
		return hasWindowsWorkstation;
	}

	@Override
	public boolean hasLinuxWorkstation() {
		return hasLinuxWorkstation;
	}

	@Override
	public boolean hasOSXWorkstation() {
		return hasOsxWorkstation;
	}

	@Override
	public boolean hasWindowsDesignerLauncher() {
		return hasWindowsDesignerLauncher;
	}

	@Override
	public boolean hasLinuxDesignerLauncher() {
		return hasLinuxDesignerLauncher;
	}

	@Override
	public boolean hasOSXDesignerLauncher() {
		return hasOsxDesignerLauncher;
	}
}
