/*
 * Rewrites an installation's wrapper launch configuration (.conf) and related XML files in place.
 * main reads the install, data and logs directories and an optional file=name argument. It then
 * either moves port lines from config.xml into gateway.xml, or runs upgradeLaunchFile.
 * upgradeLaunchFile reads the .conf into one list of lines and takes its version from the
 * "#VERSION" comment. It applies every upgradeToVersionN step numbered above that version in
 * ascending order, each changing the same list, then stamps CURRENT_VERSION and writes the file
 * back. The shared helpers (replace, comment, uncomment, removeFlags) edit the list line by line,
 * and writeLines rewrites a whole file as UTF-8.
 */
package com.garvozo.ignition.common.upgrader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Upgrades the launch configuration and related files. Version logic is driven by the hidden
 * comment which MUST be in the format specified by VERSION_PATTERN.
 * <p/>
 */

public class Upgrader {

    /**
     * Written into the version comment once all steps have run; each step in upgradeLaunchFile is
     * gated by a `version < N` check against this scale.
     */
    private static final int CURRENT_VERSION = 13;
    /**
     * Matches any JAVA_HOME set line, commented or not, whatever its value, so upgradeToVersion12
     * rewrites the line no matter where it pointed.
     */
    public static final Pattern JAVA_SET_UPGRADE_PATTERN = Pattern.compile("[#]*set\\.JAVA_HOME=.*");

    /**
     * Matches only the bundled-runtime values; used for files already at version 12 or later, so a
     * set line pointing elsewhere is left as is while a bundled one is re-chosen for the current
     * OS and architecture.
     */
    public static final Pattern JAVA_SET_CORRECT_PATTERN = Pattern.compile("[#]*set\\.JAVA_HOME=lib/runtime/jre-(nix|win|mac|aarch64|arm32hf)");

    private static final String CONFIG_XML = "config.xml";

    /**
     * Group 1 captures a possibly negative integer after the first colon, e.g. "#VERSION - DO NOT
     * MODIFY: 13" gives 13; because matches() is used, the line must begin with "#VERSION".
     */
    private static final Pattern VERSION_PATTERN =
            Pattern.compile("#VERSION[^:]*:\\s*(-?\\d+).*");

    /**
     * Matches active and once-commented parameter lines; e.g. "#wrapper.java.additional.3=-Xmx1g"
     * gives group 1 "3" and group 2 "-Xmx1g".
     */
    private static final Pattern PARAMETER_PATTERN =
            Pattern.compile("#?wrapper\\.java\\.additional\\.(\\d+)=(.*)");

    /**
     * Checked by removeFlags as substrings, so a flag counts wherever it appears on a line.
     */
    static final List<String> removedFlagsVersion8 = Arrays.asList(
    	"-XX:+CMSParPromoteBlocksToClaim",
	    "-XX:+ParCMSPromoteBlocksToClaim",
	    "-XX:+ParallelGCOldGenAllocBufferSize",
	    "-XX:+ParallelGCToSpaceAllocBufferSize",
	    "-XX:+UseGCTimeLimit",
	    "-XX:+CMSPermGenSweepingEnabled",
	    "-XX:+ResizeTLE",
	    "-XX:+PrintTLE",
	    "-XX:+TLESize",
	    "-XX:+UseTLE",
	    "-XX:+MaxTLERatio",
	    "-XX:+TLEFragmentationRatio",
	    "-XX:+TLEThreadRatio"
    );

	/**
	 * Applied by upgradeToVersion9 through removeFlags, with the same substring matching as the
	 * version 8 list.
	 */
	static final List<String> removedFlagsVersion9 = Arrays.asList(
			"-XX:-UseParNewGC",
			"-XX:+UseConcMarkSweepGC",
			"-Xincgc",
			"-XX:+UseCMSCompactAtFullCollection",
			"-XX:+CMSFullGCsBeforeCompaction",
			"-XX:+UseCMSCollectionPassing"
	);

	// Applied for v12
	static final List<String> removedFlagsVersion12 = Arrays.asList(
			"AggressiveOpts",
			"UnlockCommercialFeatures",
			"LogCommercialFeatures",
			"PermSize",
			"MaxPermSize",
			"CMSClassUnloadingEnabled",
			"CMSPermGenSweepingEnabled",
			"PrintGCDateStamps",
			"PrintGCTimeStamps"
	);

    /**
     * The main method of the upgrader.
     *
     * @param args command line args
     */
    public static void main( String[] args ) {

    	// With fewer than three arguments the usage text is printed and main returns without
    	// calling System.exit.
    	if(args.length < 3) {
    		System.err.println("Usage: Upgrader \"path/to/installdir\" \"path/to/datadir\" \"path/to/logsdir\" [file=ignition.conf]|[file=config.xml]");
    		return;
    	}

        String path = args[0];
        String dataDirPath = args[1];
        String logsDirPath = args[2];
        
        String fileToUpgrade = null;
        if( args.length > 3) {
        	String arg3 = args[3];
        	// The fourth argument is read in "key=value" form; e.g. "file=config.xml" gives
        	// "config.xml", and the key text itself is not checked.
        	String[] arg3Split = arg3.split("=");
        	fileToUpgrade = arg3Split[1];
        } else {
        	fileToUpgrade = "ignition.conf";
        }

        // A trailing separator lets later code append file names directly, e.g. path +
        // "config.xml"; the data directory is normalized by the callee instead.
        if( !path.endsWith( File.separator ) ) {
            path = path + File.separator;
        }

        if( !logsDirPath.endsWith( File.separator ) ) {
            logsDirPath = logsDirPath + File.separator;
        }

        try {
        	// Exactly "config.xml" selects the port move, any other name ending in ".conf" the
        	// launch-file upgrade, and anything else exits with status 1. Any exception also
        	// prints its trace and exits 1; success exits 0.
        	if(CONFIG_XML.equals(fileToUpgrade)) {
        		removeConfigXML(path, dataDirPath);
        	} else if(fileToUpgrade.endsWith(".conf")) {
        		upgradeLaunchFile(path, dataDirPath, logsDirPath, fileToUpgrade);
        	} else {
        		System.err.println("File " + fileToUpgrade + " was not found in the actions for this upgrader!");
        		System.exit(1);
        	}
        } catch( Exception ex ) {
            ex.printStackTrace();
            System.exit(1);
        }

        System.exit(0);
    }

    /**
     * Updates the parameters in gateway.xml from "catapult.*" to "gateway.*"
     *
     * @param path the path of gateway.xml
     * @throws Exception if an error occurs trying to update the file.
     */
    public static void updateGatewayXmlParams(String path) throws Exception {
        // Drops one trailing separator so the joined path below has exactly one separator before
        // "gateway.xml".
        if( path.endsWith(File.separator) )
            path = path.substring(0, path.length()-1);

        File gatewayFile  = new File(path + File.separator + "gateway.xml");
        if( !gatewayFile.exists() ) {
            throw new RuntimeException(path + File.separator + "gateway.xml could not be found! The upgrader cannot continue.");
        }

        // The whole file is read into memory and the reader closed before writeLines reopens the
        // same file for output.
        List<String> lines = new LinkedList<String>();
        try(BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(gatewayFile), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                lines.add(line);
            }
        }

        ListIterator<String> iter = lines.listIterator();
        while( iter.hasNext() ) {
            String l = iter.next();
            // Only the attribute text key="catapult. is rewritten, at every occurrence on the
            // line; e.g. key="catapult.port" becomes key="gateway.port".
            if(l.contains("key=\"catapult.")) {
                String replacement = l.replace("key=\"catapult.", "key=\"gateway.");
                iter.set(replacement);
            }
        }

        // The file is rewritten even when no line changed.
        writeLines(gatewayFile, lines);
    }

    /**
     * Reads the port lines from config.xml and moves them into gateway.xml
     * @param basePath The base path of the application
     * @param dataDirPath The data directory containing gateway.xml
     * @throws Exception
     */
    public static void removeConfigXML(String basePath, String dataDirPath) throws Exception {

    	// Both directories get a trailing separator so the file names can be appended directly.
    	if (!basePath.endsWith(File.separator)) {
    		basePath += File.separator;
    	}
    	if (!dataDirPath.endsWith(File.separator)) {
    		dataDirPath += File.separator;
    	}

    	File configXML = new File(basePath + "config.xml");
    	File gatewayXML = new File(dataDirPath + "gateway.xml");

    	String catapultPortLine = null;
    	String catapultSslPortLine = null;
    	// If several lines match, the last one read wins. "catapult.sslport" does not contain
    	// "catapult.port", so the two checks never catch the same line. A missing config.xml
    	// throws here and main exits with status 1.
    	try( BufferedReader configXmlReader = new BufferedReader(new InputStreamReader(new FileInputStream(configXML), StandardCharsets.UTF_8))) {
    		String configXmlLine;
    		while ((configXmlLine = configXmlReader.readLine()) != null) {
    			if (configXmlLine.contains("catapult.port")) {
    				catapultPortLine = configXmlLine;
    			} else if (configXmlLine.contains("catapult.sslport")) {
    				catapultSslPortLine = configXmlLine;
    			}
    		}
    	}

    	// Either line may be null when config.xml lacks it; upgradeGatewayXML skips null lines.
    	upgradeGatewayXML(gatewayXML, catapultPortLine, catapultSslPortLine);
    }

    /**
     * Upgrades gateway.xml
     * @param gatewayXML The gateway.xml file
     * @param portXML port xml line of configXml
     * @param sslPortXML ssl port xml line of configXml
     */
    public static void upgradeGatewayXML(File gatewayXML, String portXML, String sslPortXML) throws Exception {
        // Stays true unless gateway.xml already has a catapult.port line; in that case reading
        // stops and nothing is written, so a second run does not insert the port lines twice.
        boolean isPre73 = true;
        List<String> lines = new LinkedList<>();
        try (BufferedReader gatewayXmlReader = new BufferedReader(
                new InputStreamReader(new FileInputStream(gatewayXML), StandardCharsets.UTF_8))) {
            String line;
            while ((line = gatewayXmlReader.readLine()) != null) {
                if (line.contains("catapult.port")) {
                    isPre73 = false;
                    break;
                } else if (line.contains("</properties>")) {
                    if (portXML != null) lines.add(portXML);
                    if (sslPortXML != null) lines.add(sslPortXML);
                }
                lines.add(line);
            }
        }

        // When an existing port line was found the partly read list is discarded, leaving the file
        // untouched.
        if (isPre73) {
            writeLines(gatewayXML, lines);
        }
    }

    /**
     * Edit web.xml for the servlet
     * @param installDirPath
     * @throws Exception
     */
    public static void upgradeWebXml(String installDirPath) throws Exception {

        // Four old-to-new class name pairs; each line of web.xml is checked against the old names
        // in this order.
        String filterClass = "com.garvozo.ignition.gateway.bootstrap.SRFilter";
        String newFilterClass = "com.garvozo.ignition.gateway.bootstrap.GatewayFilter";
        String appClass = "com.garvozo.ignition.gateway.SRContext";
        String newAppClass = "com.garvozo.ignition.gateway.web.IgnitionWebAppImpl";

	    String moduleServlet = "com.garvozo.ignition.gateway.bootstrap.ResourceServlet";
	    String newModuleServlet = "com.garvozo.ignition.gateway.modules.ResourceServlet";

	    String dataRoutes = "com.garvozo.ignition.gateway.bootstrap.DataServlet";
	    String newDataRoutes = "com.garvozo.ignition.gateway.dataroutes.DataServlet";

        // Built with "/" separators, which java.io.File also accepts on Windows; a missing web.xml
        // makes this step a no-op.
        File webXml = new File(installDirPath+"/webserver/webapps/main/WEB-INF/web.xml");
        if( !webXml.exists() )
            return;

        boolean doSave = false;
        List<String> lines = new LinkedList<String>();

        try(BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(webXml), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // The else-if chain applies at most one mapping per line, so a line holding two
                // old names has only the first one in this order replaced.
                if (line.contains(filterClass)) {
                    line = line.replace(filterClass, newFilterClass);
                    doSave = true;
                } else if (line.contains(appClass)) {
                    line = line.replace(appClass, newAppClass);
                    doSave = true;
                } else if (line.contains(moduleServlet)) {
	                line = line.replace(moduleServlet, newModuleServlet);
	                doSave = true;
                } else if (line.contains(dataRoutes)) {
		            line = line.replace(dataRoutes, newDataRoutes);
		            doSave = true;
	            }

                lines.add(line);
            }
        }

        // Written only when at least one replacement happened, so an already upgraded web.xml
        // keeps its timestamp.
        if (doSave) {
            writeLines(webXml, lines);
        }
    }
    
    /**
     * Upgrades the launch configuration file to the current version.
     *
     * @param installDirPath the installation path, used for the web.xml and Jython upgrades
     * @param dataDirPath the data dir path, used to locate the .conf file and to insert the data.dir parameter
     * @param logsDir the logs dir path, required to pass to the wrapper logfile
     * @param fileToUpgrade the name of the .conf file to upgrade
     * @throws Exception if the file cannot be read, upgraded or written.
     */
    public static void upgradeLaunchFile(String installDirPath, String dataDirPath, String logsDir, String fileToUpgrade) throws Exception {
    	
        // Drops one trailing separator; upgradeToVersion5 later embeds this path in the data.dir
        // parameter, so it stays without one.
        if( dataDirPath.endsWith(File.separator) )
        	dataDirPath = dataDirPath.substring(0, dataDirPath.length()-1);

        File confFile = new File(dataDirPath + File.separator + fileToUpgrade );
        if( !confFile.exists() ) {
            throw new RuntimeException(dataDirPath + File.separator + fileToUpgrade + " could not be found! The upgrader cannot continue.");
        }

        List<String> lines = new LinkedList<String>();
	    // Taken from the JVM running the upgrader; an unparseable string throws here, before any
	    // file is changed.
	    int majorJavaVersion = parseMajorJavaVersion(System.getProperty("java.version"));

        // A file with no version line counts as version 0 and gets every step; if several lines
        // match, the last one wins.
        int version = 0;
	    // Same expression as VERSION_PATTERN.
	    Pattern versionPattern = Pattern.compile("#VERSION[^:]*:\\s*(-?\\d+).*");

        try(BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(confFile),
                StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
	            Matcher m = versionPattern.matcher(line);
	            if( m.matches() ) {
		            version = Integer.parseInt(m.group(1));
	            }
                lines.add(line);
            }
        }

        // Now ship the file off to each of the upgraders as is appropriate.
        if( version < 2 ) {
            // The steps are cumulative and run in ascending order on one shared list, each seeing
            // the lines as the earlier ones left them; e.g. a version 9 file skips steps 2 to 9
            // and runs 10 through 13.
            upgradeToVersion2(lines);
        }

        if( version < 3 ) {
            upgradeToVersion3(lines);
        }

        if( version < 4 ) {
            upgradeToVersion4(lines);
        }

        if( version < 5 ) {
            // logsDir already ends with a separator (added in main), because upgradeToVersion5
            // appends "wrapper.log" directly to it.
            upgradeToVersion5(lines, dataDirPath, logsDir);
        }

        if( version < 6 ) {
            upgradeToVersion6(lines);
        }

	    if( version < 7 ) {
		    upgradeToVersion7(lines);
	    }

	    if( version < 8 ) {
		    upgradeToVersion8(lines);
	    }

	    if( version < 9 ) {
	    	upgradeToVersion9(lines);
	    }

	    if( version < 10 ) {
	    	// Both Java-dependent steps use the major version of the running JVM, e.g. 8 or 17.
	    	upgradeToVersion10(lines, majorJavaVersion);
	    }

	    if( version < 11 ) {
    		upgradeToVersion11(lines, majorJavaVersion);
	    }

        // For files already at 12 or later, upgradeJavaHome still runs on every upgrade with the
        // narrow pattern. It re-chooses the bundled runtime for the current machine and repeats
        // the java.command, auto_bits and classpath rewrites.
        if (version < 12) {
            upgradeToVersion12(lines, installDirPath, dataDirPath);
        } else {
        	upgradeJavaHome(lines, JAVA_SET_CORRECT_PATTERN);
        }

        if (version < 13) {
        	upgradeToVersion13(lines, installDirPath);
        }

	    // Rewrites every line matching VERSION_PATTERN to the current version; this has to follow
	    // all steps, because the version was read before any of them ran.
	    replace(lines, VERSION_PATTERN, "#VERSION - DO NOT MODIFY: " + CURRENT_VERSION);
        writeLines(confFile, lines);
    }

	/**
	 * Uses the broad pattern so any JAVA_HOME set line is rewritten regardless of its old value.
	 */
	static void upgradeJavaHome(List<String> lines){
    	upgradeJavaHome(lines, JAVA_SET_UPGRADE_PATTERN);
	}

    static void upgradeJavaHome(List<String> lines, Pattern javaSetPattern) {
	    // Reads the OS name and architecture from the running JVM; the four-argument overload
	    // takes them as parameters instead.
	    upgradeJavaHome(lines, javaSetPattern, System.getProperty("os.name"), System.getProperty("os.arch"));
    }

    static void upgradeJavaHome(List<String> lines, Pattern javaSetPattern, String os, String arch) {
        // Matches (#*)wrapper.java.command entries
	    Pattern filterPattern = Pattern.compile("[#]*wrapper\\.java\\.command=.*");
        // The first matching command line, commented or not, becomes this uncommented line and
        // later matches are removed through the iterator; if none exists, none is added.
        String cmdReplacement = "wrapper.java.command=%JAVA_HOME%/bin/java";

        // Ensure that only one java command is specified and that it is uncommented
        boolean foundCmd = false;
        ListIterator<String> i = lines.listIterator();
        while(i.hasNext()) {
            String l = i.next();
            Matcher m = filterPattern.matcher(l);
            if ( m.matches() ) {
                if (!foundCmd) {
                    i.set(cmdReplacement);
                    foundCmd = true;
                } else {
                    i.remove();
                }
            }
        }

        String osLower = os.toLowerCase();
        String archLower = arch.toLowerCase();

        // Order matters: the OS is checked before the architecture, so macOS on ARM gets jre-mac,
        // and "aarch64"/"arm64" come before plain "arm" because "arm64" contains "arm". E.g. Linux
        // with "aarch64" gives jre-aarch64, "arm" gives jre-arm32hf and "amd64" gives jre-nix.
        if( osLower.contains("windows") ) {
            // The replacement has no leading "#", so a matched line that was commented becomes
            // active.
            replace(lines, javaSetPattern, "set.JAVA_HOME=lib/runtime/jre-win");
        } else if( osLower.contains("os x") ) {
            replace(lines, javaSetPattern, "set.JAVA_HOME=lib/runtime/jre-mac");
        } else if( archLower.contains("aarch64") || archLower.contains("arm64") ) {
            replace(lines, javaSetPattern, "set.JAVA_HOME=lib/runtime/jre-aarch64");
        } else if (archLower.contains("arm") ) {
            replace(lines, javaSetPattern, "set.JAVA_HOME=lib/runtime/jre-arm32hf");
        } else {
            replace(lines, javaSetPattern, "set.JAVA_HOME=lib/runtime/jre-nix");
        }

	    // Comment out the active auto_bits option.
	    filterPattern = Pattern.compile("wrapper\\.java\\.additional\\.auto_bits=TRUE");
	    // Only the exact uncommented line matches, so a line already commented stays unchanged.
	    replace(lines, filterPattern, "#wrapper.java.additional.auto_bits=TRUE");

	    // Ensure newly moved jars are in the classpath.
	    filterPattern = Pattern.compile("wrapper\\.java\\.classpath.2=(?!lib/core/common).*");
	    // The lookahead skips a classpath.2 entry that already starts with lib/core/common, so a
	    // rerun adds nothing. The replacement holds "\n", so one list element is written by
	    // println as two lines.
	    replace(lines, filterPattern, "wrapper.java.classpath.2=lib/core/common/*\nwrapper.java.classpath.3=lib/core/gateway/*");
    }

    static void upgradeToVersion13(List<String> lines, String installDirPath) {
    	// Update the line in the .conf that the auto_bits change relates to.
    	Pattern p = Pattern.compile("#*wrapper\\.java\\.additional\\.auto_bits=TRUE");
	    Pattern excludePattern = Pattern.compile("wrapper\\.java\\.additional\\.auto_bits\\.macosx=.*");
    	String replacement = "#wrapper.java.additional.auto_bits=TRUE";
	    String additionalLine = "wrapper.java.additional.auto_bits.macosx=FALSE";
    	ListIterator<String> iter = lines.listIterator();
    	int idx = 0;

	    while(iter.hasNext()){
	    	String line = iter.next();
	    	Matcher m = p.matcher(line);
	    	if (m.matches()){
	    		iter.set(replacement);
	    		// Add in a new item if the next line is not the macosx item
			    if (idx+1 < lines.size()) {
				    String nextLine = lines.get(idx + 1);
				    Matcher m2 = excludePattern.matcher(nextLine);
				    if (!m2.matches()) {
					    iter.add(additionalLine);
				    }
			    }
	    		break;
	    	}
	    	idx++;
	    }
    	// Runs the Jython upgrade against the install directory, separately from the .conf lines.
    	JythonUpgrader.upgradeToVersion13(installDirPath);
	}

    /**
     * Runs the JAVA_HOME rewrite, web.xml, gateway.xml, then the flag removal; a missing
     * gateway.xml throws and aborts the upgrade before the .conf is written.
     */
    static void upgradeToVersion12(List<String> lines, String installDir, String dataDir) throws Exception {
	    upgradeJavaHome(lines);
	    upgradeWebXml(installDir);
	    updateGatewayXmlParams(dataDir);
	    // These names carry no "-XX:" prefix, so any form matches as a substring, e.g.
	    // "-XX:MaxPermSize=128m" or "-XX:-AggressiveOpts".
	    removeFlags(lines, removedFlagsVersion12);
    }

    static void upgradeToVersion11(List<String> lines, int majorJavaVersion) {
	    // Build list of active collectors
	    String g1gc = "-XX:+UseG1GC";
	    String concurrentMarkSweep = "-XX:+UseConcMarkSweepGC";

	    // Each uncommented line adds one entry per collector it contains, so one collector on two
	    // active lines counts twice.
	    List<String> possibleGCs = Arrays.asList(g1gc, concurrentMarkSweep, "-XX:+UseSerialGC", "-XX:+UseParNewGC");
	    List<String> activeGCs = new ArrayList<>();

	    for (String line : lines) {
		    for (String collector : possibleGCs) {
			    if(line.contains(collector) && !line.startsWith("#")){
				    activeGCs.add(collector);
			    }
		    }
	    }
	    // Remove all possible Collectors to avoid collisions
	    removeFlags(lines, possibleGCs);

	    // With no active collector, G1 is appended only for Java below 9; on 9 and above nothing
	    // is added.
	    if (activeGCs.isEmpty()) { // Add G1GC if no previously active collector was found and java version < 9
		    if(majorJavaVersion < 9){
		    	appendArgument(lines, g1gc);
		    }
	    } else if (activeGCs.size() == 1) { // If only one was used, just uncomment it
	    	String gc = activeGCs.iterator().next();
		    // Escapes "+" so the regex matches it literally, e.g. "-XX:+UseG1GC" becomes
		    // "-XX:\+UseG1GC".
		    Pattern p = Pattern.compile(gc.replaceAll("\\+", "\\\\+"));

		    if(majorJavaVersion < 9){ // Uncomment the collector commented out above
		    	// uncomment strips one leading "#" from every line containing the flag, including
		    	// lines that were already commented before this step.
		    	uncomment(lines, p);
		    } else if (!gc.equals(concurrentMarkSweep) && !gc.equals(g1gc)) {
		    	// We're >= 9 but the gc is neither UseG1GC or UseConcMarkSweep
		    	// So uncomment it
		    	uncomment(lines, p);

		    }
	    } else { // 2 or more collectors were used; all are now commented out, so run again
		    // All collector lines are now commented, so the recursive call finds none active and
		    // takes the empty branch (appending G1 below Java 9); it recurses only once.
		    upgradeToVersion11(lines, majorJavaVersion);
	    }
    }

	static void appendArgument(List<String> lines, String argument) {
		// insertionPoint ends at the last parameter line, commented or not, and argIndex holds the
		// index of the last uncommented one in file order. E.g. active 1 to 4 followed by
		// "#...5=-Xdebug" inserts "wrapper.java.additional.5=..." after the commented line. With
		// no parameter lines the new line goes first, as index 1.
		int insertionPoint = -1;
    	int argIndex = 0;
    	for(int i = 0; i<lines.size(); i++) {
    		String line = lines.get(i);
    		Matcher m = PARAMETER_PATTERN.matcher(line);
    		if( m.matches() ) {
    			insertionPoint = i;
    			if(!line.startsWith("#")){
    				argIndex = Integer.parseInt(m.group(1));
			    }
		    }
	    }
	    lines.add(insertionPoint+1, String.format("wrapper.java.additional.%d=%s", argIndex+1, argument));
    }

	static void upgradeToVersion10(List<String> lines, int majorJavaVersion) {
		// Java 8 or earlier re-enables commented CMS lines; later versions comment out any active
		// ones.
		if(majorJavaVersion <= 8) {
			// Matches only lines whose value is exactly the CMS flag; uncomment then strips one
			// leading "#".
			Pattern filterPattern = Pattern.compile("#*wrapper\\.java\\.additional.\\d+=(-XX:\\+UseConcMarkSweepGC)");
			uncomment(lines, filterPattern);
		} else {
			removeFlags(lines, Collections.singletonList("-XX:+UseConcMarkSweepGC"));
		}
	}

	static int parseMajorJavaVersion(String version) throws Exception {
		// Splits on ".", "-", "_" and "+". E.g. "1.8.0_292" has first part 1, so the second part
		// gives 8; "11.0.2" gives 11; "21-ea" gives 21. Any parse failure is rethrown with the
		// input text.
		String[] versionSplit = version.split("[.\\-_+]");
		try {
			int first = Integer.parseInt(versionSplit[0]);
			if (first != 1) {
				return first;
			}
			return Integer.parseInt(versionSplit[1]);
		} catch (Exception e) {
			throw new Exception(String.format("Unable to parse Java Version string: '%s', '%s'", version, e.getMessage()));
		}
	}

	static void upgradeToVersion9(List<String> lines) {
		removeFlags(lines, removedFlagsVersion9);
	}

	static void upgradeToVersion8(List<String> lines) {
		removeFlags(lines, removedFlagsVersion8);
	}

	/**
	 * For each line, the first flag it contains decides: a line starting with "#" is left alone,
	 * otherwise one "#" is prefixed. Later flags are not checked for that line.
	 */
	static void removeFlags(List<String> lines, List<String> flags) {
		ListIterator<String> iter = lines.listIterator();
		while(iter.hasNext()){
			String line = iter.next();
			for(String flag : flags){
				if(line.contains(flag)){
					if(line.startsWith("#")){
						break;
					}
					String newLine = "#" + line;
					iter.set(newLine);
					break;
				}
			}
		}
	}

	/**
	 * classpath.1 and .2 are set to fixed jars, and every other line starting with
	 * "wrapper.java.classpath" is removed. This also removes the higher entries added in version
	 * 2, while commented classpath lines are kept.
	 */
	static void upgradeToVersion7(List<String> lines) {

	    ListIterator<String> iter = lines.listIterator();
	    while(iter.hasNext()) {
		    String line = iter.next();
            if( line.startsWith("wrapper.java.classpath.1=") ) {
                iter.set("wrapper.java.classpath.1=lib/wrapper.jar");
            } else if( line.startsWith("wrapper.java.classpath.2=") ) {
                iter.set("wrapper.java.classpath.2=lib/catapult.jar");
            } else if( line.startsWith("wrapper.java.classpath") ) {
                iter.remove();
            }
	    }
	}


	private static void upgradeToVersion6(List<String> lines) {
		for( String line : lines ) {
			if( line.contains("wrapper.jvm_exit.timeout") )
				break;
		}

		// The three lines are appended at the very end of the file.
		lines.add("");
		lines.add("# Set this value to TRUE to allow ignition.conf to be reloaded when the JVM is restarted");
		lines.add( "wrapper.restart.reload_configuration=TRUE" );
	}


    private static void upgradeToVersion5(List<String> lines, String dataDirPath, String logsDirPath) {

        // logsDirPath ends with a separator, e.g. "/var/log/app/" gives
        // "wrapper.logfile=/var/log/app/wrapper.log".
        Pattern jarPattern = Pattern.compile( "wrapper.logfile=./wrapper.log" );
        replace( lines, jarPattern, "wrapper.logfile=" + logsDirPath + "wrapper.log" );

        // The commented debug options move from indexes 6 and 7 to 8 and 9, freeing 6 and 7 for
        // the lines inserted below.
        Pattern debugOptionPattern = Pattern.compile( "#wrapper.java.additional.6=-Xdebug" );
        replace( lines, debugOptionPattern, "#wrapper.java.additional.8=-Xdebug" );

        debugOptionPattern = Pattern.compile( "#wrapper.java.additional.7=-Xrunjdwp:transport=dt_socket,server=y,suspend=n,address=8000" );
        replace( lines, debugOptionPattern, "#wrapper.java.additional.9=-Xrunjdwp:transport=dt_socket,server=y,suspend=n,address=8000" );

        // Find the right place to insert the data key
        int currentLineNum = 0;
        // Counts lines up to the first one containing "wrapper.java.additional.5=", so the new
        // lines go directly after it.
        for( String line : lines ) {
            if( line.contains("wrapper.java.additional.5=") ) {
                break;
            }
            currentLineNum++;
        }

        // The data directory is wrapped in quotes and index 6 is marked with stripquotes=TRUE;
        // index 7 adds a fixed system property.
        lines.add( currentLineNum + 1, "wrapper.java.additional.6=-Ddata.dir=\"" + dataDirPath + "\"" );
        lines.add( currentLineNum + 2, "wrapper.java.additional.6.stripquotes=TRUE" );
        lines.add( currentLineNum + 3, "wrapper.java.additional.7=-Dorg.apache.catalina.loader.WebappClassLoader.ENABLE_CLEAR_REFERENCES=false" );

    }


    /**
     * Adds the <code>wrapper.on_exit.default</code> and <code>wrapper.on_exit.2</code> lines before the
     * "Out Of Memory detection" section. An exit code of 2 restarts the JVM; any other exit code
     * shuts the wrapper down.
     *
     */
    private static void upgradeToVersion4(List<String> lines) {
        
        // Finds the first line containing "Out Of Memory detection"; if none exists, the count
        // equals the list size and the lines are appended at the end.
        int currentLineNum = 0;
        for( String line : lines ){
            if( line.contains("Out Of Memory detection") ) {
                break;
            }
            currentLineNum++;
        }

        // Inserted at the found index, so the three lines come before the marker line, with a
        // blank line between them.
        lines.add( currentLineNum, "wrapper.on_exit.default=SHUTDOWN" );
        lines.add( currentLineNum + 1, "wrapper.on_exit.2=RESTART" );
        lines.add( currentLineNum + 2, "");
    }


    /**
     * Modifies the following:
     * wrapper.logfile.maxsize: from 0 to 10m
     * wrapper.logfile.maxfiles: from 0 to 5
     * wrapper.check.deadlock: comment out
     * wrapper.filter.*: comment out
     *
     * @param lines the list of lines to modify
     */
    private static void upgradeToVersion3(List<String> lines) {
        // Full-match patterns: only a value of exactly 0 is changed, and other sizes or counts are
        // kept.
        Pattern maxSizePattern = Pattern.compile("wrapper\\.logfile\\.maxsize=0");
        replace(lines, maxSizePattern, "wrapper.logfile.maxsize=10m" );

        Pattern maxFilesPattern = Pattern.compile("wrapper\\.logfile\\.maxfiles=0");
        replace(lines, maxFilesPattern, "wrapper.logfile.maxfiles=5" );

        // Only uncommented lines match, because matching starts at "wrapper"; each gets one "#"
        // prefixed.
        Pattern deadlockPattern = Pattern.compile("wrapper\\.check\\.deadlock(.*)");
        comment(lines, deadlockPattern);

        Pattern filterPattern = Pattern.compile("wrapper\\.filter\\.(.*)");
        comment(lines, filterPattern);
    }

    /**
     * Uses matches(), so the pattern must cover the whole line; every matching line gets the same
     * replacement text.
     */
    private static void replace(List<String> lines, Pattern p, String replacement) {
        ListIterator<String> iter = lines.listIterator();
        while( iter.hasNext() ) {
            String line = iter.next();
            Matcher m = p.matcher(line);
            if( m.matches() ) {
                iter.set(replacement);
            }
        }
    }

    /**
     * Full-line match like replace; the original line is kept after a leading "#".
     */
    private static void comment(List<String> lines, Pattern p) {
        ListIterator<String> iter = lines.listIterator();
        while( iter.hasNext() ) {
            String line = iter.next();
            Matcher m = p.matcher(line);
            if( m.matches() ) {
                iter.set("#" + line);
            }
        }
    }

	/**
	 * Unlike replace and comment, uses find(), so the pattern may match anywhere in the line; only
	 * one leading "#" is removed.
	 */
	private static void uncomment(List<String> lines, Pattern p) {
		ListIterator<String> iter = lines.listIterator();
		while (iter.hasNext()) {
			String line = iter.next();
			Matcher m = p.matcher(line);
			if (m.find()) {
				iter.set(line.replaceFirst("^#", ""));
			}
		}
	}

    /**
     * Truncates and rewrites the file in UTF-8; println ends each line with the platform line
     * separator.
     */
    private static void writeLines(File file, List<String> lines) throws IOException {
        try(OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8) ) {
            PrintWriter out = new PrintWriter(writer);
            for( String lineToWrite : lines ) {
                out.println(lineToWrite);
            }
        }
    }

    /**
     * Rewrites the wrapper.java.additional parameters, adding the mandatory JVM switches, and
     * replaces the wrapper.java.classpath entries.
     */
    private static void upgradeToVersion2(List<String> lines) throws Exception {
        // Every parameter line, active or commented, is removed and renumbered from 1 at the first
        // one's position. Missing mandatory flags come first, then active values, then commented
        // ones. E.g. active "-Xmx512m" and "-XX:+UseConcMarkSweepGC" with commented "-Xdebug" give
        // 1 to 4 as the other mandatory flags, 5 "-Xmx512m", 6 CMS and 7 "#...=-Xdebug".
        int insertionPoint = -1;

        List<String> existingComments = new ArrayList<String>();
        List<String> existing = new ArrayList<String>();

        int i = 0;
        Iterator<String> iter = lines.iterator();

        while( iter.hasNext() ) {
            String line = iter.next();
            Matcher m = PARAMETER_PATTERN.matcher(line);

            if( m.matches() ) {
                // i counts removed lines too, but only the first match's index is kept and nothing
                // before it is removed, so that index stays valid after the removals.
                if( insertionPoint == -1 )
                    insertionPoint = i;

                String arg = m.group(2);
                if( !line.startsWith("#") ) {
                    // Duplicate active values are dropped, while duplicate commented values are
                    // all kept.
                    if( !existing.contains(arg) )
                        existing.add(arg);
                } else {
                    existingComments.add(arg);
                }
                iter.remove();
            }

            i++;
        }

        if( insertionPoint == -1 ) {
            // With no parameter lines the upgrade aborts here, before anything is written.
            throw new Exception("Unable to find insertion point for .conf file v0-v1 upgrade.");
        }

        // Add the mandatory parameters that are not already present
        int idx = 1;
        for( String param: Arrays.asList("-XX:PermSize=64m", "-XX:MaxPermSize=128m","-XX:+UseConcMarkSweepGC",
                                            "-XX:+CMSClassUnloadingEnabled","-XX:+CMSPermGenSweepingEnabled")) {

            if( !existing.contains(param) ) {
                lines.add(insertionPoint++, String.format("wrapper.java.additional.%d=%s", idx++, param));
            }
        }
        // Put the rest of the existing non-comment parameters in
        for( String param: existing ) {
            lines.add(insertionPoint++, "wrapper.java.additional." + (idx++) + "=" + param);
        }
        // And put the existing comment parameters in at the end
        for( String param: existingComments ) {
            lines.add(insertionPoint++, "#wrapper.java.additional." + (idx++) + "=" + param);
        }

        /*
         * Part 2: remove the existing wrapper.java.classpath params and add the new ones in their place
         */
        Pattern p = Pattern.compile("#?wrapper\\.java\\.classpath\\.\\d+=.*");

        // Second pass, same approach: every classpath line, commented or not, is removed and a
        // fixed list of twelve jars numbered 1 to 12 is inserted at the first one's position;
        // upgradeToVersion7 later keeps only entries 1 and 2.
        insertionPoint = -1;

        i = 0;
        Iterator<String> iter1 = lines.iterator();

        while( iter1.hasNext() ) {
            String line = iter1.next();
            Matcher m = p.matcher(line);

            if( m.matches() ) {
                if( insertionPoint == -1 )
                    insertionPoint = i;
                iter1.remove();
            }

            i++;
        }

        if( insertionPoint == -1 ) {
            throw new Exception("Unable to find insertion point for .conf file v1-v2 upgrade.");
        }

        idx = 1;
        String template = "wrapper.java.classpath.%d=./lib/%s";
        lines.add(insertionPoint++, String.format(template, idx++, "wrapper.jar"));
        lines.add(insertionPoint++, String.format(template, idx++, "annotations-api.jar"));
        lines.add(insertionPoint++, String.format(template, idx++, "catalina.jar"));
        lines.add(insertionPoint++, String.format(template, idx++, "catapult.jar"));
        lines.add(insertionPoint++, String.format(template, idx++, "el-api.jar"));
        lines.add(insertionPoint++, String.format(template, idx++, "log4j-1.2.15-min.jar"));
        lines.add(insertionPoint++, String.format(template, idx++, "servlet-api.jar"));
        lines.add(insertionPoint++, String.format(template, idx++, "slf4j-api-1.5.3.jar"));
        lines.add(insertionPoint++, String.format(template, idx++, "slf4j-log4j12-1.5.3.jar"));
        lines.add(insertionPoint++, String.format(template, idx++, "tomcat-coyote.jar"));
        lines.add(insertionPoint++, String.format(template, idx++, "tomcat-juli.jar"));
        // The last entry leaves idx and insertionPoint unchanged, since neither is used after it.
        lines.add(insertionPoint, String.format(template, idx, "mail.jar"));
    }
}
