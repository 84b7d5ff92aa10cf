/*
 * Brings a launch configuration file and related XML files up to the current format, one numbered
 * step at a time. main picks the work from its arguments. A .conf file in the data directory is
 * read into a list of lines, and its #VERSION marker decides which upgradeToVersionN steps run, in
 * ascending order. The parameters are then renumbered, the marker is reset and the list is written
 * back. The other choice moves port entries from config.xml into gateway.xml. Each step edits the
 * shared in-memory list in place through small helpers that replace, comment, uncomment or append
 * lines, so later steps see earlier edits; some steps also rewrite web.xml or gateway.xml on disk,
 * and the logging configuration's time pattern is updated after either path.
 */
package com.garvozo.ignition.common.upgrader;

import com.garvozo.ignition.common.util.SecurePathUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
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
 * Utility to update {@code ignition.conf} files between versions.
 */
public final class Upgrader {

    /**
     * Stamped into the version marker after a .conf upgrade; a file already at or above it runs no
     * numbered step, only the JAVA_HOME check, but is still cleaned up and rewritten.
     */
    private static final int CURRENT_VERSION = 17;

    /**
     * The %s is "#" or empty for a commented or active line, and %d is the one-based index; e.g.
     * ("#", 3, "-Xdebug") gives "#wrapper.java.additional.3=-Xdebug".
     */
    private static final String JAVA_ADDITIONAL_FORMAT = "%swrapper.java.additional.%d=%s";

    /**
     * Group 1 is the signed number after the first colon; "#VERSION - DO NOT MODIFY: 12" yields
     * 12.
     */
    private static final Pattern VERSION_PATTERN = Pattern.compile("#VERSION[^:]*:\\s*(-?\\d+).*");
    /**
     * Group 1 is the index and group 2 the value; at most one leading "#" and no spaces are
     * accepted, and non-numeric keys such as auto_bits do not match.
     */
    private static final Pattern PARAMETER_PATTERN = Pattern.compile("#?wrapper\\.java\\.additional\\.(\\d+)=(.*)");
    /**
     * Same shape as PARAMETER_PATTERN for library path entries, used to find the last index so a
     * new entry can follow it.
     */
    private static final Pattern JAVA_LIBRARY_PATTERN = Pattern.compile("#?wrapper\\.java\\.library\\.path\\.(\\d+)=(.*)");

    /**
     * Looser than PARAMETER_PATTERN: group 1 captures an optional comment mark with whitespace
     * around it, so "  # wrapper.java.additional.4=x" counts as commented; group 3 is the value.
     */
    public static final Pattern JAVA_ADDITIONAL_PATTERN = Pattern.compile("(\\s*#\\s*)?wrapper\\.java\\.additional\\.(\\d+)=(.*)");

    /**
     * Matches a JAVA_HOME setting with any value, commented by any number of "#", so an upgrade
     * rewrites whatever value was there.
     */
    public static final Pattern JAVA_SET_UPGRADE_PATTERN = Pattern.compile("[#]*set\\.JAVA_HOME=.*");
    /**
     * Matches only the bundled runtime paths, so a custom JAVA_HOME value survives the check made
     * for files already at version 12 or later, while a known path is rewritten for the current OS
     * and uncommented.
     */
    public static final Pattern JAVA_SET_CORRECT_PATTERN = Pattern.compile("[#]*set\\.JAVA_HOME=lib/runtime/jre-(nix|win|mac|aarch64|arm32hf)");

    /**
     * Group 1 keeps the indentation; the whole line must be only the element holding a decimal
     * value.
     */
    private static final Pattern MAX_FILE_SIZE_PATTERN = Pattern.compile("^(\\s*)<max-file-size>(\\d+)</max-file-size>\\s*$");
    /**
     * 128 MiB, 134217728 bytes; smaller max-file-size values are raised to it and larger ones are
     * kept.
     */
    private static final long TARGET_MAX_FILE_SIZE = 128L * 1024L * 1024L;

    private static final String CONFIG_XML = "config.xml";

    /**
     * Flags commented out by the version 8 step; matched by substring, so a longer flag containing
     * one of these is also commented.
     */
    static final List<String> removedFlagsVersion8 = Arrays.asList("-XX:+CMSParPromoteBlocksToClaim",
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
                                                                   "-XX:+TLEThreadRatio");

    static final List<String> removedFlagsVersion9 = Arrays.asList("-XX:-UseParNewGC",
                                                                   "-XX:+UseConcMarkSweepGC",
                                                                   "-Xincgc",
                                                                   "-XX:+UseCMSCompactAtFullCollection",
                                                                   "-XX:+CMSFullGCsBeforeCompaction",
                                                                   "-XX:+UseCMSCollectionPassing");

    /**
     * Bare names matched by substring: "PermSize" also catches "-XX:PermSize=64m" and
     * "-XX:MaxPermSize=128m".
     */
    static final List<String> removedFlagsVersion12 = Arrays.asList("AggressiveOpts",
        "UnlockCommercialFeatures",
        "LogCommercialFeatures",
        "PermSize",
        "MaxPermSize",
        "CMSClassUnloadingEnabled",
        "CMSPermGenSweepingEnabled",
        "PrintGCDateStamps",
        "PrintGCTimeStamps");

    /**
     * Appended in this order by the version 14 step; each one takes the next index after the last
     * active parameter.
     */
    static final List<String> addedJvmArgsVersion14 = List.of(
        "--add-opens=java.base/java.lang=ALL-UNNAMED",
        "--add-opens=java.base/java.security.cert=ALL-UNNAMED",
        "--add-opens=java.base/java.util=ALL-UNNAMED",
        "--add-opens=java.base/jdk.internal.misc=ALL-UNNAMED"
    );

    static final List<String> addJavaLibraryPathsVersion14 = List.of(
        "lib/core/gateway"
    );

    static final List<String> addedJvmArgsVersion15 = List.of(
        "--add-opens=java.base/java.io=ALL-UNNAMED"
    );

    /**
     * Expects install, data and logs directories, plus an optional fourth argument of the form
     * file=NAME that defaults to ignition.conf. Exit status is 0 on success and 1 on any failure
     * or on an unknown file name. The logging configuration in the data directory is upgraded
     * after either branch, so it must exist for a successful run.
     */
    public static void main(String[] args) {
        if (args.length < 3) {
            System.err.println("Usage: Upgrader \"path/to/installdir\" \"path/to/datadir\" \"path/to/logsdir\" [file=ignition.conf]|[file=config.xml]");
            return;
        }

        String path = args[0];
        String dataDirPath = args[1];
        String logsDirPath = args[2];

        String fileToUpgrade = null;
        if (args.length > 3) {
            String arg3 = args[3];
            // Only the piece after the first "=" is used; "file=config.xml" gives "config.xml".
            String[] arg3Split = arg3.split("=");
            fileToUpgrade = arg3Split[1];
        } else {
            fileToUpgrade = "ignition.conf";
        }

        if (!path.endsWith(File.separator)) {
            path = path + File.separator;
        }

        // upgradeToVersion5 joins this directly with "wrapper.log", so the separator must already
        // be present.
        if (!logsDirPath.endsWith(File.separator)) {
            logsDirPath = logsDirPath + File.separator;
        }

        try {
            // config.xml is read from the install directory and its ports are moved into the data
            // directory's gateway.xml; any other name ending in .conf is taken as a launch file in
            // the data directory.
            if (CONFIG_XML.equals(fileToUpgrade)) {
                removeConfigXML(path, dataDirPath);
            } else if (fileToUpgrade.endsWith(".conf")) {
                upgradeLaunchFile(path, dataDirPath, logsDirPath, fileToUpgrade);
            } else {
                System.err.println("File " + fileToUpgrade + " was not found in the actions for this upgrader!");
                System.exit(1);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
            System.exit(1);
        }

        try {
            // Runs after either branch; an unreadable file is reported and ends the run with
            // status 1.
            upgradeLogbackXml(Path.of(dataDirPath, "logback.xml"));
        }
        catch (Exception ex) {
            ex.printStackTrace();
            System.exit(1);
        }

        System.exit(0);
    }

    /**
     * Expects the data directory and throws if gateway.xml is missing there. Every key attribute
     * starting with "catapult." gets the "gateway." prefix instead, and the file is rewritten even
     * when nothing changed.
     */
    public static void updateGatewayXmlParams(String path) throws Exception {
        // The trailing separator is stripped so that exactly one is placed before the file name.
        if (path.endsWith(File.separator)) {
            path = path.substring(0, path.length() -1);
        }

        File gatewayFile = new File(path + File.separator + "gateway.xml");
        if (!gatewayFile.exists()) {
            throw new RuntimeException(path + File.separator + "gateway.xml could not be found! The upgrader cannot continue.");
        }

        List<String> lines = new LinkedList<>();

        try (var reader = new BufferedReader(new InputStreamReader(new FileInputStream(gatewayFile),
                                                                       StandardCharsets.UTF_8))) {
            String l;
            while ((l = reader.readLine()) != null) {
                lines.add(l);
            }
        }

        var iter = lines.listIterator();
        while (iter.hasNext()) {
            var l = iter.next();
            if (l.contains("key=\"catapult.")) {
                var replacement = l.replace("key=\"catapult.", "key=\"gateway.");
                iter.set(replacement);
            }
        }

        writeLines(gatewayFile, lines);
    }

    /**
     * Collects both port lines from config.xml. If a key appears on more than one line, the last
     * one wins, and a key that never appears stays null and is not added. "catapult.sslport" does
     * not contain "catapult.port", so the two checks never catch the same line.
     */
    public static void removeConfigXML(String basePath, String dataDirPath) throws Exception {
        if (!basePath.endsWith(File.separator)) {
            basePath += File.separator;
        }
        if (!dataDirPath.endsWith(File.separator)) {
            dataDirPath += File.separator;
        }

        File configXML = new File(basePath + CONFIG_XML);
        File gatewayXML = new File(dataDirPath + "gateway.xml");

        String catapultPortLine = null;
        String catapultSslPortLine = null;

        try (var configXmlReader = new BufferedReader(new InputStreamReader(new FileInputStream(configXML),
                                                                            StandardCharsets.UTF_8))) {
            String configXmlLine;
            while ((configXmlLine = configXmlReader.readLine()) != null) {
                if (configXmlLine.contains("catapult.port")) {
                    catapultPortLine = configXmlLine;
                } else if (configXmlLine.contains("catapult.sslport")){
                    catapultSslPortLine = configXmlLine;
                }
            }
        }
        // gateway.xml is taken from the data directory; a missing config.xml or gateway.xml makes
        // the FileInputStream throw FileNotFoundException.
        upgradeGatewayXML(gatewayXML, catapultPortLine, catapultSslPortLine);
    }

    /**
     * Migrate the "ports" from "config.xml" to "gateway.xml".
     *
     * @param gatewayXML the xml file to write contents to
     * @param portXML the line from config.xml with http port
     * @param sslPortXML the line from config.xml with https port
     */
    public static void upgradeGatewayXML(File gatewayXML, String portXML, String sslPortXML) throws Exception {
        // Stays true only while no line mentions the port key; once one is found, reading stops
        // and the file is left untouched, so running the migration a second time adds nothing.
        boolean isPre73 = true;
        List<String> lines = new LinkedList<>();
        try (var gatewayXmlReader = new BufferedReader(new InputStreamReader(new FileInputStream(gatewayXML),
                                                                             StandardCharsets.UTF_8))) {
            String line;
            while ((line = gatewayXmlReader.readLine()) != null) {
                if (line.contains("catapult.port")) {
                    isPre73 = false;
                    break;
                } else if (line.contains("</properties>")) {
                    // The two port lines go just before each closing properties tag. They are
                    // added exactly as read from config.xml; one that config.xml lacked is left out.
                    if (portXML != null) {
                        lines.add(portXML);
                    }
                    if (sslPortXML != null) {
                        lines.add(sslPortXML);
                    }
                }
                // The closing tag itself follows the inserted lines, so every original line is
                // kept.
                lines.add(line);
            }
        }
        if (isPre73) {
            writeLines(gatewayXML, lines);
        }
    }


    /**
     * Renames old class names in the install directory's web.xml and skips a missing file. Each
     * line gets at most one rename, the first that matches in the order filter, app, module
     * servlet, data servlet, and the file is written only if something changed.
     */
    public static void upgradeWebXml(String installDirPath) throws Exception {
        String filterClass="com.garvozo.ignition.gateway.bootstrap.SRFilter";
        String newFilterClass="com.garvozo.ignition.gateway.bootstrap.GatewayFilter";

        String appClass="com.garvozo.ignition.gateway.SRContext";
        String newAppClass="com.garvozo.ignition.gateway.web.IgnitionWebAppImpl";

        String moduleServlet = "com.garvozo.ignition.gateway.bootstrap.ResourceServlet";
        String newModuleServlet = "com.garvozo.ignition.gateway.modules.ResourceServlet";

        String dataRoutes = "com.garvozo.ignition.gateway.bootstrap.DataServlet";
        String newDataRoutes = "com.garvozo.ignition.gateway.dataroutes.DataServlet";

        File webXml = new File(installDirPath +"/webserver/webapps/main/WEB-INF/web.xml");
        if (!webXml.exists()) {
            return;
        }

        boolean doSave = false;
        List<String> lines = new LinkedList<>();
        try (var reader = new BufferedReader(new InputStreamReader(new FileInputStream(webXml), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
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

        if (doSave) {
            writeLines(webXml, lines);
        }
    }

    /**
     * Update the log pattern from "HH:mm:ss,SSS" TO "HH:mm:ss.SSS"
     */
    public static void upgradeLogbackXml(Path logbackXmlPath) throws IOException {
        // A read failure is rewrapped with the path so that main can print it; the file is
        // rewritten only when a pattern was changed.
        boolean doSave = false;
        List<String> lines;
        try {
            lines = Files.readAllLines(logbackXmlPath, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IOException(String.format(
                "Logging configuration file '%s' could not be read! The upgrader cannot continue. ",
                logbackXmlPath), e);
        }

        doSave = upgradeLogbackPattern(lines);

        if (doSave) {
            writeLines(logbackXmlPath.toFile(), lines);
        }
    }

    /**
     * One parameter line: whether it was commented, its value without the key, and the
     * non-parameter lines found between it and the previous parameter, which move together with
     * it.
     */
    record JavaAdditionalParam(boolean isCommentedOut, String paramValue, List<String> linesAbove) {}

    /**
     * Cleans up "wrapper.java.additional.XX" lines. The lines between them are kept with the parameter below them,
     * and all indexes are renumbered to have no gaps.
     *
     * @param lines The list of lines in the "ignition.conf" file.
     * @return List of lines that have been cleaned up.
     */
    public static List<String> cleanupJavaAdditionalLines(List<String> lines) {
        // Works in two passes. The first copies non-parameter lines to updatedLines and records
        // each parameter in file order; lines lying between two parameters are taken back out of
        // updatedLines and attached to the later one. The second emits each parameter's attached
        // lines, then the parameter renumbered from 1, and splices the block in where the first
        // parameter stood. Example: A, additional.1=x, C, #additional.5=y, B gives A,
        // additional.1=x, C, #additional.2=y, B; lines after the last parameter stay where they
        // were.
        List<String> updatedLines = new ArrayList<>();

        int javaAdditionalFirst = -1;
        int javaAdditionalIdx = -1;
        List<JavaAdditionalParam> javaAdditionalParams = new ArrayList<>();

        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);

            Matcher matcher = JAVA_ADDITIONAL_PATTERN.matcher(line);

            if (matcher.matches()) {
                if (javaAdditionalFirst == -1) {
                    javaAdditionalFirst = i;
                }

                String commentChar = matcher.group(1);
                String paramValue = matcher.group(3);

                List<String> linesAbove = new ArrayList<>();

                if (javaAdditionalIdx != -1) {
                    // Count of non-parameter lines since the previous parameter; two consecutive
                    // parameters give 0.
                    int gap = i - javaAdditionalIdx - 1;
                    if (gap > 0) {
                        for (int j = i - gap; j < i; j++) {
                            linesAbove.add(lines.get(j));
                            // lastIndexOf finds the copy that was just appended, since these lines
                            // were the most recent additions, even if the same text appears
                            // earlier in the file.
                            updatedLines.remove(updatedLines.lastIndexOf(lines.get(j)));
                        }
                    }
                }

                javaAdditionalParams.add(new JavaAdditionalParam(commentChar != null, paramValue, linesAbove));

                javaAdditionalIdx = i;
            } else {
                updatedLines.add(line);
            }
        }

        // Create a new list with capacity equal to amount of "wrapper.java.additional" params
        List<String> cleanedParams = new ArrayList<>(javaAdditionalParams.size());
        for (int i = 0; i < javaAdditionalParams.size(); i++) {
            JavaAdditionalParam line = javaAdditionalParams.get(i);

            if (!line.linesAbove.isEmpty()) {
                cleanedParams.addAll(line.linesAbove);
            }

            if (line.isCommentedOut()) {
                cleanedParams.add(String.format(JAVA_ADDITIONAL_FORMAT, "#", i + 1, line.paramValue));
            } else {
                cleanedParams.add(String.format(JAVA_ADDITIONAL_FORMAT, "", i + 1, line.paramValue));
            }
        }

        // The first parameter's index in the input equals its position in updatedLines, because
        // nothing before it was removed.
        updatedLines.addAll(javaAdditionalFirst, cleanedParams);

        return updatedLines;
    }

    /**
     * Replace the pattern in the first line that contains it before a closing pattern tag.
     * "[%d{HH:mm:ss,SSS}]"
     * -> "[%d{HH:mm:ss.SSS}]"
     *
     * @param lines lines of 'logback.xml'
     * @return true if modifications were performed
     */
    static boolean upgradeLogbackPattern(List<String> lines) {
        // The lookahead requires "</pattern>" later on the same line, so timestamps outside a
        // pattern element are ignored.
        var searchPattern = Pattern.compile("\\[%d\\{HH:mm:ss,SSS}](?=.*?</pattern>)");
        var replacement = "[%d{HH:mm:ss.SSS}]";

        boolean doSave = false;
        var iter = lines.listIterator();
        while (iter.hasNext()) {
            String line = iter.next();
            Matcher matcher = searchPattern.matcher(line);

            if (matcher.find()) {
                // replaceAll changes every occurrence on that line, but the break leaves all later
                // lines as they are.
                iter.set(line.replaceAll(searchPattern.pattern(), replacement));
                doSave = true;
                break;
            }
        }

        return doSave;
    }

    /**
     * Reads the .conf file from the data directory and takes the last #VERSION marker found, or 0
     * if there is none. It runs every step above that number in ascending order on the shared line
     * list, renumbers the additional parameters, stamps CURRENT_VERSION and overwrites the file. A
     * missing file throws before anything is changed.
     */
    public static void upgradeLaunchFile(String installDirPath,
                                         String dataDirPath,
                                         String logsDir,
                                         String fileToUpgrade) throws Exception {
        // The trailing separator is stripped so that exactly one is placed before the file name;
        // steps get the path without it.
        if (dataDirPath.endsWith(File.separator)) {
            dataDirPath = dataDirPath.substring(0, dataDirPath.length() -1);
        }

        File confFile = new File(dataDirPath + File.separator + fileToUpgrade);
        if (!confFile.exists()) {
            throw new RuntimeException(dataDirPath + File.separator + fileToUpgrade + " could not be found! The upgrader cannot continue.");
        }

        List<String> lines = new LinkedList<>();

        // Taken from the JVM running this code and used by the collector choices in steps 10 and
        // 11.
        int majorJavaVersion = parseMajorJavaVersion(System.getProperty("java.version"));

        int version = 0;

        Pattern versionPattern = Pattern.compile("#VERSION[^:]*:\\s*(-?\\d+).*");

        try (var reader = new BufferedReader(new InputStreamReader(new FileInputStream(confFile),
                                                                       StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                Matcher m = versionPattern.matcher(line);
                if (m.matches()) {
                    // A later marker overrides an earlier one.
                    version = Integer.parseInt(m.group(1));
                }
                lines.add(line);
            }
        }

        // Every check compares against the original version, so a file at version 4 runs steps 5
        // through 17 in turn, each seeing the lines left by the previous ones.
        if (version < 2) {
            upgradeToVersion2(lines);
        }
        if (version < 3) {
            upgradeToVersion3(lines);
        }
        if (version < 4) {
            upgradeToVersion4(lines);
        }
        if (version < 5) {
            upgradeToVersion5(lines, dataDirPath, logsDir);
        }
        if (version < 6) {
            upgradeToVersion6(lines);
        }
        if (version < 7) {
            upgradeToVersion7(lines);
        }
        if (version < 8) {
            upgradeToVersion8(lines);
        }
        if (version < 9) {
            upgradeToVersion9(lines);
        }
        if (version < 10) {
            upgradeToVersion10(lines, majorJavaVersion);
        }
        if (version < 11) {
            upgradeToVersion11(lines, majorJavaVersion);
        }
        if (version < 12) {
            upgradeToVersion12(lines, installDirPath, dataDirPath);
        } else {
            // Already at version 12 or later; only make sure the JAVA_HOME path is set correctly.
            upgradeJavaHome(lines, JAVA_SET_CORRECT_PATTERN);
        }
        if (version < 13) {
            upgradeToVersion13(lines, installDirPath);
        }
        if (version < 14) {
            upgradeToVersion14(lines);
        }
        if (version < 15) {
            upgradeToVersion15(lines);
        }
        if (version < 16) {
            upgradeToVersion16(lines);
        }

        if (version < 17) {
            upgradeToVersion17(lines, installDirPath);
        }

        // Cleanup the "wrapper.java.additional" lines to prevent holes and ensure correct formatting
        lines = cleanupJavaAdditionalLines(lines);

        // Every line matching the marker is overwritten; a file without a marker line gains none.
        replace(lines, VERSION_PATTERN, "#VERSION - DO NOT MODIFY: " + CURRENT_VERSION);

        writeLines(confFile, lines);
    }

    /**
     * Upgrade form: a JAVA_HOME line is rewritten whatever its value.
     */
    static void upgradeJavaHome(List<String> lines) {
        upgradeJavaHome(lines, Upgrader.JAVA_SET_UPGRADE_PATTERN);
    }

    static void upgradeJavaHome(List<String> lines, Pattern javaSetPattern) {
        // Uses the OS name and architecture reported by the running JVM.
        upgradeJavaHome(lines, javaSetPattern, System.getProperty("os.name"), System.getProperty("os.arch"));
    }

    /**
     * Upgrade how the java.home is set and use JAVA_HOME to set the java.command in the ignition.conf.
     * @param lines the list of lines that will be updated.
     * @param javaSetPattern On Upgrade, it will find the pattern OS level does not matter: [commented out]set.JAVA_HOME
     *                       On Install, it will find the pattern with OS level: [commented out]set.JAVA_HOME=lib/runtime/jre-OS
     *                       If the pattern is [commented out]set.JAVA_HOME, we replace it to set.JAVA_HOME=lib/runtime/jre-{os-based-value}
     *                       Else if it is set to [commented out]set.JAVA_HOME=lib/runtime/jre-OS, it just updates the [commented out] values if needed.
     * @param os The operating system used.
     * @param arch The architecture value used.
     */
    static void upgradeJavaHome(List<String> lines, Pattern javaSetPattern, String os, String arch) {
        // remove excess "wrapper.java.command" entries and set to "%JAVA_HOME%/bin/java"
        Pattern filterPattern = Pattern.compile("[#]*wrapper\\.java\\.command=.*");
        // The first command line found, commented or not, becomes the single active one, and every
        // later one is removed.
        String cmdReplacement = "wrapper.java.command=%JAVA_HOME%/bin/java";
        boolean foundCmd = false;

        ListIterator<String> i = lines.listIterator();
        while(i.hasNext()) {
            String l = i.next();

            Matcher m = filterPattern.matcher(l);
            if (m.matches()) {
                if (!foundCmd) {
                    i.set(cmdReplacement);
                    foundCmd = true;
                } else {
                    i.remove();
                }
            }
        }

        // Checked in this order: the OS name wins over the architecture, and aarch64 or arm64 is
        // tested before the plain "arm" check because "arm64" also contains "arm". E.g. Linux on
        // "amd64" falls through to jre-nix, and Linux on "aarch64" gets jre-aarch64.
        String osLower = os.toLowerCase();
        String archLower = arch.toLowerCase();

        if (osLower.contains("windows")) {
            replace(lines, javaSetPattern, "set.JAVA_HOME=lib/runtime/jre-win");
        } else if(osLower.contains("os x")) {
            replace(lines, javaSetPattern, "set.JAVA_HOME=lib/runtime/jre-mac");
        } else if (archLower.contains("aarch64") || archLower.contains("arm64")) {
            replace(lines, javaSetPattern, "set.JAVA_HOME=lib/runtime/jre-aarch64");
        } else if (archLower.contains("arm")) {
            replace(lines, javaSetPattern, "set.JAVA_HOME=lib/runtime/jre-arm32hf");
        } else {
            replace(lines, javaSetPattern, "set.JAVA_HOME=lib/runtime/jre-nix");
        }

        // comment out the auto_bits setting
        filterPattern = Pattern.compile("wrapper\\.java\\.additional\\.auto_bits=TRUE");
        // Only the exact active line matches, so an already commented one is left alone.
        replace(lines, filterPattern, "#wrapper.java.additional.auto_bits=TRUE");

        // update the classpath to lib/core/common and lib/core/gateway
        filterPattern = Pattern.compile("wrapper\\.java\\.classpath.2=(?!lib/core/common).*");
        // The lookahead skips a line that already points at lib/core/common, so repeating this
        // changes nothing. Both entries go into one list element joined by "\n": writeLines prints
        // it as two lines, but later steps see a single element.
        replace(lines, filterPattern, "wrapper.java.classpath.2=lib/core/common/*\n" +
                                      "wrapper.java.classpath.3=lib/core/gateway/*");
    }

    static void upgradeToVersion17(List<String> lines, String installDirPath) throws Exception {
        // switch the include and encoding directives to the "@" form
        replacePrefix(lines, Pattern.compile("^##include"), "#@include");
        // After the first call, former "##include" lines start with "#@", which this anchored
        // prefix does not match, so they are not rewritten twice.
        replacePrefix(lines, Pattern.compile("^#include"), "@include");
        replacePrefix(lines, Pattern.compile("^#encoding="), "@encoding=");

        raiseMaxFileSize(installDirPath);
    }

    /**
     * Raises every max-file-size entry in the web.xml that is below TARGET_MAX_FILE_SIZE to that value.
     */
    static void raiseMaxFileSize(String installDirPath) throws Exception {
        // make the install dir absolute and normalized before resolving against it
        var installDir = Path.of(installDirPath).toAbsolutePath().normalize();

        var webXml = SecurePathUtils.resolvePath(installDir,
            "webserver", "webapps", "main", "WEB-INF", "web.xml"
        );

        // A missing web.xml just ends this step, leaving the .conf changes to proceed.
        if (!Files.exists(webXml))
            return;

        List<String> lines = Files.readAllLines(webXml, StandardCharsets.UTF_8);

        boolean doSave = false;

        var iter = lines.listIterator();

        while (iter.hasNext()) {
            var m = MAX_FILE_SIZE_PATTERN.matcher(iter.next());

            // Example: "  <max-file-size>52428800</max-file-size>" becomes "
            // <max-file-size>134217728</max-file-size>"; the indentation is kept but any trailing
            // whitespace the pattern allowed is dropped.
            if (m.matches() && Long.parseLong(m.group(2)) < TARGET_MAX_FILE_SIZE) {
                iter.set(m.group(1) + "<max-file-size>" + TARGET_MAX_FILE_SIZE + "</max-file-size>");

                doSave = true;
            }
        }

        if (doSave) {
            writeLines(webXml.toFile(), lines);
        }
    }

    /**
     * Comments out every active line that still contains the CMS collector flag.
     */
    static void upgradeToVersion16(List<String> lines) {
        removeFlags(lines, Collections.singletonList("-XX:+UseConcMarkSweepGC"));
    }

    /**
     * Appends the java.io add-opens argument right after the last additional parameter line.
     */
    static void upgradeToVersion15(List<String> lines) {
        addedJvmArgsVersion15.forEach(arg -> appendArgument(lines, arg));
    }

    /**
     * Each call rescans the list, so the four arguments get consecutive indexes after the last
     * active parameter.
     */
    static void upgradeToVersion14(List<String> lines) {
        addedJvmArgsVersion14.forEach(arg -> appendArgument(lines, arg));
        addJavaLibraryPathsVersion14.forEach(arg -> appendJavaLibrary(lines, arg));
    }

    /**
     * Forces the first auto_bits line, commented or not, into commented form and places the macOS
     * override right below it unless that is already the next line. It then hands the install
     * directory to JythonUpgrader for the same version.
     */
    static void upgradeToVersion13(List<String> lines, String installDirPath) {
        Pattern p = Pattern.compile("#*wrapper\\.java\\.additional\\.auto_bits=TRUE");
        Pattern excludePattern = Pattern.compile("wrapper\\.java\\.additional\\.auto_bits\\.macosx=.*");
        String replacement = "#wrapper.java.additional.auto_bits=TRUE";
        String additionalLine = "wrapper.java.additional.auto_bits.macosx=FALSE";

        ListIterator<String> iter = lines.listIterator();
        // Tracks the iterator's position so the line after a match can be read by index without
        // moving the iterator.
        int idx = 0;

        while (iter.hasNext()) {
            String line = iter.next();
            Matcher m = p.matcher(line);
            if (m.matches()) {
                iter.set(replacement);
                if ((idx + 1) < lines.size()) {
                    String nextLine = lines.get(idx + 1);
                    if (!excludePattern.matcher(nextLine).matches()) {
                        // ListIterator.add inserts right after the matched line; the break that
                        // follows ends the scan. If the match is the last line, nothing is added.
                        iter.add(additionalLine);
                    }
                }
                break;
            }
            idx++;
        }

        JythonUpgrader.upgradeToVersion13(installDirPath);
    }

    /**
     * Order: JAVA_HOME and command lines in the list first, then web.xml and gateway.xml on disk,
     * then obsolete flags commented out. A missing gateway.xml throws and stops the whole upgrade
     * before the .conf file is written.
     */
    static void upgradeToVersion12(List<String> lines, String installDir, String dataDir) throws Exception {
        upgradeJavaHome(lines);
        upgradeWebXml(installDir);
        updateGatewayXmlParams(dataDir);
        removeFlags(lines, removedFlagsVersion12);
    }

    // Keep the garbage collector only if exactly one of the known collectors is active. Otherwise all are
    // commented out and G1GC is added on Java 8 and earlier. On Java 9 and later, CMS and G1GC stay commented out.
    static void upgradeToVersion11(List<String> lines, int majorJavaVersion) {
        String g1gc = "-XX:+UseG1GC";
        String concurrentMarkSweep = "-XX:+UseConcMarkSweepGC";

        List<String> possibleGCs = Arrays.asList(g1gc, concurrentMarkSweep, "-XX:+UseSerialGC", "-XX:+UseParNewGC");
        List<String> activeGCs = new ArrayList<>();

        // A line counts as active only if it does not start with "#"; a line holding two flags
        // adds both, and the same flag active on two lines is counted twice.
        for (String line : lines) {
            for (String collector : possibleGCs) {
                if (line.contains(collector)) {
                    if (!line.startsWith("#")) {
                        activeGCs.add(collector);
                    }
                }
            }
        }

        // Every active line containing any collector is commented out first, so what follows only
        // restores one.
        removeFlags(lines, possibleGCs);

        if (activeGCs.isEmpty()) {
            if (majorJavaVersion < 9) {
                appendArgument(lines, g1gc);
            }
        } else if (activeGCs.size() == 1) {
            String gc = activeGCs.iterator().next();
            // Escapes "+" for use in a regex: "-XX:+UseSerialGC" becomes "-XX:\+UseSerialGC".
            Pattern p = Pattern.compile(gc.replaceAll("\\+", "\\\\+"));

            if (majorJavaVersion < 9) {
                // uncomment strips one "#" from every line containing the flag, including lines
                // that were commented before this step.
                uncomment(lines, p);
            } else {
                if (gc.equals(concurrentMarkSweep) || gc.equals(g1gc)) {
                    // These stay commented out by the removal above
                } else {
                    uncomment(lines, p);
                }
            }
        } else {
            // More than one GC was active; all are commented out now, so run again to fall back to the default
            upgradeToVersion11(lines, majorJavaVersion);
        }
    }

    static void appendArgument(List<String> lines, String argument) {
        appendIncrementalValue(lines, PARAMETER_PATTERN, "wrapper.java.additional.%d=%s", argument);
    }

    static void appendJavaLibrary(List<String> lines, String libPath) {
        appendIncrementalValue(lines, JAVA_LIBRARY_PATTERN, "wrapper.java.library.path.%d=%s", libPath);
    }

    /**
     * Takes the last matching line, commented or not, as the insertion point, and the index of the
     * last active match as the base. The new line goes right after that point, numbered one
     * higher. E.g. additional.1, additional.2, #additional.3 gives a new additional.3 after the
     * commented line; with no match at all it goes at the top as index 1.
     */
    static void appendIncrementalValue(List<String> lines, Pattern pattern, String valueFormat, String value) {
        int insertionPoint = -1;
        int argIndex = 0;

        for (int i = 0; i < lines.size(); ++i) {
            String line = lines.get(i);
            Matcher m = pattern.matcher(line);
            if (m.matches()) {
                insertionPoint = i;
                if (!line.startsWith("#")) {
                    argIndex = Integer.parseInt(m.group(1));
                }
            }
        }

        lines.add(insertionPoint + 1, String.format(valueFormat, argIndex + 1, value));
    }

    /**
     * On Java 8 and earlier, uncomment the Concurrent Mark Sweep GC flag; on later versions, comment it out.
     */
    static void upgradeToVersion10(List<String> lines, int majorJavaVersion) {
        // The pattern matches only lines whose whole value is the CMS flag; uncomment then drops
        // one leading "#".
        if (majorJavaVersion <= 8) {
            Pattern filterPattern = Pattern.compile("#*wrapper\\.java\\.additional.\\d+=(-XX:\\+UseConcMarkSweepGC)");
            uncomment(lines, filterPattern);
        } else {
            removeFlags(lines, Collections.singletonList("-XX:+UseConcMarkSweepGC"));
        }
    }

    /**
     * Splits on '.', '-', '_' and '+'. "1.8.0_292" gives 8 from the second part because the first
     * is 1, "17.0.2" gives 17 and "11" gives 11. Any parse failure, including "1" with no second
     * part, is rethrown as an Exception naming the string.
     */
    static int parseMajorJavaVersion(String version) throws Exception {
        String[] versionSplit = version.split("[.\\-_+]");

        try {
            int first = Integer.parseInt(versionSplit[0]);
            if (first != 1) {
                return first;
            } else {
                return Integer.parseInt(versionSplit[1]);
            }
        } catch (Exception e) {
            throw new Exception(String.format("Unable to parse Java Version string: '%s', '%s'", version, e.getMessage()));
        }
    }

    static void upgradeToVersion9(List<String> lines) {
        // comment out the old garbage collector flags
        removeFlags(lines, removedFlagsVersion9);
    }

    // comment out the obsolete JVM flags
    static void upgradeToVersion8(List<String> lines) {
        removeFlags(lines, removedFlagsVersion8);
    }

    /**
     * Matches flags by substring and adds one "#" to each active line that contains any of them;
     * lines already starting with "#" are left alone, so running it twice changes nothing.
     */
    static void removeFlags(List<String> lines, List<String> flags) {
        ListIterator<String> iter = lines.listIterator();
        while(iter.hasNext()) {
            String line = iter.next();

            for (String flag : flags) {
                if (line.contains(flag)) {
                    if (!line.startsWith("#")) {
                        String newLine = "#" + line;
                        iter.set(newLine);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Resets classpath entries 1 and 2 to fixed jars and removes every other active classpath
     * line; commented lines start with "#" and are kept.
     */
    static void upgradeToVersion7(List<String> lines) {
        ListIterator<String> iter = lines.listIterator();
        while(iter.hasNext()) {
            String line = iter.next();

            if (line.startsWith("wrapper.java.classpath.1=")) {
                iter.set("wrapper.java.classpath.1=lib/wrapper.jar");
            } else if (line.startsWith("wrapper.java.classpath.2=")) {
                iter.set("wrapper.java.classpath.2=lib/catapult.jar");
            } else if (line.startsWith("wrapper.java.classpath")) {
                iter.remove();
            }
        }
    }

    private static void upgradeToVersion6(List<String> lines) {
        for (String line : lines) {
            if (line.contains("wrapper.jvm_exit.timeout")) {
                break;
            }
        }

        // A blank line, a comment and the reload setting are always appended at the end of the
        // file.
        lines.add("");
        lines.add("# Set this value to TRUE to allow ignition.conf to be reloaded when the JVM is restarted");
        lines.add("wrapper.restart.reload_configuration=TRUE");
    }

    /**
     * Moves the log file into the logs directory and shifts the commented debug options from
     * indexes 6 and 7 to 8 and 9. It then inserts three new lines for indexes 6 and 7 right after
     * the first line containing additional.5.
     */
    private static void upgradeToVersion5(List<String> lines, String dataDirPath, String logsDirPath) {
        Pattern jarPattern = Pattern.compile("wrapper.logfile=./wrapper.log");
        replace(lines, jarPattern, "wrapper.logfile=" + logsDirPath + "wrapper.log");

        Pattern debugOptionPattern = Pattern.compile("#wrapper.java.additional.6=-Xdebug");
        replace(lines, debugOptionPattern, "#wrapper.java.additional.8=-Xdebug");

        debugOptionPattern = Pattern.compile("#wrapper.java.additional.7=-Xrunjdwp:transport=dt_socket,server=y,suspend=n,address=8000");
        replace(lines, debugOptionPattern, "#wrapper.java.additional.9=-Xrunjdwp:transport=dt_socket,server=y,suspend=n,address=8000");

        int currentLineNum = 0;
        for (String line : lines) {
            if (line.contains("wrapper.java.additional.5=")) {
                break;
            }
            currentLineNum++;
        }

        // The data directory is wrapped in quotes, and the stripquotes line right after it belongs
        // to the same index 6.
        lines.add(currentLineNum + 1,"wrapper.java.additional.6=-Ddata.dir=\"" + dataDirPath + "\"");
        lines.add(currentLineNum + 2,"wrapper.java.additional.6.stripquotes=TRUE");
        lines.add(currentLineNum + 3,"wrapper.java.additional.7=-Dorg.apache.catalina.loader.WebappClassLoader.ENABLE_CLEAR_REFERENCES=false");
    }

    /**
     * Inserts two exit-code actions and a blank line just before the first line mentioning Out Of
     * Memory detection; without such a line they are appended at the end.
     */
    private static void upgradeToVersion4(List<String> lines) {
        int currentLineNum = 0;
        for (String line : lines) {
            if (line.contains("Out Of Memory detection")) {
                break;
            }
            currentLineNum++;
        }

        lines.add(currentLineNum, "wrapper.on_exit.default=SHUTDOWN");
        lines.add(currentLineNum + 1,"wrapper.on_exit.2=RESTART");
        lines.add(currentLineNum + 2,"");
    }

    /**
     * Only zero log size and count limits are replaced, with 10m and 5. Deadlock-check and filter
     * lines are commented out; since these patterns begin with the key, lines already commented do
     * not match.
     */
    private static void upgradeToVersion3(List<String> lines) {
        Pattern maxSizePattern = Pattern.compile("wrapper\\.logfile\\.maxsize=0");
        replace(lines, maxSizePattern, "wrapper.logfile.maxsize=10m");

        Pattern maxFilesPattern = Pattern.compile("wrapper\\.logfile\\.maxfiles=0");
        replace(lines, maxFilesPattern, "wrapper.logfile.maxfiles=5");

        Pattern deadlockPattern = Pattern.compile("wrapper\\.check\\.deadlock(.*)");
        comment(lines, deadlockPattern);

        Pattern filterPattern = Pattern.compile("wrapper\\.filter\\.(.*)");
        comment(lines, filterPattern);
    }

    /**
     * Replaces the whole of every line that fully matches, not just the matched part.
     */
    private static void replace(List<String> lines, Pattern p, String replacement) {
        ListIterator<String> iter = lines.listIterator();

        while(iter.hasNext()) {
            String line = iter.next();
            Matcher m = p.matcher(line);
            if (m.matches()) {
                iter.set(replacement);
            }
        }
    }

    private static void replacePrefix(List<String> lines, Pattern p, String replacement) {
        ListIterator<String> iter = lines.listIterator();

        while(iter.hasNext()) {
            String line = iter.next();
            Matcher m = p.matcher(line);
            if (m.lookingAt()) {
                iter.set(replacement + line.substring(m.end()));
            }
        }
    }

    /**
     * Prepends one "#" to every fully matching line.
     */
    private static void comment(List<String> lines, Pattern p) {
        ListIterator<String> iter = lines.listIterator();

        while (iter.hasNext()) {
            String line = iter.next();
            Matcher m = p.matcher(line);
            if (m.matches()) {
                iter.set("#" + line);
            }
        }
    }

    /**
     * Uses find, so the pattern may occur anywhere in the line; only one leading "#" is removed,
     * so "##x" becomes "#x".
     */
    private static void uncomment(List<String> lines, Pattern p) {
        ListIterator<String> iter = lines.listIterator();

        while(iter.hasNext()) {
            String line = iter.next();
            Matcher m = p.matcher(line);
            if (m.find()) {
                iter.set(line.replaceFirst("^#", ""));
            }
        }
    }

    /**
     * Truncates and rewrites the file as UTF-8; println uses the platform line separator, so line
     * endings may differ from those originally read.
     */
    private static void writeLines(File file, List<String> lines) throws IOException {
        try (OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            PrintWriter out = new PrintWriter(writer);
            for (String lineToWrite : lines) {
                out.println(lineToWrite);
            }
        }
    }

    /**
     * Pulls every additional parameter line out of the list, remembering where the first one was.
     * Active values are deduplicated, and commented ones keep their order, duplicates included.
     * They go back at that spot numbered from 1: first the five fixed defaults that are not
     * already active, then the active values, then the commented ones. E.g. active -Xmx512m and
     * -XX:+UseConcMarkSweepGC plus commented -Xdebug give defaults 1 to 4, -Xmx512m as 5, the CMS
     * flag as 6 and -Xdebug as commented 7.
     */
    private static void upgradeToVersion2(List<String> lines) throws Exception {
        // Remove all existing java.additional lines, and put any unique ones into a separate list to merge later
        // also keep track of where the first one was for our insertion point
        int insertionPoint = -1;
        List<String> existingComments = new ArrayList<>();
        List<String> existing = new ArrayList<>();

        int i = 0;
        Iterator<String> iter = lines.iterator();
        while (iter.hasNext()) {
            String line = iter.next();
            Matcher m = PARAMETER_PATTERN.matcher(line);
            if (m.matches()) {
                if (insertionPoint == -1) {
                    // i also counts removed lines, but nothing before the first match is removed,
                    // so this index is still correct after the removals.
                    insertionPoint = i;
                }
                String arg = m.group(2);
                if (!line.startsWith("#")) {
                    if (!existing.contains(arg)) {
                        existing.add(arg);
                    }
                } else {
                    existingComments.add(arg);
                }
                iter.remove();
            }
            i++;
        }

        if (insertionPoint == -1) {
            // A file with no additional parameter at all cannot be upgraded from these versions.
            throw new Exception("Unable to find insertion point for .conf file v0-v1 upgrade.");
        }

        int idx = 1;
        for (String param : Arrays.asList("-XX:PermSize=64m",
                                          "-XX:MaxPermSize=128m",
                                          "-XX:+UseConcMarkSweepGC",
                                          "-XX:+CMSClassUnloadingEnabled",
                                          "-XX:+CMSPermGenSweepingEnabled")) {
            if (!existing.contains(param)) {
                lines.add(insertionPoint++, String.format("wrapper.java.additional.%d=%s", idx++, param));
            }
        }

        for (String param : existing) {
            lines.add(insertionPoint++, "wrapper.java.additional." + idx++ + "=" + param);
        }

        for (String param : existingComments) {
            lines.add(insertionPoint++, "#wrapper.java.additional." + idx++ + "=" + param);
        }

        // Now remove the old classpath entries and write them in the new v1-v2 form
        Pattern p = Pattern.compile("#?wrapper\\.java\\.classpath\\.\\d+=.*");

        // The same removal-and-insert scheme is used for classpath entries, commented or not; all
        // of them are replaced by twelve fixed entries numbered 1 to 12.
        insertionPoint = -1;
        i = 0;
        Iterator<String> iter1 = lines.iterator();
        while (iter1.hasNext()) {
            String line = iter1.next();
            if(p.matcher(line).matches()) {
                if (insertionPoint == -1) {
                    insertionPoint = i;
                }
                iter1.remove();
            }
            i++;
        }

        if (insertionPoint == -1) {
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
        lines.add(insertionPoint, String.format(template, idx, "mail.jar"));
    }

    /**
     * Blocks instantiation, even through reflection, since every member is static.
     */
    private Upgrader() {
        throw new UnsupportedOperationException("Utility class cannot be instantiated");
    }
}
