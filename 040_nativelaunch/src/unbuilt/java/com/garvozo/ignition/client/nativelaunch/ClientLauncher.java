/*
 * Starts the client launcher. It first picks a data folder: "clientlauncher-data" in the working
 * directory if it already holds launch.xml, or otherwise one under the user's home and the
 * bundle's CacheDir. It then loads launch.xml or builds a default config and sends the log file
 * into that folder. Next it applies key=value command-line arguments over the loaded values, fills
 * defaults for settings still unset, and writes launch.xml only if none existed. Finally it opens
 * either the splash frame or the gateway config frame. The string constants are the setting and
 * argument names that main matches against each argument's name.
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
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;

import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.RollingFileAppender;

/**
 * Only static constants and the main entry point; it is never instantiated here.
 */
public class ClientLauncher
{
    public static final int LAUNCHER_API_VERSION = 4;

    private static final Logger logger = Logger.getLogger(ClientLauncher.class);

    /**
     * Resolved once during class initialization from the working directory at that moment, e.g. a
     * working directory of /opt/app gives /opt/app/clientlauncher-data.
     */
    public static final String	LOCAL_DATA_FOLDER = new File("").getAbsolutePath() +
                    					    File.separator + "clientlauncher-data";  // data for launch.xml if running locally
    /**
     * Relative name only; main places it under user home plus the bundle's CacheDir value.
     */
    public static final String	SYSTEM_DATA_FOLDER = "clientlauncher-data";          // data folder name under the user's home

    public static final String 	LAUNCH_XML = "launch.xml";
    public static final String	IMAGES_FOLDER = "images";
    public static final String 	LAUNCHCLIENT_JAR = "launchclient.jar";
    public static final String  CLIENTLAUNCHER_SH = "clientlauncher.sh";
    public static final String  LOGFILE_NAME = "clientlauncher.log";

    public static final String	INTERNAL_ICON_48x48 = "Client_Launcher_Icon_48x48.png";

    /**
     * The icon images are loaded from the classpath during class initialization, so these lookups
     * run before main's first statement on every start.
     */
    public static final Image 	ICON_16x16_IMAGE =
        new ImageIcon(ClientLauncherFrame.class.getResource("/images/Client_Launcher_Icon_16x16.png")).getImage();

    public static final ImageIcon ICON_32x32_IMAGE =
	new ImageIcon(ClientLauncherFrame.class.getResource("/images/Client_Launcher_Icon_32x32.png"));

    public static final ImageIcon ICON_32x32_EDGE_IMAGE =
 	new ImageIcon(ClientLauncherFrame.class.getResource("/images/Client_Launcher_Icon_32x32_edge.png"));

    public static final String 	NEWLINE = "\n";
    public static final int 	DOWNLOAD_ATTEMPTS = 5;

    public static final int 	INTERIOR_W = 750, INTERIOR_H = 650;
    /**
     * Each side is 2 pixels larger than the interior, giving 752 x 652.
     */
    public static final Dimension FRAME_SIZE = new Dimension(INTERIOR_W + 2, INTERIOR_H + 2);
    public static final Dimension INTERIOR_SIZE = new Dimension(INTERIOR_W, INTERIOR_H);

    public static final String	GLOBAL = "global";
    public static final String	GATEWAY_ADDR = "gateway.addr";
    public static final String	GATEWAY_BACKUP_ADDR = "gateway.backup.addr";
    public final static String  GATEWAY_FALLBACK_ADDR = "gateway.fallback.addr";
    public final static String  FALLBACK_PROJECT = "fallback.project";
    public static final String	TIMEOUT_SECS = "timeoutsecs";    		// connection timeout in secs
    public static final String	RETRIES = "retries";             		// connection retries allowed; -1 is infinite
    public static final String	SCREEN = "screen";               		// screen to launch the client
    public static final String  MULTICAST_ADDR = "multicast.addr";
    public static final String  MULTICAST_RECEIVE_PORT = "multicast.receive.port";

    public static final String	FAVORITES_ONLY = "favorites.only";
    public static final String	WINDOWMODE = "windowmode";
    public static final String	SHOW_CLOSEBUTTON = "show.closebutton";
    public static final String	DISABLED_SHORTCUTS = "disabled.shortcuts";
    public static final String	LOGGER = "logger";

    // <tabs>
    public static final String	TABS = "tabs";
    public static final String	TAB = "tab";
    public static final String  TAB_NAME = "name";
    public static final String  TAB_CLASS = "class";

    public static final String	CLIENT_OVERRIDE = "client.override";
    public static final String	INIT_CONNECT = "initconnect";
    public static final String	TEMP_CONNECTION = "tempconnection";

    // <other-args>
    public static final String  OTHER_ARGS = "other-args";
    public static final String  OTHER_ARG =  "arg";

    public static final String	PROJECT = "project";
    public static final String	SCOPE = "scope";
    /**
     * DESIGNER_SCOPE and CLIENT_SCOPE are the two values named for the "scope" argument.
     */
    public static final String	DESIGNER_SCOPE = "D";
    public static final String  CLIENT_SCOPE  = "C";
    public static final String	WINDOW = "window";
    public static final String	FULLSCREEN = "fullscreen";

    public static final String  REDUNDANT_INDEPENDENT = "Independent";
    public static final String  REDUNDANT_MASTER = "Master";
    public static final String  REDUNDANT_BACKUP = "Backup";


    // Client Overrides
    public static final String	DESIGNER = "designer";
    public static final String	CLIENT = "client";
    public static final String	MAIN_CLASS =  "main-class";
    public static final String	TITLE     =  "title";
    public static final String	DESCR      =  "descr";
    public static final String	DEFAULT_LAUNCHMODE = "default-launchmode";
    public static final String	INIT_HEAP  =  "init-heap";
    public static final String	MAX_HEAP =    "max-heap";
    public static final String	HIDDEN =      "hidden";
    public static final String	JVM_ARGS = 	"jvm-args";
    public static final String	IMAGEPATH = "imagepath";
    public static final String	LAUNCH_TS = "launch-ts";
    public static final String	ALLOWED_JRES = "allowed-jres";

    public static final String	SUN_JAVA2D_D3D = "sun.java2d.d3d";
    public static final String	SUN_JAVA2D_NODDRAW = "sun.java2d.noddraw";

    public static final String  DEFAULT_LAUNCHMODE_WINDOWED = "Windowed";
    public static final String  DEFAULT_LAUNCHMODE_FULLSCREEN = "Full Screen";

    public static final String	WINDOWED_MODE = "windowed-mode";
    public static final String	FULLSCREEN_MODE = "fullscreen-mode";

    public static final String  NO_IMAGE = "0";

    public static final Font FONT_14_BOLD = new Font(Font.DIALOG, Font.BOLD, 14);
    public static final Font FONT_13_PLAIN = new Font(Font.DIALOG, Font.PLAIN, 13);
    public static final Font FONT_10_BOLD = new Font(Font.DIALOG, Font.BOLD, 10);
    public static final Font FONT_15_BOLD = new Font(Font.DIALOG, Font.BOLD, 15);

    
    /*
     * Entry point. 
     * Loads 'launch.xml' (or creates a default one if it is missing), applies command-line
     * overrides and then starts the connection process.
     */
    public static void main(String[] args)
    {
        String userHomeString;
    	File appHome = null;

    	// The "nativelaunch" bundle supplies both the CacheDir key and the warning texts used by
    	// the sanity checks below, so every one of those keys must be present.
    	ResourceBundle rb = ResourceBundle.getBundle("nativelaunch");
        String cacheDir = rb.getString("CacheDir");

    	// Determine launch.xml location
    	// First, check if we're running locally...
        File localLaunchFile = new File(ClientLauncher.LOCAL_DATA_FOLDER + File.separator +
					      ClientLauncher.LAUNCH_XML);
        // The existence of launch.xml alone decides local mode; an empty local data folder without
        // launch.xml falls through to the home-folder path.
        if (localLaunchFile.exists()) {
    	    // Running locally... use "clientlauncher-data" in the working directory
    	    appHome = new File(ClientLauncher.LOCAL_DATA_FOLDER);
        }
        // No launch.xml present locally so create/use "clientlauncher-data" in user's home folder...
        else {
	    userHomeString = System.getProperty("user.home");
	    
	    // On Windows, fall back to USERPROFILE when user.home holds an unexpanded variable
	    String os = System.getProperty("os.name");
	    
	    // Example: on Windows a user.home of "%USERPROFILE%" contains '%', so the value of the
	    // USERPROFILE environment variable is used instead.
	    if(userHomeString.contains("%") && os.toLowerCase().contains("win")) {
	      userHomeString = System.getenv("USERPROFILE");
	    }
	    
	    File home = new File(userHomeString);
	    
	    // Without a usable home directory no data folder can be made, so startup stops here with
	    // an exception.
	    if (!home.exists() || !home.isDirectory()) {
		System.err.printf("User home directory \"%s\" doesn't exist.\n", userHomeString);
		throw new RuntimeException(String.format("FATAL - home directory at %s is not usable.",
		                            userHomeString));
	    }
	    // Example: home /home/ann and CacheDir ".cache" give /home/ann/.cache/clientlauncher-data;
	    // mkdirs creates any missing parent folders too.
	    appHome  = new File(userHomeString + File.separator + cacheDir + File.separator + ClientLauncher.SYSTEM_DATA_FOLDER);
	    if (!appHome.exists()) {
		appHome.mkdirs();
	    }
	}
	
        // The trailing separator lets later code append file names such as launch.xml or
        // clientlauncher.log directly.
        String appHomePath = appHome.getPath()+File.separator;
	LaunchConfigBean config = null;

	// This line is logged before the appender is pointed at the data folder below, so it appears
	// in whatever destination the log4j configuration first sets up.
	logger.info(String.format("Using %s to store logging info. Check there for all future logging events.",
                                    appHomePath + ClientLauncher.LOGFILE_NAME));

	// load an existing launch.xml if it exists...
	File launchFile = new File(appHomePath + ClientLauncher.LAUNCH_XML);
	// Command-line values are applied afterwards and override what is loaded here.
	if (launchFile.exists()) {
	    config = ClientLauncherUtil.loadLaunchConfig(launchFile);
	} else {
	    // The default config is written to disk only after the arguments and defaults below have
	    // been applied.
	    config = new LaunchConfigBean(); //one wasn't found, create a default
	}

	// set location of data folder
	config.setDataFolder(appHomePath);
	
	// get client overrides
        ClientOverrideBean clientOverrides = config.getClientOverrides();

	// Setup rootLogger from launch.xml overrides
	Level currentLevel = Level.toLevel(config.getLogLevel(), Level.INFO);
	// Level.toLevel returns INFO when the configured string is not a recognised level name.
	LogManager.getRootLogger().setLevel(currentLevel);
	
	// Requires the log4j configuration to define an appender named "StandardAppender" of type
	// RollingFileAppender.
	RollingFileAppender rootAppender = (RollingFileAppender)
	    LogManager.getRootLogger().getAppender("StandardAppender");
	
	rootAppender.setFile(appHomePath + ClientLauncher.LOGFILE_NAME);
	// In log4j, setFile only records the path; activateOptions is what opens the new file.
	rootAppender.activateOptions();

	// retrieve other tabs
	List<TabBean> extraTabs = config.getExtraTabs();
		
        // Are we running in a Launch4j wrapper?
	String exePath = System.getProperty("launch4j.exefile");
	// Launch4j sets launch4j.exefile only when the launcher is started through its Windows
	// executable wrapper.
	if (exePath != null) {
	    config.setWindowsExePath(exePath);
	}

	// process the command-line arguments
	for (int i = 0; i < args.length ; i++)
	{
	   logger.debug(String.format("arg[%d]:%s", i, args[i]));
	   // split cuts at every '=', so "jvm-args=-Dx=1" yields arg[1] "-Dx" only; that is why
	   // jvm-args takes '#' in place of '='.
	   String[] arg = args[i].split("=");
	   String argName = arg[0];
       
	   // A recognised name needs a value; a bare "gateway.addr" with no '=' falls through to the
	   // unknown flags below.
	   if(ClientLauncher.GATEWAY_ADDR.equals(argName) && (arg.length > 1))
	   {
	     // Command-line overrides pass true as the second argument, while the defaults filled in
	     // below pass false.
	     config.setGatewayAddr(arg[1], true);
	   }
	   else if(ClientLauncher.GATEWAY_BACKUP_ADDR.equals(argName) && (arg.length > 1))
	   {
             config.setGatewayBackupAddr(arg[1], true);
	   }
           else if(ClientLauncher.GATEWAY_FALLBACK_ADDR.equals(argName) && (arg.length > 1))
           {
             config.setGatewayFallbackAddr(arg[1], true);
           }
	   // PROJECT override
	   else if(ClientLauncher.PROJECT.equals(argName) && (arg.length > 1))
	   {
	     config.setProjectName(arg[1]);
	   }
           else if(ClientLauncher.FALLBACK_PROJECT.equals(argName) && (arg.length > 1))
           {
             config.setFallbackProject(arg[1], true);
           }
	   // SCOPE override (D,C)
	   else if(ClientLauncher.SCOPE.equals(argName) && (arg.length > 1))
	   {
	     config.setScope(arg[1]);
	   }
	   else if(ClientLauncher.TIMEOUT_SECS.equals(argName) && (arg.length > 1))
	   {
	       // Integer.valueOf throws NumberFormatException for a value that is not a number, and
	       // that ends main; the same holds for retries and screen.
	       config.setTimeoutSecs(Integer.valueOf(arg[1]), true);
	   }
	   else if(ClientLauncher.RETRIES.equals(argName) && (arg.length > 1))
	   {
	       config.setRetries(Integer.valueOf(arg[1]), true);
	   }
	   else if(ClientLauncher.WINDOWMODE.equals(argName) && (arg.length > 1))
	   {
	       config.setWindowMode(arg[1], true);
	   }
	   else if(ClientLauncher.SCREEN.equals(argName) && (arg.length > 1))
	   {
	       config.setScreenIndex(Integer.valueOf(arg[1]), true);
	   }
	   else if(ClientLauncher.SHOW_CLOSEBUTTON.equals(argName) && (arg.length > 1))
	   {
	       // Boolean.valueOf gives true only for "true" in any letter case; any other text gives
	       // false.
	       config.setShowCloseButton(Boolean.valueOf(arg[1]), true);
	   }
	   else if(ClientLauncher.INIT_CONNECT.equals(argName) && (arg.length > 1))
	   {
	     config.setInitConnect(Boolean.valueOf(arg[1]), true);	
	   }
	   else if(ClientLauncher.TEMP_CONNECTION.equals(argName) && (arg.length > 1))
	   {
	     config.setTempConnection(Boolean.valueOf(arg[1]), true);	
	   }
	   // Tabs...
	   else if(argName.startsWith(ClientLauncher.TAB))
	   {
	     // Example: "tab[2].name" splits on '[' and ']' into "tab", "2", ".name", so tabNum is 2.
	     // A name without brackets fails at splitName[1].
	     String  splitName[] = argName.split("\\[|\\]");
	     int tabNum = Integer.valueOf(splitName[1]).intValue();

	     if(argName.contains(ClientLauncher.TAB_NAME)) {
		 // A new tab is appended at the end of the list, so its index is the current size rather
		 // than tabNum; e.g. on an empty list "tab[3].name=X" lands at index 0.
		 if (extraTabs.size() - 1 < tabNum) {
		     // we need to make a new tab
		     TabBean newTab = new TabBean();
		     newTab.setName(arg[1]);
		     extraTabs.add(newTab);
		 } else {
		     // otherwise return the tab with the proper number
		     TabBean existingTab = extraTabs.get(tabNum);
		     existingTab.setName(arg[1]);
		 }
	     } else if(argName.contains(ClientLauncher.TAB_CLASS)) {
		 // This needs a tab already at tabNum, from launch.xml or an earlier name argument;
		 // otherwise get throws IndexOutOfBoundsException, so name arguments must come before
		 // class arguments.
		 TabBean existingTab = extraTabs.get(tabNum);
		 existingTab.setClassName(arg[1]);
	     }	 
	   }
	   // Client Overrides...
	   else if(ClientLauncher.MAIN_CLASS.equals(argName) && (arg.length > 1))
	   {
	     clientOverrides.setMainClass(arg[1], true);
	   }
	   else if(ClientLauncher.INIT_HEAP.equals(argName) && (arg.length > 1))
	   {
	     clientOverrides.setInitialHeapSize(arg[1], true);
	   }
	   else if(ClientLauncher.MAX_HEAP.equals(argName) && (arg.length > 1))
	   {
	     clientOverrides.setMaxHeapSize(arg[1], true);
	   }
	   else if(ClientLauncher.JVM_ARGS.equals(argName) && (arg.length > 1))
	   {
	     String jvmArgs = arg[1];
	     // Example: "jvm-args=-Dfoo#bar" becomes "-Dfoo=bar".
	     jvmArgs = jvmArgs.replace("#", "=");
	     clientOverrides.setJvmArgs(jvmArgs, true);
	   }
	   else if(ClientLauncher.SUN_JAVA2D_D3D.equals(argName) && (arg.length > 1))
	   {
	     clientOverrides.setSunJava2D_D3D(arg[1], true);
	   }
	   else if(ClientLauncher.SUN_JAVA2D_NODDRAW.equals(argName) && (arg.length > 1))
	   {
	     clientOverrides.setSunJava2D_NodDraw(arg[1], true);
	   }
	   // Unknown flags
	   else
	   {
	       // If arg.length == 1, then use arg[0] only or else use concatenation of arg[0]=arg[1]
	       if (arg.length < 2) {   // args without explicit '=val'
			   // A bare flag such as "-debug" is passed along unchanged.
			   config.appendOtherArg(arg[0], true);
	       } else { //args with '=val'
			   // Only the first two pieces are rejoined, so "a=b=c" becomes "a=b".
			   config.appendOtherArg(arg[0] + "=" + arg[1], true);
	       }
	   }
	}
       
       // each parameter is either saved or overridden by the command-line

       // Sanity checks... ensure these parameters are set
       if (config.getMulticastAddr().length() == 0) {
	   logger.warn(rb.getString("ClientLauncher.Error.NoMulticastAddr"));
	   config.setMulticastAddr("231.1.1.1");
       }

       if (config.getMulticastReceivePort().length() == 0) {
	   logger.warn(rb.getString("ClientLauncher.Error.NoMulticastReceivePort"));
	   config.setMulticastReceivePort("4446");
       }

       // A null saved value means the setting was never given at all; a default is written with
       // false, unlike the command-line overrides above.
       if (config.getSavedTimeoutSecs() == null) {
	   logger.warn(rb.getString("ClientLauncher.Error.NoTimeoutSecs"));
	   config.setTimeoutSecs(30, false); //set initial value to 30 seconds
       }

       // somebody needs to set this
       if (config.getSavedRetries() == null) {
	   logger.warn(rb.getString("ClientLauncher.Error.NoRetries"));
	   // The RETRIES constant notes that -1 allows unlimited connection retries.
	   config.setRetries(-1, false); // -1 = infinite
       }

       // somebody needs to set this
       if (config.getSavedScreenIndex() == null) {
	   logger.warn(rb.getString("ClientLauncher.Error.ScreenNotSpecified"));
	   config.setScreenIndex(0, false); //set initial screen to first one available (default)
       }

       // somebody needs to set this too
       ScreenBean screenInfo = null;
       // Full-screen details are computed only when a window mode was already set; if it is
       // defaulted to WINDOW here, no ScreenBean is created.
       if (config.getSavedWindowMode() == null) {
	   logger.warn(rb.getString("ClientLauncher.Error.WindowModeNotSpecified"));
	   config.setWindowMode(ClientLauncher.WINDOW, false);
       } else {
	   // we'll need details on the full screen
	   if (config.isFullScreenMode()) {
	       screenInfo = new ScreenBean(config);
	       // calculateFullscreen must run before setScreenInfo so the stored bean already carries
	       // the full-screen coordinates.
	       screenInfo.calculateFullscreen(); // will populate screenInfo with proper fullscreen coords
	       
	       config.setScreenInfo(screenInfo);
	   }
       }

       // save the resulting launch.xml file, if it doesn't exist
       if (!launchFile.exists()) {
	   logger.info("launch.xml does not exist. Creating one now.");
	   ClientLauncherUtil.saveLaunchConfig(config);
       }

       logger.debug(config.toString());
       // begin the stepping through the connection/error processes
       if (config.initConnect()) {
	   new SplashFrame(rb, config);
       } else {
	   new GatewayConfigFrame(rb, config, null /* no splash */);
       }
    }
}
