/*
 * Command-line tool that brings configuration files forward to the current format, given the
 * install, data and logs directories. It either copies the catapult port lines from the install
 * directory's config.xml into the data directory's gateway.xml, or rewrites a wrapper .conf file
 * in the data directory through a chain of numbered upgrade steps. Each step edits an in-memory
 * list of the file's lines and stamps the version marker, and the whole list is written back at
 * the end. The exit status is 0 after a successful upgrade and 1 when the upgrade throws or the
 * file name is not recognised.
 */
package com.garvozo.ignition.common.upgrader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Upgrader {
    /**
     * Every step writes this number into the version marker, so after any upgrade the file reads
     * as fully current.
     */
    private static final int CURRENT_VERSION = 7;
    /**
     * Matches a whole line starting with #VERSION, then anything up to the first colon, optional
     * spaces and a signed integer captured as group 1; for '#VERSION - DO NOT MODIFY: 4' the group
     * is '4'.
     */
    private static final Pattern VERSION_PATTERN = Pattern.compile("#VERSION[^:]*:\\s*(-?\\d+).*");
    private final static String CONFIG_XML = "config.xml";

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
            String[] arg3Split = arg3.split("=");
            // Takes the text after the first '=' of an argument such as file=config.xml; an
            // argument with no '=' throws here, outside the try block below.
            fileToUpgrade = arg3Split[1];
        } else {
            fileToUpgrade = "ignition.conf";
        }

        if (!path.endsWith(File.separator)) {
            path += File.separator;
        }

        // The logs path needs its trailing separator because upgradeToVersion5 appends wrapper.log
        // to it directly.
        if (!logsDirPath.endsWith(File.separator)) {
            logsDirPath += File.separator;
        }

        try {
            // Only the exact name config.xml selects the gateway.xml merge; any other name must
            // end in .conf to be handled as a wrapper file.
            if (CONFIG_XML.equals(fileToUpgrade)) {
                removeConfigXML(path, dataDirPath);
            } else if (fileToUpgrade.endsWith(".conf")) {
                upgradeLaunchFile(dataDirPath, logsDirPath, fileToUpgrade);
            } else {
                System.err.println("File " + fileToUpgrade + " was not found in the actions for this upgrader!");
                System.exit(1);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            System.exit(1);
        }

        System.exit(0);
    }

    /**
     * Reads config.xml in the install directory and hands its catapult port lines to
     * upgradeGatewayXML for the data directory's gateway.xml; config.xml itself is only read.
     */
    public static void removeConfigXML(String basePath, String dataDirPath) throws Exception {

        if (!basePath.endsWith(File.separator)) {
            basePath += File.separator;
        }

        if (!dataDirPath.endsWith(File.separator)) {
            dataDirPath += File.separator;
        }

        File configXML = new File(basePath + "config.xml");
        File gatewayXML = new File(dataDirPath + "gateway.xml");

        BufferedReader configXMLReader = null;

        String catapultPortLine = null;
        String catapultSslPortLine = null;

        try {
            configXMLReader = new BufferedReader(new FileReader(configXML));

            String configXMLLine = null;

            while ((configXMLLine = configXMLReader.readLine()) != null) {
                // When several lines mention a port key the last one wins, and a key that never
                // appears leaves its line null.
                if (configXMLLine.indexOf("catapult.port") > -1) {
                    catapultPortLine = configXMLLine;
                } else if (configXMLLine.indexOf("catapult.sslport") > -1) {
                    catapultSslPortLine = configXMLLine;
                }
            }
        } finally {
            if (configXMLReader != null) {
                configXMLReader.close();
            }
        }

        upgradeGatewayXML(gatewayXML, catapultPortLine, catapultSslPortLine);
    }

    /**
     * Rewrites gateway.xml only when no line mentions catapult.port, so running it a second time
     * adds nothing.
     */
    public static void upgradeGatewayXML(File gatewayXML, String portXML, String sslPortXML) throws Exception {
        BufferedReader gatewayXMLReader = null;
        boolean isPre73 = true;
        LinkedList<String> lines = new LinkedList<>();

        try {
            gatewayXMLReader = new BufferedReader(new FileReader(gatewayXML));

            String line;

            while ((line = gatewayXMLReader.readLine()) != null) {

                if (line.indexOf("catapult.port") > -1) {
                    // The lines collected so far are discarded, since isPre73 is now false and
                    // blocks the write below.
                    isPre73 = false;
                    break;
                }

                // The two port lines go in just before the closing properties tag. If config.xml
                // lacked one of them, that line is left out.
                if (line.indexOf("</properties>") > -1) {
                    if (portXML != null) {
                        lines.add(portXML);
                    }
                    if (sslPortXML != null) {
                        lines.add(sslPortXML);
                    }
                }

                // The original line follows any inserted ones; a file with several </properties>
                // lines gets the port lines before each of them.
                lines.add(line);
            }
        } finally {
            if (gatewayXMLReader != null) {
                gatewayXMLReader.close();
            }
        }

        PrintWriter out = null;

        if (isPre73) {
            try {
                // FileWriter truncates gateway.xml, so the full line list collected above replaces
                // its contents.
                FileWriter fw = new FileWriter(gatewayXML);

                out = new PrintWriter(fw);

                for (String lineToWrite : lines) {
                    out.println(lineToWrite);
                }
            } finally {
                if (out != null) {
                    out.close();
                }
            }
        }
    }

    /**
     * Reads the .conf file from the given directory, finds its version, applies every step above
     * that version in ascending order and writes all lines back over the file.
     */
    public static void upgradeLaunchFile(String path, String logsDir, String fileToUpgrade) throws Exception {
        if (path.endsWith(File.separator)) {
            path = path.substring(0, path.length());
        }

        File confFile = new File(path + File.separator + fileToUpgrade);

        // A missing file is an error rather than a no-op; main turns it into exit status 1.
        if (!confFile.exists()) {
            throw new RuntimeException(path + File.separator + fileToUpgrade + " could not be found! The upgrader cannot continue.");
        }

        LinkedList<String> lines = new LinkedList<>();

        BufferedReader reader = new BufferedReader(new FileReader(confFile));
        String line;
        // A file without any version marker counts as version 0 and receives every step.
        int version = 0;

        Pattern versionPattern = Pattern.compile("#VERSION[^:]*:\\s*(-?\\d+).*");
        while ((line = reader.readLine()) != null) {
            Matcher m = versionPattern.matcher(line);
            if (m.matches()) {
                // If several lines match, the last one decides the version.
                version = Integer.parseInt(m.group(1));
            }
            lines.add(line);
        }
        reader.close();

        // Steps are cumulative and are checked against the version read from disk, which is not
        // re-read after each step. For a file at version 4, only steps 5, 6 and 7 run, in that
        // order, each editing the output of the one before.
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
            upgradeToVersion5(lines, path, logsDir);
        }
        if (version < 6) {
            upgradeToVersion6(lines);
        }
        if (version < 7) {
            upgradeToVersion7(lines);
        }

        // The file is rewritten only after all steps succeed, so a step that throws leaves it as
        // it was.
        FileWriter fw = new FileWriter(confFile);
        PrintWriter out = new PrintWriter(fw);
        for (String lineToWrite : lines) {
            out.println(lineToWrite);
        }
        out.close();
    }

    static void upgradeToVersion7(LinkedList<String> lines) {
        ListIterator<String> iter = lines.listIterator();
        while (iter.hasNext()) {
            String line = iter.next();
            // Entries 1 and 2 are pinned to fixed jars and every other uncommented classpath entry
            // is dropped. For example, classpath.10= does not start with the .1= prefix, so that
            // line is removed. Commented entries do not start with this prefix and stay.
            if (line.startsWith("wrapper.java.classpath.1=")) {
                iter.set("wrapper.java.classpath.1=lib/wrapper.jar");
            } else if (line.startsWith("wrapper.java.classpath.2=")) {
                iter.set("wrapper.java.classpath.2=lib/catapult.jar");
            } else if (line.startsWith("wrapper.java.classpath")) {
                iter.remove();
            }
        }

        replace(lines, VERSION_PATTERN, "#VERSION - DO NOT MODIFY: " + CURRENT_VERSION);
    }

    private static void upgradeToVersion6(LinkedList<String> lines) {
        // currentLineNum ends at the index of the first line mentioning wrapper.jvm_exit.timeout;
        // for a match at index 10, the three new lines go to 11, 12 and 13, right after it.
        int currentLineNum = 0;
        for (String line : lines) {
            if (line.indexOf("wrapper.jvm_exit.timeout") > -1) {
                break;
            }
            currentLineNum++;
        }

        // If no line matched, the index equals the list size and adding at size + 1 throws
        // IndexOutOfBoundsException, which fails the whole upgrade.
        lines.add(currentLineNum + 1, "");
        lines.add(currentLineNum + 2, "# Set this value to TRUE to allow ignition.conf to be reloaded when the JVM is restarted");
        lines.add(currentLineNum + 3, "wrapper.restart.reload_configuration=TRUE");

        replace(lines, VERSION_PATTERN, "#VERSION - DO NOT MODIFY: " + CURRENT_VERSION);
    }

    private static void upgradeToVersion5(LinkedList<String> lines, String dataDirPath, String logsDirPath) {
        // Each pattern must match the whole line, and its unescaped dots match any character.
        Pattern jarPattern = Pattern.compile("wrapper.logfile=./wrapper.log");
        replace(lines, jarPattern, "wrapper.logfile=" + logsDirPath + "wrapper.log");

        // The commented debug options move from slots 6 and 7 to 8 and 9, freeing those numbers
        // for the two entries inserted below.
        Pattern debugOptionPattern = Pattern.compile("#wrapper.java.additional.6=-Xdebug");
        replace(lines, debugOptionPattern, "#wrapper.java.additional.8=-Xdebug");

        debugOptionPattern = Pattern.compile("#wrapper.java.additional.7=-Xrunjdwp:transport=dt_socket,server=y,suspend=n,"
            + "address=8000");
        replace(lines, debugOptionPattern, "#wrapper.java.additional.9=-Xrunjdwp:transport=dt_socket,server=y,suspend=n,"
            + "address=8000");

        String dataDir = dataDirPath;
        int currentLineNum = 0;
        for (String line : lines) {
            if (line.indexOf("wrapper.java.additional.5=") > -1) {
                break;
            }
            currentLineNum++;
        }
        // Inserted right after the first line containing additional.5=; with no such line the
        // index runs past the end and the insert throws, as in upgradeToVersion6.
        lines.add(currentLineNum + 1, "wrapper.java.additional.6=-Ddata.dir=\"" + dataDir + "\"");
        lines.add(currentLineNum + 2, "wrapper.java.additional.6.stripquotes=TRUE");
        lines.add(currentLineNum + 3, "wrapper.java.additional.7=-Dorg.apache.catalina.loader.WebappClassLoader."
            + "ENABLE_CLEAR_REFERENCES=false");
        replace(lines, VERSION_PATTERN, "#VERSION - DO NOT MODIFY: " + CURRENT_VERSION);
    }

    private static void upgradeToVersion4(LinkedList<String> lines) {
        int currentLineNum = 0;
        for (String line : lines) {
            // Unlike steps 5 and 6, these lines go before the found line; if no line contains the
            // text, currentLineNum equals the size and the three lines are appended at the end.
            if (line.indexOf("Out Of Memory detection") > -1) {
                break;
            }
            currentLineNum++;
        }

        lines.add(currentLineNum, "wrapper.on_exit.default=SHUTDOWN");
        lines.add(currentLineNum + 1, "wrapper.on_exit.2=RESTART");
        lines.add(currentLineNum + 2, "");

        replace(lines, VERSION_PATTERN, "#VERSION - DO NOT MODIFY: " + CURRENT_VERSION);
    }

    private static void upgradeToVersion3(LinkedList<String> lines) {
        // Only a limit of exactly 0 is changed; any other size or count the file already sets is
        // kept.
        Pattern maxSizePattern = Pattern.compile("wrapper\\.logfile\\.maxsize=0");
        replace(lines, maxSizePattern, "wrapper.logfile.maxsize=10m");

        Pattern maxFilesPattern = Pattern.compile("wrapper\\.logfile\\.maxfiles=0");
        replace(lines, maxFilesPattern, "wrapper.logfile.maxfiles=5");

        // These patterns begin with 'wrapper', so lines already starting with # do not match and
        // are never commented twice.
        Pattern deadlockPattern = Pattern.compile("wrapper\\.check\\.deadlock(.*)");
        comment(lines, deadlockPattern);

        Pattern filterPattern = Pattern.compile("wrapper\\.filter\\.(.*)");
        comment(lines, filterPattern);

        replace(lines, VERSION_PATTERN, "#VERSION - DO NOT MODIFY: " + CURRENT_VERSION);
    }

    /**
     * Swaps the whole line whenever the pattern matches all of it; every matching line is
     * replaced, not just the first.
     */
    private static void replace(LinkedList<String> lines, Pattern p, String replacement) {
        ListIterator<String> iter = lines.listIterator();
        while (iter.hasNext()) {
            String line = iter.next();
            Matcher m = p.matcher(line);
            if (m.matches()) {
                iter.set(replacement);
            }
        }
    }

    /**
     * Comments out each fully matching line by prefixing #, keeping the rest of its text.
     */
    private static void comment(LinkedList<String> lines, Pattern p) {
        ListIterator<String> iter = lines.listIterator();
        while (iter.hasNext()) {
            String line = iter.next();
            Matcher m = p.matcher(line);
            if (m.matches()) {
                iter.set("#" + line);
            }
        }
    }

    private static void upgradeToVersion2(LinkedList<String> lines) throws Exception {
        // Group 1 captures the argument text after the '=', for both live and commented additional
        // lines.
        Pattern p = Pattern.compile("#?wrapper\\.java\\.additional\\.\\d+=(.*)");

        int insertionPoint = -1;
        List<String> existingComments = new ArrayList<>();
        List<String> existing = new ArrayList<>();

        int i = 0;
        Iterator<String> iter = lines.iterator();
        while (iter.hasNext()) {
            String line = iter.next();
            Matcher m = p.matcher(line);
            if (m.matches()) {
                // No lines have been removed before the first match, so i is still a valid index
                // for the inserts that follow.
                if (insertionPoint == -1) {
                    insertionPoint = i;
                }
                String arg = m.group(1);
                if (!line.startsWith("#")) {
                    // Live arguments are deduplicated; commented ones are all kept, duplicates
                    // included.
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

        // The checked exception aborts the upgrade before anything is written.
        if (insertionPoint == -1) {
            throw new Exception("Unable to find insertion point for .conf file v0-v1 upgrade.");
        }

        // All additional lines are renumbered from 1: missing defaults first, then live arguments,
        // then commented ones. For example, live entries -Xmx512m and -XX:PermSize=64m give 1 to 4
        // to the other four defaults, then 5=-Xmx512m and 6=-XX:PermSize=64m.
        int idx = 1;
        for (String param : Arrays.asList("-XX:PermSize=64m", "-XX:MaxPermSize=128m",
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


        // The classpath is rebuilt the same way. Every entry, commented or not, is removed, and a
        // fixed list of twelve jars is inserted where the first one stood.
        p = Pattern.compile("#?wrapper\\.java\\.classpath\\.\\d+=.*");
        insertionPoint = -1;
        i = 0;
        Iterator<String> iter1 = lines.iterator();
        while (iter1.hasNext()) {
            String line = iter1.next();
            if (p.matcher(line).matches()) {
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
        lines.add(insertionPoint++, String.format(template, idx++, "mail.jar"));

        // The version line is appended at the end rather than replaced in place; later steps
        // rewrite every matching version line.
        lines.add("#VERSION - DO NOT MODIFY: " + CURRENT_VERSION);
    }
}
