/*
 * Starts the client launcher. It picks a data folder, loads or creates the launch configuration,
 * applies command-line and Mac cfg arguments on top of it, fills in defaults, and opens either the
 * splash window or the gateway setup window. All settings pass through one LaunchConfigBean built
 * in main and handed to whichever frame opens. The class also holds shared constants that name
 * launch.xml tags, files, sizes, fonts and icons.
 */
package com.garvozo.ignition.client.nativelaunch;

import com.garvozo.ignition.client.nativelaunch.config.ClientOverrideBean;
import com.garvozo.ignition.client.nativelaunch.config.LaunchConfigBean;
import com.garvozo.ignition.client.nativelaunch.config.ScreenBean;
import com.garvozo.ignition.client.nativelaunch.config.TabBean;
import com.garvozo.ignition.client.nativelaunch.ui.ClientLauncherFrame;
import com.garvozo.ignition.client.nativelaunch.ui.GatewayConfigFrame;
import com.garvozo.ignition.client.nativelaunch.ui.SplashFrame;
import com.garvozo.ignition.client.nativelaunch.util.ClientLauncherUtil;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Image;
import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.RollingFileAppender;

/**
 * Every member is static, and main runs its steps in a fixed order. The config bean has to exist
 * before the log level, the overrides and the defaults are applied, and launch.xml is saved only
 * after all of them have been applied.
 */
public class ClientLauncher {
	public static final int LAUNCHER_API_VERSION = 4;
    private static final Logger logger = Logger.getLogger(ClientLauncher.class);
    public static final String SYSTEM_DATA_FOLDER = "clientlauncher-data";
	/**
	 * Both data-folder paths are fixed when the class loads, from the working directory at that
	 * moment. For a working directory of /opt/cl/app this one is
	 * /opt/cl/app/../clientlauncher-data, because getAbsolutePath does not normalise the "..".
	 */
	private static final String LOCAL_DATA_FOLDER = new File("..").getAbsolutePath() + File.separator + SYSTEM_DATA_FOLDER;
	/**
	 * Legacy location: the data folder inside the working directory, checked only when the sibling
	 * folder has no launch.xml.
	 */
	private static final String LEGACY_LOCAL_DATA_FOLDER = new File("").getAbsolutePath() + File.separator + SYSTEM_DATA_FOLDER;
    public static final String LAUNCH_XML = "launch.xml";
    public static final String IMAGES_FOLDER = "images";
    public static final String LAUNCHCLIENT_JAR = "launchclient.jar";
    public static final String CLIENTLAUNCHER_SH = "clientlauncher.sh";
    public static final String CLIENTLAUNCHER_EXEC = "ClientLauncher";
    public static final String LOGFILE_NAME = "clientlauncher.log";
    public static final String INTERNAL_ICON_48x48 = "Client_Launcher_Icon_48x48.png";
    /**
     * The icons are loaded from the classpath when the class initialises, relative to
     * ClientLauncherFrame's resources.
     */
    public static final Image ICON_16x16_IMAGE = new ImageIcon(ClientLauncherFrame.class.getResource("/images/Client_Launcher_Icon_16x16.png")).getImage();
    public static final ImageIcon ICON_32x32_IMAGE = new ImageIcon(ClientLauncherFrame.class.getResource("/images/Client_Launcher_Icon_32x32.png"));
    public static final ImageIcon ICON_32x32_EDGE_IMAGE = new ImageIcon(ClientLauncherFrame.class.getResource("/images/Client_Launcher_Icon_32x32_edge.png"));



    
    public static final String NEWLINE = "\n";
    public static final int DOWNLOAD_ATTEMPTS = 5;
    public static final int INTERIOR_W = 750;
    public static final int INTERIOR_H = 650;
    /**
     * The outer frame is two pixels larger than the interior in each direction, giving 752 by 652.
     */
    public static final Dimension FRAME_SIZE = new Dimension(INTERIOR_W+2, INTERIOR_H+2);
    public static final Dimension INTERIOR_SIZE = new Dimension(INTERIOR_W, INTERIOR_H);
    

    // top level launch.xml tags
    public static final String GLOBAL = "global";
    public static final String GATEWAY_ADDR = "gateway.addr";
    public static final String GATEWAY_BACKUP_ADDR = "gateway.backup.addr";
    public static final String GATEWAY_FALLBACK_ADDR = "gateway.fallback.addr";
    public static final String FALLBACK_PROJECT = "fallback.project";
    public static final String TIMEOUT_SECS = "timeoutsecs";
    public static final String RETRIES = "retries";
    public static final String SCREEN = "screen";
    public static final String MULTICAST_ADDR = "multicast.addr";
    public static final String MULTICAST_RECEIVE_PORT = "multicast.receive.port";
    public static final String FAVORITES_ONLY = "favorites.only";
    public static final String WINDOWMODE = "windowmode";
    public static final String SHOW_CLOSEBUTTON = "show.closebutton";
    public static final String DISABLED_SHORTCUTS = "disabled.shortcuts";
    public static final String USE_SYSTEM_JRE = "use.system.jre";
    public static final String LOGGER_FIELD = "logger";
    public static final String TABS = "tabs";
    public static final String TAB = "tab";
    public static final String TAB_NAME = "name";
    public static final String TAB_CLASS = "class";
    public static final String CLIENT_OVERRIDE = "client.override";
    public static final String INIT_CONNECT = "initconnect";
    public static final String TEMP_CONNECTION = "tempconnection";
    public static final String OTHER_ARGS = "other-args";
    public static final String OTHER_ARG = "arg";
    public static final String PROJECT = "project";
    public static final String SCOPE = "scope";
    /**
     * Values of the scope argument: D for designer, C for client.
     */
    public static final String DESIGNER_SCOPE = "D";
    public static final String CLIENT_SCOPE = "C";
    public static final String WINDOW = "window";
    public static final String FULLSCREEN = "fullscreen";
    public static final String USE_BUNDLED_JRE = "useBundledJre";
    public static final String REDUNDANT_INDEPENDENT = "Independent";
    public static final String REDUNDANT_MASTER = "Master";
    public static final String REDUNDANT_BACKUP = "Backup";
    

    // Sub tags of the CLIENT_OVERRIDE tag
    public static final String DESIGNER = "designer";
    public static final String CLIENT = "client";
    
    
    public static final String MAIN_CLASS = "main-class";
    public static final String TITLE = "title";
    public static final String DESCR = "descr";
    public static final String DEFAULT_LAUNCHMODE = "default-launchmode";  //legacy object name. really the window mode.
    public static final String INIT_HEAP = "init-heap";
    public static final String MAX_HEAP = "max-heap";
    public static final String HIDDEN = "hidden";
    public static final String JVM_ARGS = "jvm-args";
    public static final String IMAGEPATH = "imagepath";
    public static final String LAUNCH_TS = "launch-ts";
    public static final String ALLOWED_JRES = "allowed-jres";
    public static final String SUN_JAVA2D_D3D = "sun.java2d.d3d";
    public static final String SUN_JAVA2D_NODDRAW = "sun.java2d.noddraw";
    /**
     * Display strings for the window mode, unlike WINDOW and FULLSCREEN, which are the values of
     * the windowmode tag.
     */
    public static final String DEFAULT_LAUNCHMODE_WINDOWED = "Windowed";
    public static final String DEFAULT_LAUNCHMODE_FULLSCREEN = "Full Screen";
    public static final String WINDOWED_MODE = "windowed-mode";
    public static final String FULLSCREEN_MODE = "fullscreen-mode";
    
    
    public static final Font FONT_14_BOLD = new Font("Dialog", Font.BOLD, 14);
    public static final Font FONT_13_PLAIN = new Font("Dialog", Font.PLAIN, 13);
    public static final Font FONT_10_BOLD = new Font("Dialog", Font.BOLD, 10);
    public static final Font FONT_15_BOLD = new Font("Dialog", Font.BOLD, 15);

    

	/**
	 * <p>Entry point for the Client Launcher.</p>
	 * <ol>
	 * <li>Locates the data folder and loads <code>LAUNCH_XML</code>, or starts with a new config.</li>
	 * <li>Updates the linux desktop entry icon if one exists.</li>
	 * <li>Applies the Mac cfg file arguments and the command-line arguments to the config.</li>
	 * <li>Fills in defaults for missing settings and saves <code>LAUNCH_XML</code> if it didn't exist.</li>
	 * <li>Shows the <code>SplashFrame</code> if configured to connect at startup, otherwise the 
	 *     <code>GatewayConfigFrame</code>.</li>
	 * </ol>
	 */
	public static void main(String[] args) {
		// The nativelaunch bundle supplies the cache directory name and the warning texts used
		// when defaults are filled in.
		ResourceBundle bundle = ResourceBundle.getBundle("nativelaunch");
        final String cacheDir = bundle.getString("CacheDir");
		final File localLaunchFile = new File(LOCAL_DATA_FOLDER + File.separator + LAUNCH_XML);
		final File legacyLocalLaunchFile = new File(LEGACY_LOCAL_DATA_FOLDER + File.separator + LAUNCH_XML);
		File appHome = null;
		
		// The data folder is chosen in this order: the sibling folder of the working directory,
		// then the legacy folder inside it, both only if they already hold launch.xml, and
		// otherwise a folder under the user's home.
		if (localLaunchFile.exists()) {
			appHome = new File(LOCAL_DATA_FOLDER);
		} else if (legacyLocalLaunchFile.exists()) {
			appHome = new File(LEGACY_LOCAL_DATA_FOLDER);
		} else {
			String userHomeString = System.getProperty("user.home");
			final String os = System.getProperty("os.name");
			// On Windows, user.home can come back with an unexpanded %variable%, so the
			// USERPROFILE environment variable is used instead.
			if (userHomeString.contains("%") && os.toLowerCase().contains("win")) {
		        userHomeString = System.getenv("USERPROFILE");
			}

			File home = new File(userHomeString);
	    	if (!home.exists() || !home.isDirectory()) {
	        	System.err.printf("User home directory \"%s\" doesn't exist.\n", userHomeString);
	        	throw new RuntimeException(String.format("FATAL - home directory at %s is not usable.", userHomeString));
	        }
	        
	        // On Mac an existing clientlauncher-data directly in the home folder is reused. Every
	        // other case uses home/cacheDir/clientlauncher-data and creates it if it is missing.
	        if (os.toLowerCase().contains("mac") && new File(userHomeString + File.separator + SYSTEM_DATA_FOLDER).exists()) {
	        	appHome = new File(userHomeString + File.separator + SYSTEM_DATA_FOLDER);
	        }
	        else {
				appHome = new File(userHomeString + File.separator + cacheDir + File.separator + SYSTEM_DATA_FOLDER);
	            if (!appHome.exists()) {
	            	appHome.mkdirs();
	            }
	        }
		}
		
        final String appHomePath = appHome.getPath() + File.separator;
        LaunchConfigBean lucb = null;
    	// This message is logged before the file appender is pointed at the data folder, so it
    	// goes to wherever log4j was first set to write.
    	logger.info(String.format("Using %s to store logging info. Check there for all future logging events.", (appHomePath + LOGFILE_NAME)));
        
    	updateLinuxDesktopIcon("clientlauncher.desktop");
    	
        File launchXmlPath = new File(appHomePath + LAUNCH_XML);
        if (launchXmlPath.exists())
        	lucb = ClientLauncherUtil.loadLaunchConfig(launchXmlPath);
        else
        	lucb = new LaunchConfigBean();

        lucb.setDataFolder(appHomePath);
        ClientOverrideBean cob = lucb.getClientOverrides();
        // An unrecognised or missing log level from the config falls back to INFO.
        Level logLevel = Level.toLevel(lucb.getLogLevel(), Level.INFO);
        LogManager.getRootLogger().setLevel(logLevel);

		// The root logger must have an appender named StandardAppender that is a
		// RollingFileAppender, or this cast or the next call fails. activateOptions reopens the
		// appender on the new file.
		RollingFileAppender rootAppender = (RollingFileAppender) LogManager.getRootLogger().getAppender("StandardAppender");
		rootAppender.setFile(appHomePath + LOGFILE_NAME);
		rootAppender.activateOptions();
        
		List<TabBean> extraTabs = lucb.getExtraTabs();
		
		// The default is a relative path beside the working directory. When launch4j sets
		// launch4j.exefile, that path replaces it.
		lucb.setWindowsExePath(new File("..\\clientlauncher.exe").getAbsolutePath());
		String exePath = System.getProperty("launch4j.exefile");
		if (exePath != null)
			lucb.setWindowsExePath(exePath);

        // ON MAC, read the Client Launcher.cfg file from the Java folder and generate args for processing below
        List<String> cfg = null;
        File macCfgFile = new File("../Java/Client Launcher.cfg");
        if (macCfgFile.exists()) {
        	try {
				cfg = FileUtils.readLines(macCfgFile);
			} catch (IOException e) {
				logger.error("unable to parse config file. launching normally");
			}
        }
        // Mac cfg lines go first and command-line arguments after them. Since later values
        // overwrite earlier ones in the loop below, the command line wins on any setting both
        // give, while other-args from both are appended.
        if (cfg != null) {
        	String[] arguments = new String[args.length + cfg.size()];
        	int i;
        	for (i=0; i<cfg.size(); i++) {
        		arguments[i] = cfg.get(i);
        		logger.debug("mac cfg arg: " + cfg.get(i));
        	}
        	for (int j=0; j<args.length; j++) {
        		arguments[i] = args[j];
        		logger.debug("cmd arg: " + args[j]);
        		i++;
        	}
        	args = arguments;
        }
        
		// Each argument is name=value, with an optional -D prefix. Known names set config or
		// client-override values, and everything else is kept as an other-arg.
		for (int i=0; i<args.length; i++) {
			logger.debug(String.format("arg[%d]:%s", i, args[i]));
			// split drops trailing empty strings, so "x=" yields one element, and only the text
			// between the first and second '=' is kept as the value.
			String[] arg = args[i].split("=");
			// replace removes every "-D" in the name, not only a leading one.
			String argName = arg[0].replace("-D", "");
			// Known names apply only when a value is present. A known name with no value falls
			// through to the other-arg branches. Integer values that do not parse throw
			// NumberFormatException out of main, and Boolean.valueOf treats anything but "true" in
			// any case as false.
			if (GATEWAY_ADDR.equals(argName) && arg.length > 1) {
	    		lucb.setGatewayAddr(arg[1], true);
	    	} else if (GATEWAY_BACKUP_ADDR.equals(argName) && arg.length > 1) {
	    		lucb.setGatewayBackupAddr(arg[1], true);
	    	} else if (GATEWAY_FALLBACK_ADDR.equals(argName) && arg.length > 1) {
	    		lucb.setGatewayFallbackAddr(arg[1], true);
	    	} else if (PROJECT.equals(argName) && arg.length > 1) {
	    		lucb.setProjectName(arg[1]);
	    	} else if (FALLBACK_PROJECT.equals(argName) && arg.length > 1) {
	    		lucb.setFallbackProject(arg[1], true);
	    	} else if (SCOPE.equals(argName) && arg.length > 1) {
	    		lucb.setScope(arg[1]);
	    	} else if (TIMEOUT_SECS.equals(argName) && arg.length > 1) {
	    		lucb.setTimeoutSecs(Integer.valueOf(arg[1]), true);
	    	} else if (RETRIES.equals(argName) && arg.length > 1) {
	    		lucb.setRetries(Integer.valueOf(arg[1]), true);
	    	} else if (WINDOWMODE.equals(argName) && arg.length > 1) {
	    		lucb.setWindowMode(arg[1], true);    		
	    	} else if (SCREEN.equals(argName) && arg.length > 1) {
	    		lucb.setScreenIndex(Integer.valueOf(arg[1]), true);
	    	} else if (SHOW_CLOSEBUTTON.equals(argName) && arg.length > 1) {
	    		lucb.setShowCloseButton(Boolean.valueOf(arg[1]), true);
	    	} else if (INIT_CONNECT.equals(argName) && arg.length > 1) {
	    		lucb.setInitConnect(Boolean.valueOf(arg[1]), true);
	    	} else if (USE_BUNDLED_JRE.equals(argName) && arg.length > 1) {
	    		lucb.setUseBundledJreOverride(Boolean.valueOf(arg[1]));
	    	} else if (TEMP_CONNECTION.equals(argName) && arg.length > 1) {
	    		lucb.setTempConnection(Boolean.valueOf(arg[1]), true);
			} else if (argName.startsWith("tab")) {
				// Splitting on '[' or ']' turns "tab[2].name" into ["tab", "2", ".name"], so the
				// index is element 1.
				String[] splitName = argName.split("\\[|\\]");
				int tabNum = Integer.valueOf(splitName[1]);
				if (argName.contains(TAB_NAME)) {
					// An index beyond the list appends a new tab at the end rather than at that
					// index. With one tab, tab[5].name adds the new tab at index 1.
					if (extraTabs.size()-1 < tabNum) {
						TabBean newTab = new TabBean();
						newTab.setName(arg[1]);
						extraTabs.add(newTab);
					} else {
						TabBean existingTab = extraTabs.get(tabNum);
						existingTab.setName(arg[1]);
					}
				} else if (argName.contains(TAB_CLASS)) {
					// Class entries look up the tab by index directly, so that index must already
					// exist in the list, either loaded from launch.xml or added by an earlier name
					// entry.
					TabBean existingTab = extraTabs.get(tabNum);
					existingTab.setClassName(arg[1]);
				}

 	    	} else if (MAIN_CLASS.equals(argName) && arg.length > 1) {
 	    		cob.setMainClass(arg[1], true);
 	    	} else if (INIT_HEAP.equals(argName) && arg.length > 1) {
 	    		cob.setInitialHeapSize(arg[1], true);
 	    	} else if (MAX_HEAP.equals(argName) && arg.length > 1) {
 	    		cob.setMaxHeapSize(arg[1], true);
 	    	} else if (JVM_ARGS.equals(argName) && arg.length > 1) {
 	    		// The value was cut at the first '=', so JVM args carry '#' in place of '=' and it
 	    		// is turned back here. For example, -Dx#1 becomes -Dx=1.
 	    		String jvmArgs = arg[1];
 	    		jvmArgs = jvmArgs.replace("#", "=");
 	    		cob.setJvmArgs(jvmArgs, true);
 	    	} else if (SUN_JAVA2D_D3D.equals(argName) && arg.length > 1) {
 	    		cob.setSunJava2D_D3D(arg[1], true);
 	    	} else if (SUN_JAVA2D_NODDRAW.equals(argName) && arg.length > 1) {
 	    		cob.setSunJava2D_NodDraw(arg[1], true);
 			} else if (arg.length < 2) {
	    		// This one's a bit weird. Instead of having "-D" in the name, leave it in the launch.xml
	    		lucb.appendOtherArg(arg[0], true);
			} else {
	    		lucb.appendOtherArg(arg[0]+"="+arg[1], true);
	    	}
		}

		/* Note that this is just querying args sent from a shortcut to the clientlauncher. */
        if ((args.length > 0) && (!lucb.isUseBundledJreOverridden())) {
			logger.info("Shortcut doesn't contain useBundledJre arg, defaulting to true");
        	lucb.setUseBundledJreOverride(true);
		}
		
		// Missing settings get fixed defaults, each with a warning from the bundle. These calls
		// pass false where the command-line overrides above pass true.
		if (lucb.getMulticastAddr().length() == 0) {
	    	logger.warn(bundle.getString("ClientLauncher.Error.NoMulticastAddr"));
	    	lucb.setMulticastAddr("231.1.1.1");
	    }
    	if (lucb.getMulticastReceivePort().length() == 0) {
    		logger.warn(bundle.getString("ClientLauncher.Error.NoMulticastReceivePort"));	    	
    		lucb.setMulticastReceivePort("4446");
    	}
    	// A retries default of -1 is stored as is, and its meaning is left to the code that reads
    	// it.
    	if (lucb.getSavedTimeoutSecs() == null) {
    		logger.warn(bundle.getString("ClientLauncher.Error.NoTimeoutSecs"));
	    	lucb.setTimeoutSecs(30, false);
	    }
    	if (lucb.getSavedRetries() == null) {
    		logger.warn(bundle.getString("ClientLauncher.Error.NoRetries"));
	    	lucb.setRetries(-1, false);
	    }
    	if (lucb.getSavedScreenIndex() == null) {
    		logger.warn(bundle.getString("ClientLauncher.Error.ScreenNotSpecified"));	    	
    		lucb.setScreenIndex(0, false);
    	}
    	ScreenBean screenInfo = null;
    	// Screen geometry is computed only when a window mode was already saved and it is full
    	// screen. A missing mode defaults to window and leaves screenInfo unset.
    	if (lucb.getSavedWindowMode() == null)	{
    		logger.warn(bundle.getString("ClientLauncher.Error.WindowModeNotSpecified"));	    	    		
    		lucb.setWindowMode(WINDOW, false);
    	} else if (lucb.isFullScreenMode()){
    		screenInfo = new ScreenBean(lucb);
    		screenInfo.calculateFullscreen();
    		lucb.setScreenInfo(screenInfo);
    	}
    	
    	// launch.xml is written only on first run, after the overrides and defaults, so that first
    	// file includes the command-line values.
    	if (!launchXmlPath.exists()) {
    		logger.info("launch.xml does not exist. Creating one now.");
    		ClientLauncherUtil.saveLaunchConfig(lucb);
    	}
    	
    	logger.debug(lucb.toString());
		
    	// Each frame takes the config bean and the bundle and drives the rest of the launch, and
    	// main returns once the frame is constructed.
    	if (lucb.initConnect()) {
            new SplashFrame(bundle, lucb);
    	} else {
    		new GatewayConfigFrame(bundle, lucb, null);
    	}
	}
	
	// Points the Icon entry of the linux desktop file at the bundled launcher icon.
	private static void updateLinuxDesktopIcon(String desktopFilename) {
		// Parent "." makes getParentFile the working directory, whose absolute path becomes the
		// base of the new Icon path.
		File desktopFile = new File(".", desktopFilename);
		if (desktopFile.exists()) {
			try {
				List<String> lines = FileUtils.readLines(desktopFile, "UTF-8");
				StringBuilder newLines = new StringBuilder();
	    		for (String line : lines) {
	    			if (line.startsWith("Icon=")) {
	    				// Every Icon= line is replaced, and every other line is copied unchanged.
	    				// Each line, including the last, is written back ending in "\n".
	    				newLines.append("Icon=").append(desktopFile.getParentFile().getAbsolutePath()).append("/app/nativelauncher.png");
	    				newLines.append("\n");
	    			} else {
	    				newLines.append(line);
	    				newLines.append("\n");
	    			}
	    		}
	    		// The file is overwritten (append is false), and an IOException while reading or
	    		// writing is ignored, leaving the launch to go on.
	    		FileUtils.write(desktopFile, newLines, "UTF-8", false);
			} catch (IOException e) {}
		}
	}
}
