/*
 * Collects static helpers for the native client launcher: reading and writing the launch.xml
 * settings file, positioning and styling Swing components, and creating desktop shortcuts on
 * Windows, Linux and macOS. loadLaunchConfig parses the file through LaunchPropsHandler and then
 * copies the saved values into their active counterparts, while saveLaunchConfig writes the saved
 * values back as hand-built XML. The three shortcut builders follow one recipe: pick a name from
 * the scope (project name or Designer), add a sanitized platform suffix for temporary connections,
 * decide the useBundledJre flag, get an icon from extractImage, and pass scope, project, gateway
 * addresses and window mode as launch switches. The private escaping helpers prepare text for XML,
 * for .desktop entries and for bash command lines.
 */
package com.garvozo.ignition.client.nativelaunch.util;

import com.garvozo.ignition.client.nativelaunch.ClientLauncher;
import com.garvozo.ignition.client.nativelaunch.config.ClientConfigBean;
import com.garvozo.ignition.client.nativelaunch.config.ClientOverrideBean;
import com.garvozo.ignition.client.nativelaunch.config.LaunchConfigBean;
import com.garvozo.ignition.client.nativelaunch.config.LaunchPropsHandler;
import com.garvozo.ignition.client.nativelaunch.config.ScreenBean;
import com.garvozo.ignition.client.nativelaunch.config.TabBean;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JOptionPane;
import javax.swing.JToolTip;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import net.jimmc.jshortcut.JShellLink;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.xml.sax.SAXException;

/**
 * Holds no state but the shared logger; saveLaunchConfig is the one synchronized method, and as a
 * static method it locks on the class, so two saves cannot interleave their writes to launch.xml.
 */
public class ClientLauncherUtil {
	
	private static final Logger logger = Logger.getLogger(ClientLauncherUtil.class);
	
	/**
	 * Returns a config whose active values equal the saved ones read from launchFile. Any parser
	 * setup, XML or I/O failure is logged, shown in an error dialog and ends the JVM with status
	 * 1, so this method never returns after a failed parse.
	 */
	public static LaunchConfigBean loadLaunchConfig(File launchFile) {
		LaunchConfigBean config = null;
		
		SAXParserFactory factory = SAXParserFactory.newInstance();
		SAXParser saxParser = null;
		try
		{
			//launch.xml never needs external entities
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			// The entity features are set on the factory before newSAXParser is called, so the
			// parser created here is built with them.
			saxParser = factory.newSAXParser();
			LaunchPropsHandler handler = new LaunchPropsHandler();

			saxParser.parse(launchFile, handler);
			config = handler.getPopulatedConfig();
			
		} catch (ParserConfigurationException e) {
			logger.error("ParserConfigurationException thrown in loadLaunchConfig()", e);
			JOptionPane.showMessageDialog(null, "ParserConfigurationException when processing launch.xml: " + e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
			// System.exit does not return, so the code after the try block runs only when the
			// handler has produced its config.
			System.exit(1);
		} catch (SAXException e) {
			logger.error("SAXException thrown in loadLaunchConfig()", e);
			JOptionPane.showMessageDialog(null, "SAXException when processing launch.xml: "  + e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
			System.exit(1);
		} catch (IOException e) {
			logger.error("IOException thrown in loadLaunchConfig()", e);
			JOptionPane.showMessageDialog(null, "IOException when processing launch.xml: " + e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
			System.exit(1);
		}
		
		/*
		 * The populated config only holds the saved values; copy them over
		 * into the active values as well.
		 */
		config.setTimeoutSecs(config.getSavedTimeoutSecs(), true);
		config.setRetries(config.getSavedRetries(), true);
		config.setWindowMode(config.getSavedWindowMode(), true);
		config.setScreenIndex(config.getSavedScreenIndex(), true);
		config.setShowCloseButton(config.getSavedShowCloseButton(), true);
		config.setInitConnect(config.getSavedInitConnect(), true);
		config.setTempConnection(config.getSavedIsTempConnection(), true);
		
		/*
		 * Also process loaded "other args"
		 */
		config.setOtherArgs(config.getSavedOtherArgs(), true);
		
		// Client overrides follow the same saved-to-active pattern; the overrides object is used
		// without a null check, so the handler must supply one.
		ClientOverrideBean overrides = config.getClientOverrides();
		
		overrides.setInitialHeapSize(overrides.getSavedInitialHeapSize(), true);
		overrides.setJvmArgs(overrides.getSavedJvmArgs(), true);
		overrides.setMainClass(overrides.getSavedMainClass(), true);
		overrides.setMaxHeapSize(overrides.getSavedMaxHeapSize(), true);
		overrides.setSunJava2D_D3D(overrides.getSavedSunJava2Dd3D(), true);
		overrides.setSunJava2D_NodDraw(overrides.getSavedSunJava2DnodDraw(), true);
		
		return config;
		
	
	}
	
	/**
	 * Rewrites the data folder's launch.xml from the saved values, plus a few settings read
	 * through plain getters (multicast address and port, favorites flag, disabled shortcuts,
	 * system-JRE list, log level, extra tabs). Any exception is logged and shown in a dialog but,
	 * unlike loading, does not exit.
	 */
	public static synchronized void saveLaunchConfig(LaunchConfigBean config) {
		String launchFilePath = config.getDataFolder() + File.separator + "launch.xml";
		File launchFile = new File(launchFilePath);
		
		BufferedWriter writer = null;
		try {
			// FileWriter truncates the existing file when it opens, so a failure part way through
			// leaves launch.xml holding only what was written before the exception.
			writer = new BufferedWriter(new FileWriter(launchFile));
			writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
			writer.write("\n");
			writer.write("<global>");
			writer.write("\n");
			writer.write("<gateway.addr>");
			// Only the three gateway addresses, tab names and other args go through xmlEscape; the
			// remaining values are written as they are.
			writer.write(xmlEscape(config.getSavedGatewayAddr()));
			writer.write("</gateway.addr>");
			writer.write("\n");
			writer.write("<gateway.backup.addr>");
			writer.write(xmlEscape(config.getSavedGatewayBackupAddr()));
			writer.write("</gateway.backup.addr>");
			writer.write("\n");
			writer.write("<gateway.fallback.addr>");
			writer.write(xmlEscape(config.getSavedFallbackAddr()));
			writer.write("</gateway.fallback.addr>");
			writer.write("\n");
			writer.write("<fallback.project>");
			writer.write(config.getSavedFallbackProject());
			writer.write("</fallback.project>");
			writer.write("\n");
			writer.write("<timeoutsecs>");
			writer.write(config.getSavedTimeoutSecs().toString());
			writer.write("</timeoutsecs>");
			writer.write("\n");
			writer.write("<retries>");
			writer.write(config.getSavedRetries().toString());
			writer.write("</retries>");
			writer.write("\n");
			writer.write("<windowmode>");
			writer.write(config.getSavedWindowMode());
			writer.write("</windowmode>");
			writer.write("\n");
			writer.write("<multicast.addr>");
			writer.write(config.getMulticastAddr());
			writer.write("</multicast.addr>");
			writer.write("\n");
			writer.write("<multicast.receive.port>");
			writer.write(config.getMulticastReceivePort());
			writer.write("</multicast.receive.port>");
			writer.write("\n");
			writer.write("<favorites.only>");
			writer.write(Boolean.toString(config.isFavoritesOnly()));
			writer.write("</favorites.only>");
			writer.write("\n");
			writer.write("<screen>");
			writer.write(config.getSavedScreenIndex().toString());
			writer.write("</screen>");
			writer.write("\n");
			writer.write("<show.closebutton>");
			writer.write(Boolean.toString(config.getSavedShowCloseButton()));
			writer.write("</show.closebutton>");
			writer.write("\n");
			writer.write("<initconnect>");
			writer.write(Boolean.toString(config.getSavedInitConnect()));
			writer.write("</initconnect>");
			writer.write("\n");
			writer.write("<tempconnection>");
			writer.write(Boolean.toString(config.getSavedIsTempConnection()));
			writer.write("</tempconnection>");
			writer.write("\n");
			writer.write("<disabled.shortcuts>");
			
			List<String> disabledShortcuts = config.getDisabledShortcuts();
			// Joins the list with commas and no trailing separator: A, B and C are written as
			// A,B,C, and an empty list leaves the element empty.
			for(int i = 0; i < disabledShortcuts.size(); i++) {
				String project = disabledShortcuts.get(i);
				writer.write(project);
				if(i != disabledShortcuts.size()-1) {
					writer.write(",");
				}
			}
			
			writer.write("</disabled.shortcuts>");
			writer.write("\n");
			
			writer.write("<use.system.jre>");	
			List<String> useSystemJre = config.getUseSystemJre();
			// Same comma join, listing the names (project names or Designer, as the shortcut
			// builders check) whose shortcuts get useBundledJre=false.
			for(int i = 0; i < useSystemJre.size(); i++) {
				String project = useSystemJre.get(i);
				writer.write(project);
				if(i != useSystemJre.size()-1) {
					writer.write(",");
				}
			}
			
			writer.write("</use.system.jre>");
			writer.write("\n");
			writer.write("<logger>");
			writer.write(config.getLogLevel());
			writer.write("</logger>");
			writer.write("\n");
			
			// The tabs element is written only when there is at least one extra tab; otherwise it
			// is left out entirely.
			if(config.getExtraTabs().size() > 0) {
				writer.write("<tabs>");
				writer.write("\n");
				
				for(TabBean tab : config.getExtraTabs()) {
					writer.write("<tab ");
					// Each tab becomes a self-closing element such as <tab name="Alarms &amp;
					// Events" class="x.Y"/>; the name is escaped, the class name is not.
					writer.write("name=\"" + xmlEscape(tab.getName()) + "\" ");
					writer.write("class=\"" + tab.getClassName() + "\"");
					writer.write("/>");
					writer.write("\n");
				}
				
				writer.write("</tabs>");
				writer.write("\n");
			}
			
			/*
			 * other args are held as strings inside <arg> tags. This way,
			 * the other args that are passed on can have spaces preserved because
			 * each string representing a single arg is inside of its own tag. 
			 */
			writer.write("<other-args>");
			writer.write("\n");
			
			List<String> otherArgs = config.getSavedOtherArgs();
			for(String otherArg : otherArgs) {
				writer.write("<arg>");
				writer.write(xmlEscape(otherArg));
				writer.write("</arg>");
				writer.write("\n");

			}
			writer.write("</other-args>");
			writer.write("\n");
			
			// Override values come from their saved fields, the same fields loadLaunchConfig
			// copies into the active ones.
			ClientOverrideBean clientOverride = config.getClientOverrides();
			writer.write("<client.override>");
			writer.write("\n");
			writer.write("<main-class>");
			writer.write(clientOverride.getSavedMainClass());
			writer.write("</main-class>");
			writer.write("\n");
			writer.write("<init-heap>");
			writer.write(clientOverride.getSavedInitialHeapSize());
			writer.write("</init-heap>");
			writer.write("\n");
			writer.write("<max-heap>");
			writer.write(clientOverride.getSavedMaxHeapSize());
			writer.write("</max-heap>");
			writer.write("\n");
			writer.write("<jvm-args>");
			writer.write(clientOverride.getSavedJvmArgs());
			writer.write("</jvm-args>");
			writer.write("\n");
			writer.write("<sun.java2d.d3d>");
			writer.write(clientOverride.getSavedSunJava2Dd3D());
			writer.write("</sun.java2d.d3d>");
			writer.write("\n");
			writer.write("<sun.java2d.noddraw>");
			writer.write(clientOverride.getSavedSunJava2DnodDraw());
			writer.write("</sun.java2d.noddraw>");
			writer.write("\n");
			writer.write("</client.override>");
			writer.write("\n");
			
			writer.write("</global>");	
	
		} catch(Exception e) {
			// The dialog reports the failure but the method then returns normally, so callers get
			// no signal that the save failed.
			logger.error("Exception thrown in saveLaunchConfig()", e);
			JOptionPane.showMessageDialog(null, "Exception when processing launch.xml: " + e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
			
		} finally {
			// Flushing and closing run whether or not writing failed; errors while closing are
			// ignored.
			if(writer != null) {
				try {
					writer.flush();
					writer.close();
				} catch (IOException e) {
				}
			}
		}
		
	}
	
	/**
	 * Moves source to the middle of an area the size of the default screen whose top-left corner
	 * is the given screen's origin, or 0,0 when screen is null. Example: origin (1920, 0), default
	 * screen 1920x1080, component 800x600 gives x = 1920 + (1920 - 800) / 2 = 2480 and y = (1080 -
	 * 600) / 2 = 240. The component's size must already be set, since getSize is read here.
	 */
	public static void centerComponent(Component source, ScreenBean screen) {
		/*
		 * Center within the default screen size, starting at the given screen's origin.
		 */
		int startX = screen != null ? screen.getScreenBounds().x : 0;
		int startY = screen != null ? screen.getScreenBounds().y : 0;
			
		
		Dimension dim = source.getSize();
		Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
		Rectangle rect = new Rectangle(startX, startY, d.width, d.height);
		
	    int x = rect.x + (rect.width - dim.width) / 2;
	    int y = rect.y + (rect.height - dim.height) / 2;
	      
	    // Negative coordinates, as when the component is larger than the area at origin 0,0, are
	    // clamped to 0; the right and bottom edges are not clamped.
	    source.setLocation(x < 0 ? 0 : x, y < 0 ? 0 : y);
	}

	/**
	 * Escapes the characters that matter in element text and double-quoted attributes. & is
	 * replaced first so the ampersands of entities added afterwards are not escaped again: a<b &
	 * "c" becomes a&lt;b &amp; &quot;c&quot;. Apostrophes are left as they are, and null passes
	 * through as null.
	 */
	private static String xmlEscape(String value) {
		if(value == null) {
			return null;
		}
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/**
	 * Prepares text for a .desktop key value: backslashes are doubled first, then newline and
	 * carriage return become the two-character sequences backslash-n and backslash-r, keeping the
	 * entry on one line. A null value becomes the text null through String.valueOf.
	 */
	private static String desktopEscape(String value) {
		return String.valueOf(value).replace("\\", "\\\\").replace("\n", "\\n").replace("\r", "\\r");
	}

	/**
	 * Quotes one argument for the Exec line of createLinuxShortcut in three layers. The value is
	 * wrapped in double quotes with backslash, double quote, dollar and backtick backslash-escaped
	 * for bash; each single quote then becomes '\'' so it cannot end the surrounding bash -c '...'
	 * string; finally desktopEscape and %-doubling apply the .desktop rules. Example: 50% off
	 * becomes "50%% off".
	 */
	private static String execArg(String value) {
		String quoted = "\"" + String.valueOf(value).replaceAll("([\\\\\"$`])", "\\\\$1") + "\"";
		return desktopEscape(quoted.replace("'", "'\\''")).replace("%", "%%");
	}

	/**
	 * Replaces each run of characters other than ASCII letters, digits, dot, underscore and hyphen
	 * with one underscore, so My Project/2 becomes My_Project_2 and a, two spaces, b becomes a_b.
	 * Dots are kept, so .. passes through unchanged; null stays null.
	 */
	public static String sanitizeFileName(String fileName) {
		if(fileName != null) {
			return fileName.replaceAll("[^a-zA-Z0-9\\._-]+", "_");
		}
		return null;
	}

	/**
	 * Returns the file for imageName in the data folder, first copying it from the /images/
	 * classpath resource when it is not there yet; existing files are reused, never overwritten. A
	 * copy failure is only logged, so the returned File is never null but may not exist, which is
	 * why callers test exists() before using it.
	 */
	public static File extractImage(LaunchConfigBean gwConfig, String imageName) {
		File iaIcon = null;
		
		String dataFolderStr = gwConfig.getDataFolder();
		// The data folder string is joined directly to the name, with no separator added here.
		iaIcon = new File(dataFolderStr + imageName);
		if(!iaIcon.exists()) {
			InputStream is = null;
			try {			
				is = ClientLauncherUtil.class.getResourceAsStream("/images/" + imageName);
				FileUtils.copyInputStreamToFile(is, iaIcon);
			} catch (IOException ioe) {
				logger.error(String.format("%s could not be created in %s: %s", imageName,
					dataFolderStr, ioe.getMessage()));
			} finally {
				IOUtils.closeQuietly(is);
			}
		}

		return (iaIcon);
	}

	/**
	 * Saves a desktop link through JShellLink that starts the launcher executable in its own
	 * folder with launch switches as arguments. For project Plant, no temporary connection, a
	 * bundled runtime and Plant not in the system-JRE list, the arguments are scope=C
	 * project=Plant windowmode=window gateway.addr=<gateway> useBundledJre=true. When the
	 * configured executable is missing, only a warning is logged.
	 */
	public static void createWindowsShortcut(String platformName, LaunchConfigBean gwConfig, ClientConfigBean clientConfig, boolean fullscreenMode, boolean bundledRuntimeExists) {
		logger.debug("Making a Windows desktop shortcut");
		
		/*
		 * Designer shortcuts get the Designer icon, client shortcuts get the product logo.
		 */
		
		File iaIcon = null;
		// Only the D scope gets the Designer icon; every other scope gets the product logo.
		if("D".equals(clientConfig.getScope())) { //the Designer icon
			iaIcon = extractImage(gwConfig, "DesignerIcon_Boxed.ico");
			if (iaIcon == null)
				iaIcon = extractImage(gwConfig, "ProductLogo.ico");
		} else {
			iaIcon = extractImage(gwConfig, "ProductLogo.ico");
		}

		/*
		 * The shortcut points at the launcher executable and passes the launch switches as arguments.
		 */
		String linkArgs = "";
		// Sanitizing keeps the platform suffix usable in a file name before it is appended to the
		// link name; the project name itself is not sanitized.
		platformName = sanitizeFileName(platformName);
		JShellLink link = new JShellLink();
		
		String exe = gwConfig.getWindowsExePath();
		File exeFile = new File(exe);
		if (!exeFile.exists()) {
			logger.warn("No clientlaunch Windows executable found! Shortcuts cannot be created.");
		} else {
		
			String linkName = null;
			String currentPath = exeFile.getParent();
			link.setWorkingDirectory(currentPath);
			link.setFolder(JShellLink.getDirectory("desktop"));
			
			if(iaIcon != null && iaIcon.exists()) {
				link.setIconLocation(iaIcon.getAbsolutePath());
			}
			
			String useBundledJreValue;
			if("C".equals(clientConfig.getScope())) {
				linkName = clientConfig.getProjectName();
				linkArgs = linkArgs + "scope=C project=" + clientConfig.getProjectName();
				// useBundledJre is true only when a bundled runtime exists and the project name is
				// absent from the use.system.jre list; the Designer branch checks for the literal
				// name Designer.
				useBundledJreValue = Boolean.toString(bundledRuntimeExists && !gwConfig.getUseSystemJre().contains(clientConfig.getProjectName()));
			} else {
				linkName = "Designer";
				linkArgs = linkArgs + "scope=D";
				useBundledJreValue = Boolean.toString(bundledRuntimeExists && !gwConfig.getUseSystemJre().contains("Designer"));
			}
			
			if(fullscreenMode) {
				linkArgs = linkArgs + " windowmode=fullscreen";				
			} else {
				linkArgs = linkArgs + " windowmode=window";
			}
			
			linkArgs = linkArgs + " gateway.addr=" + gwConfig.getGatewayAddr();
			// The backup address switch is added only when a non-empty backup address is
			// configured.
			if(gwConfig.getGatewayBackupAddr() != null && gwConfig.getGatewayBackupAddr().length() > 0) {
				linkArgs = linkArgs + " gateway.backup.addr=" + gwConfig.getGatewayBackupAddr();
			}
			
			/*
			 * Temp connections get the platform name appended to the shortcut name.
			 */
			if(gwConfig.isTempConnection() && platformName != null && platformName.length() > 0) {
				linkName = linkName + "-" + platformName;
			}
			
			linkArgs = linkArgs + " useBundledJre=" + useBundledJreValue;
			
			link.setName(linkName);
			link.setArguments(linkArgs);
			link.setPath(exe);
			// The link is written only after its name, arguments and target path have all been
			// set.
			link.save();
		}
	}

	/**
	 * Writes a .desktop entry to ~/Desktop that runs the launcher script from the current working
	 * directory through bash -c, then marks it executable. Because the project name goes into both
	 * the file name and the Exec command, the file path is checked to stay in the Desktop folder,
	 * and values placed on the command line pass through execArg. Failures are logged and the
	 * method returns without throwing.
	 */
	public static void createLinuxShortcut(String platformName, LaunchConfigBean gwConfig, ClientConfigBean clientConfig, boolean fullscreenMode, boolean bundledRuntimeExists) {
		logger.debug("Making a Linux desktop shortcut");
		
		platformName = sanitizeFileName(platformName);
		
		//where the loader instance gets ran from
		String currentPath = new File("").getAbsolutePath();
		
		new File("../").getAbsolutePath();
	
		//the user's home
		String userHome = System.getProperty("user.home");
	
		//where shortcuts are placed
		File desktopFolder = new File(userHome + File.separator + "Desktop");
		// A missing Desktop folder is logged and nothing is written; the folder is not created.
		if(!desktopFolder.exists()) {
			logger.error(userHome + File.separator + "Desktop does not exist! Shortcuts cannot be created");
		} else {
			
			String shortcutFileName = null;
			String useBundledJreValue;
			
			if("C".equals(clientConfig.getScope())) {
				shortcutFileName = clientConfig.getProjectName();
				useBundledJreValue = Boolean.toString(bundledRuntimeExists && !gwConfig.getUseSystemJre().contains(clientConfig.getProjectName()));
			} else {
				shortcutFileName = "Designer";
				useBundledJreValue = Boolean.toString(bundledRuntimeExists && !gwConfig.getUseSystemJre().contains("Designer"));
			}
			
			if(gwConfig.isTempConnection() && platformName != null && platformName.length() > 0) {
				shortcutFileName = shortcutFileName + "-" + platformName;
			}
			
			File iaIcon = null;
			if("D".equals(clientConfig.getScope())) {
				iaIcon = extractImage(gwConfig, "DesignerIcon_Boxed_48x48.png");
				if (iaIcon == null)
					iaIcon = extractImage(gwConfig, "ProductLogo_48x48.png");
			} else {
				iaIcon = extractImage(gwConfig, "ProductLogo_48x48.png");
			}
			
			/*
			 * This is created as a .desktop file.
			 */
			File shortcut = new File(desktopFolder.getPath() + File.separator + shortcutFileName + ".desktop");
			try {
				// The canonical path collapses .. and symbolic links, so a project name such as
				// ../x, which would put the file in the home folder, fails the parent check and no
				// file is written.
				File parent = shortcut.getCanonicalFile().getParentFile();
				if(parent == null || !parent.equals(desktopFolder.getCanonicalFile())) {
					logger.error("Shortcut " + shortcut.getPath() + " is not inside " + desktopFolder.getPath() + "! Shortcuts cannot be created");
					return;
				}
			} catch(IOException e) {
				logger.error("IOException thrown when resolving Linux .desktop file path!", e);
				return;
			}
			
			BufferedWriter writer = null;
			try {
				writer = new BufferedWriter(new FileWriter(shortcut));
				
				/*
				 * Here we're going to write out the contents of a Linux .desktop link.
				 */
				writer.write("[Desktop Entry]");
				writer.write("\n");
				writer.write("Encoding=UTF-8");
				writer.write("\n");
				writer.write("Version=1.0");
				writer.write("\n");			
				writer.write("Type=Application");
				writer.write("\n");
				writer.write("Terminal=false");
				writer.write("\n");
				
				if(iaIcon != null && iaIcon.exists()) {
					writer.write("Icon=" + iaIcon.getAbsolutePath());
					writer.write("\n");
					
				}
		
				// Example for project Plant: Exec=bash -c 'cd "<dir>" && "./clientlauncher.sh"
				// scope=C project="Plant" gateway.addr="<gateway>" windowmode=window
				// useBundledJre=false'.
				String execString = "Exec=bash -c 'cd \"" + currentPath + "\" && \"./";
				// clientlauncher.sh is chosen when it exists in the current directory; otherwise
				// nativelauncher.sh is named without checking that it exists.
				if(new File(currentPath + File.separator + "clientlauncher.sh").exists()) {
					execString = execString + "clientlauncher.sh\"";
				} else {
					execString = execString + "nativelauncher.sh\"";
				}
				
				if("C".equals(clientConfig.getScope())) {
					// The entry's Name is the shortcut file name, including any platform suffix,
					// escaped for the .desktop format.
					writer.write("Name=" + desktopEscape(shortcutFileName));
					writer.write("\n");				
					
					execString = execString + " scope=C project=" + execArg(clientConfig.getProjectName());
				} else {
					writer.write("Name=" + desktopEscape(shortcutFileName));
					writer.write("\n");
					execString = execString + " scope=D";
				}
				
				execString = execString + " gateway.addr=" + execArg(gwConfig.getGatewayAddr());
				if(gwConfig.getGatewayBackupAddr() != null && gwConfig.getGatewayBackupAddr().length() > 0) {
					execString = execString + " gateway.backup.addr=" + execArg(gwConfig.getGatewayBackupAddr());
				}
				
				/*
				 * Window mode switch: fullscreen or window.
				 */
				if(fullscreenMode) {
					execString = execString + " windowmode=fullscreen";
				} else {
					execString = execString + " windowmode=window";
				}
				
				execString = execString + " useBundledJre=" + useBundledJreValue;
				
				// This closing single quote ends the bash -c string opened after Exec=; execArg's
				// rewriting of single quotes keeps quotes inside values from ending it earlier.
				writer.write(execString + "'");
				writer.write("\n");
				
				writer.flush();
				// The quiet close in finally covers the case where a write throws before this
				// point.
				writer.close();
				
			
			} catch(IOException e) {
				logger.error("IOException thrown when creating Linux .desktop file!", e);
			} finally {			
				IOUtils.closeQuietly(writer);
			}
			
			// The executable bit is set even if writing failed, and its boolean result is not
			// checked.
			shortcut.setExecutable(true);
		}
	}

	/**
	 * Copies the app bundle at appPath to ~/Desktop under the project name or Designer, then
	 * adapts the copy: execute permissions, the scope's icon, launch switches in the Info.plist
	 * JVMArguments array and in Contents/Java/Client Launcher.cfg. Path checking, copying and file
	 * rewriting errors propagate as IOException; permission and icon problems are only logged.
	 */
	public static void createOsxApp(String platformName, String appPath, LaunchConfigBean gwConfig, ClientConfigBean clientConfig, boolean fullscreenMode, boolean bundledRuntimeExists) throws IOException {
		/*
		 * Copies the app at appPath to the desktop, then adds the launch switches
		 * (scope, project, gateway address, window mode) to its Info.plist and Client Launcher.cfg.
		 */
		
		String userHome = System.getProperty("user.home");
		platformName = sanitizeFileName(platformName);
		
		logger.debug("App path=" + appPath);
		logger.debug("user.home=" + userHome);
		
		File existingApp = new File(appPath);
		File desktop = new File(System.getProperty("user.home") + File.separator + "Desktop");
		
		if (!desktop.exists()) {
			logger.error("Could not find Desktop! Used path " + desktop.getAbsolutePath());
		} else {
	
			/*
			 * The app is named after the project (or "Designer"); temp connections
			 * get the platform name appended.
			 */
			String projectName = null;
			String useBundledJreValue;
			if("C".equals(clientConfig.getScope())) {
				projectName = clientConfig.getProjectName();
				useBundledJreValue = Boolean.toString(bundledRuntimeExists && !gwConfig.getUseSystemJre().contains(clientConfig.getProjectName()));
			} else {
				projectName = "Designer";
				useBundledJreValue = Boolean.toString(bundledRuntimeExists && !gwConfig.getUseSystemJre().contains("Designer"));
			}
			
			if(gwConfig.isTempConnection() && platformName != null && platformName.length() > 0) {
				projectName = projectName + "-" + platformName;
			}
			
			/*
			 * Create the shortcut itself.
			 */
			File newApp = new File(desktop.getAbsolutePath() + File.separator + projectName + ".app");
			// Same canonical-parent check as for Linux: a project name that resolves outside the
			// Desktop folder stops the method before anything is copied.
			File newAppParent = newApp.getCanonicalFile().getParentFile();
			if(newAppParent == null || !newAppParent.equals(desktop.getCanonicalFile())) {
				logger.error("App " + newApp.getPath() + " is not inside " + desktop.getPath() + "! Shortcuts cannot be created");
				return;
			}
			// copyDirectory merges into an existing bundle of the same name, overwriting the files
			// it copies.
			FileUtils.copyDirectory(existingApp, newApp);
				
			/*
			 * Make the app launcher executable, whichever of the two names it has.
			 */
			String newJavaAppLauncherPathPrefix = newApp.getAbsolutePath() + File.separator + "Contents" + File.separator + "MacOS" + File.separator;
			File newJavaAppLauncher = null;
			// When the first launcher name is missing the second is used without checking that it
			// exists; if it is missing too, setExecutable returns false and the error below is
			// logged.
			newJavaAppLauncher = new File(newJavaAppLauncherPathPrefix + "Native Client Launcher");
			if (! newJavaAppLauncher.exists())
				newJavaAppLauncher = new File(newJavaAppLauncherPathPrefix + "JavaAppLauncher");
			if(!newJavaAppLauncher.setExecutable(true)) {
				logger.error(String.format("Unable to set App launcher at %s to executable.", newJavaAppLauncher.getAbsolutePath()));
			}
			
			/*
			 * Make the bundled java binary and jspawnhelper executable, if present.
			 */
			File javaCmd = new File(newApp.getAbsolutePath() + File.separator + "Contents" + File.separator + "Resources" + File.separator +
					 "jre" + File.separator + "bin" + File.separator + "java");

			// Bundles without an embedded jre pass these two steps silently, since each file is
			// touched only when it exists.
			if(javaCmd.exists() && !javaCmd.setExecutable(true)) {
				logger.error(String.format("Unable to set java at %s to executable.", javaCmd.getAbsolutePath()));
			}
			
			File spawnHelper = new File(newApp.getAbsolutePath() + File.separator + "Contents" + File.separator + "Resources" + File.separator +
					"jre" + File.separator + "lib" + File.separator + "jspawnhelper");
			if(spawnHelper.exists() && !spawnHelper.setExecutable(true)) {
				logger.error(String.format("Unable to set jspawnhelper at %s to executable.", spawnHelper.getAbsolutePath()));
			}
						
			/*
			 * Pick the icon for the shortcut (product logo or Designer icon) and copy it
			 * over the app's "icons.icns".
			 */
			File iaIcon = null;
			File resourcesFolderIaIcon = null;
			String icnsName = null;
			if("D".equals(clientConfig.getScope())) { 
				icnsName = "DesignerIcon_Box.icns";
			} else {
				icnsName = "ProductLogo.icns";
			}
			
			iaIcon = extractImage(gwConfig, icnsName);
			resourcesFolderIaIcon = new File(newApp.getAbsolutePath() + File.separator + "Contents" + File.separator + "Resources" + File.separator +
					"icons.icns");
			
			if(iaIcon == null) { //fall back to the product logo
				icnsName = "ProductLogo.icns";
				iaIcon = extractImage(gwConfig, icnsName);
				resourcesFolderIaIcon = new File(newApp.getAbsolutePath() + File.separator + "Contents" + File.separator + "Resources" + File.separator +
						"icons.icns");
			}

			/*
			 * Install the icon
			 */
			if(iaIcon != null && iaIcon.exists()) {
				try {
					// forceDelete throws when icons.icns is missing; that lands in the catch, and
					// the copied bundle keeps no replacement icon.
					FileUtils.forceDelete(resourcesFolderIaIcon); //remove the old one
					FileUtils.copyFile(iaIcon, resourcesFolderIaIcon, false);
				} catch(IOException e) {
					logger.warn("unable to update shortcut icon", e);
				}
			}

			/*
			 * Read in the Info.plist and write it back out with the launch switches added.
			 */
			File plistFile = new File(newApp.getAbsolutePath() + File.separator + "Contents" + File.separator + "Info.plist");
	
			// A single line-by-line pass: a line naming the old icon file is replaced, and the
			// array after the JVMArguments key gets the launch switches right after its opening
			// tag.
			List<String> plist = FileUtils.readLines(plistFile);
			StringBuffer newPlist = new StringBuffer();
			
			// Set by the line containing JVMArguments and cleared by the next line containing
			// </array>. While set, only the <array> and </array> lines are kept and the lines
			// between them are not copied, so the array ends up holding just the switches written
			// here.
			boolean jvmArgsFound = false;
			for(String line : plist) {
				
				boolean ignoreLine = false;
				
				// The icon line is replaced with a <string> element naming icnsName, and only when
				// icons.icns exists in the copied bundle.
				if((line.contains("Client Launcher.icns") || line.contains("Client_Launcher.icns")) && resourcesFolderIaIcon.exists()) {
					//Replace the "Client Launcher.icns" or "Client_Launcher.icns" line with the chosen icon name.
					ignoreLine = true;
					newPlist.append("<string>" + icnsName + "</string>");
					newPlist.append("\n");
				}
				
				if(!ignoreLine) {
					if(jvmArgsFound) {
						if(line.contains("<array>")) {
							/*
							 * Insert the launch switches right after the opening array tag.
							 */
							newPlist.append(line);
							
							if ("C".equals( clientConfig.getScope() )) {
								newPlist.append("\n");
								newPlist.append("<string>scope=C</string>");
								newPlist.append("\n");
								newPlist.append("<string>project=" + clientConfig.getProjectName() + "</string>");
								newPlist.append("\n");
							} else { //scope is Designer
								newPlist.append("<string>scope=D</string>");
								newPlist.append("\n");
							}

							newPlist.append("<string>gateway.addr=" + gwConfig.getGatewayAddr() + "</string>");
							newPlist.append("\n");
							
							if(gwConfig.getGatewayBackupAddr() != null && gwConfig.getGatewayBackupAddr().length() > 0) {
								newPlist.append("<string>gateway.backup.addr=" + gwConfig.getGatewayBackupAddr() + "</string>");
								newPlist.append("\n");
							}
							
							/*
							 * Window mode switch: fullscreen or window.
							 */
							if(fullscreenMode) {
								newPlist.append("<string>windowmode=fullscreen</string>");
								newPlist.append("\n");						
							} else {
								newPlist.append("<string>windowmode=window</string>");
								newPlist.append("\n");
							}
							
							newPlist.append("<string>useBundledJre=" + useBundledJreValue + "</string>");
							newPlist.append("\n");

						} else if(line.contains("</array>")) {
							newPlist.append(line); //end of the JVM arguments
							
							jvmArgsFound = false;
						}
						
						continue;
					}
					
					if(line.contains("JVMArguments")) {//the next <array> holds the JVM arguments
						jvmArgsFound = true;
					}		
					
					newPlist.append(line);
					newPlist.append("\n");
				}
			}
			
			/*
			 * Write out the new contents to the Info.plist.
			 */
			logger.debug("New Info.plist:" + newPlist.toString());
			// trim drops the trailing newline and any leading whitespace before the plist is
			// written back.
			FileUtils.writeStringToFile(plistFile, newPlist.toString().trim());
		
			/*
			 * First check to see if the Java folder exists
			 */
			File javaFile = new File(newApp.getAbsolutePath() + File.separator + "Contents" + File.separator + "Java");
			if(!javaFile.exists()) {
				// A bundle without a Contents/Java folder gets one, so the cfg file below can be
				// created.
				javaFile.mkdirs();
			}

			/*
			 * Append the launch switches to Client Launcher.cfg
			 */
			File cfgFile = new File(javaFile, "Client Launcher.cfg");
			if(!cfgFile.exists()) {
				cfgFile.createNewFile();
			}
			
			// Existing cfg lines are kept in order and the switches are appended after them, one
			// key=value per line, for example scope=C, project=Plant, gateway.addr=<gateway>,
			// windowmode=window, useBundledJre=true.
			List<String> cfg = FileUtils.readLines(cfgFile);
			StringBuilder newCfg = new StringBuilder();
			
			for(String line : cfg) {
				newCfg.append(line);
				newCfg.append("\n");
			}
			
			if ( "C".equals( clientConfig.getScope() )) {
				newCfg.append("\n");
				newCfg.append("scope=C");
				newCfg.append("\n");
				newCfg.append("project=" + clientConfig.getProjectName());
			} else {
				newCfg.append("scope=D");
			}
			newCfg.append("\n");
			newCfg.append("gateway.addr=" + gwConfig.getGatewayAddr());
			newCfg.append("\n");
			if(gwConfig.getGatewayBackupAddr() != null && gwConfig.getGatewayBackupAddr().length() > 0) {
				newCfg.append("gateway.backup.addr=" + gwConfig.getGatewayBackupAddr());
				newCfg.append("\n");
			}
			
			/*
			 * Window mode switch: fullscreen or window.
			 */
			if(fullscreenMode) {
				newCfg.append("windowmode=fullscreen");
			} else {
				newCfg.append("windowmode=window");	
			}
			
			newCfg.append("\n");	
			newCfg.append("useBundledJre=" + useBundledJreValue);

			newCfg.append("\n");
			
			logger.debug("New ClientLauncher.cfg: " + newCfg.toString());
			// trim removes the final newline, and the leading blank line added before scope=C when
			// the cfg file started empty.
			FileUtils.writeStringToFile(cfgFile, newCfg.toString().trim());
			
		}
	}

	/**
	 * Reads a hex color from bundle: six digits are RRGGBB and give an opaque color, eight digits
	 * are RRGGBBAA. Any other length yields black, a missing key yields null, and text that is not
	 * hex throws NumberFormatException, which is not caught here.
	 */
	public static Color bundleColor(ResourceBundle bundle, String key) {
		Color bundleColor = Color.BLACK;
		
		try {
			String val = bundle.getString(key);
			if(val.length() == 6) {
				// Example: 336699 parses to 0x336699, giving red 0x33, green 0x66, blue 0x99, with
				// alpha fixed at 255 by the false flag.
				int rgba = Integer.parseInt(val, 16);
				bundleColor = new Color(rgba, false);
				
			} else if(val.length() == 8) {
				/*
				 * Move the trailing alpha byte to the front to match java.awt.Color's ARGB order
				 */
				int rgba = (int) Long.parseLong((val.substring(6, 8) + val.substring(0, 6)), 16);
				// Example: 33669980 is reordered to 80336699; parsed as a long and cast to int it
				// keeps its bits, giving alpha 0x80, red 0x33, green 0x66, blue 0x99. Long parsing
				// is needed because an alpha of 80 hex or more makes the value exceed the int
				// range.
				bundleColor = new Color(rgba, true);
			}
			
		} catch(MissingResourceException ex) {
			logger.error("bundleColor(): no color found for key " + key);
			bundleColor = null;
		}
		
		return bundleColor;
	}
	
	/**
	 * Builds a borderless tooltip colored from the splash-frame entries in bundle; a missing color
	 * key passes null to the matching setter.
	 */
	public static JToolTip createLauncherToolTip(ResourceBundle bundle) {
		JToolTip toolTip = new JToolTip();
		toolTip.setBackground(bundleColor(bundle, "SplashFrame.IndicatorColor"));
		toolTip.setForeground(bundleColor(bundle, "SplashFrame.FontColor"));
		toolTip.setFont(ClientLauncher.FONT_13_PLAIN);
		toolTip.setBorder(BorderFactory.createEmptyBorder());
		return toolTip;
	}
	
}
