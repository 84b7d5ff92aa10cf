/*
 * Restores a gateway backup, first by sending a restore request through GcuController and, if no
 * success message comes back, by staging the backup itself. Staging copies the .gwbk into the data
 * directory under a timestamped name and, for a non-empty new name, writes it to init.properties.
 * It then pulls the conf file out of the backup zip, rewrites its placeholder, JVM path and memory
 * lines for this machine, and writes it into the data directory. I/O failures come back as
 * returned exception messages rather than thrown, and the returned string is the status for the
 * caller.
 */
package com.garvozo.catapult.control.action;

import com.garvozo.catapult.control.view.GcuController;
import com.garvozo.catapult.requests.RestoreGatewayBackupRequest;
import com.garvozo.catapult.responses.RestoreGatewayBackupResponse;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * A class that handles creating a restore file to upload on startup for the case where
 * the gateway does not respond as expected to a restoration request.
 */
public class RestoreAction {

    /**
     * Exact reply text doRestore checks for; any other reply, including none, triggers staging.
     */
    private static final String MSG_RESTORE_SUCCESS = "Gateway backup restored";
    /**
     * Prefix of a reply rejecting the backup; such replies are returned without staging.
     */
    private static final String MSG_VALIDATION_ERROR = "Validation Error:";
    private static final String MSG_MANUAL_START = "Gateway backup restored, manual startup required";

    private static final String MSG_MANUAL_START_DISABLED = "Gateway backup restored (disabled), manual startup required";

    public static final String PROP_CONF_NAME = "conf.file";

    public static final String PROP_ARCH = "arch";

    public static final String LIB_DIR_VARIABLE = "@libdir@";
    public static final String DATA_DIR_VARIABLE = "@datadir@";
    public static final String LOGS_DIR_VARIABLE = "@logsdir@";
    public static final String JAVA_EXECUTABLE_VARIABLE = "@java_executable@";

    protected static final int MAX_32_BIT_MB = 1024;

    /**
     * Staged names are prefix, epoch milliseconds, then suffix, e.g. "__restore_<millis>.gwbk".
     */
    private static final String RESTORE_FILENAME = "__restore_";
    private static final String RESTORE_DISABLED_FILENAME = "__restore_disabled_";
    private static final String RESTORE_SUFFIX = ".gwbk";
    private static final String PROPERTIES_FILENAME = "init.properties";

    private RestoreGatewayBackupResponse response = null;

    /**
     * A "Validation Error:" reply or the exact success message is returned as is; anything else,
     * whether no reply, a thrown exception's message or other text, runs doStageRestoreFile and
     * returns its result instead.
     */
    public static String doRestore(GcuController controller, String gwbkPath, boolean restoreDisabled, String newName) {
        String respMessage = null;
        String dataDir = controller.getDataDir();
        RestoreGatewayBackupRequest req = new RestoreGatewayBackupRequest(dataDir, gwbkPath, restoreDisabled, newName);
        try {
            RestoreGatewayBackupResponse resp = controller.sendRequest(req, RestoreGatewayBackupResponse.class);
            if (resp == null)
                System.out.println("Gateway is not responding to restoration request.");
            else
                respMessage = resp.getResponseMessage();

        } catch (Exception e1) {
            respMessage = e1.getMessage();
        }

        if (respMessage != null && respMessage.startsWith(MSG_VALIDATION_ERROR)) {
            return respMessage;
        }

        if (!MSG_RESTORE_SUCCESS.equals(respMessage)) {
            System.out.println("Restoration success message was not received from the Gateway. "
                    + "Will attempt to place a __restore.gwbk file in the data folder.");
            respMessage = doStageRestoreFile(controller, gwbkPath, restoreDisabled, newName);
        }
        return respMessage;
    }

    /**
     * Returns a manual-start message on success, otherwise the message of the latest IOException;
     * once the copy has failed, the conf step is skipped.
     */
    public static String doStageRestoreFile(GcuController controller, String gwbkPath, boolean restoreDisabled, String newName) {
        String respMessage = null;
        String dataDir = controller.getDataDir();
        String logsDir = controller.getLogsDir();

        File sourceFile = new File(gwbkPath);

        // Create the file name in its final resting spot
        StringBuilder destPath = new StringBuilder(dataDir);
        if (restoreDisabled) {
            destPath.append(File.separator).append(RESTORE_DISABLED_FILENAME)
                    .append(Long.toString(new Date().getTime())).append(RESTORE_SUFFIX);
        } else {
            destPath.append(File.separator).append(RESTORE_FILENAME).append(Long.toString(new Date().getTime()))
                    .append(RESTORE_SUFFIX);
        }

        File destFile = new File(destPath.toString());
        // copy the contents of the restore file to the data folder
        try {
            // Files.copy with no options refuses to overwrite an existing target, which the
            // millisecond timestamp in the name keeps apart for calls made at different times.
            Files.copy(sourceFile.toPath(), destFile.toPath());
        } catch (IOException e) {
            respMessage = e.getMessage();
        }

        // An empty newName leaves init.properties alone; otherwise the file is created or
        // overwritten to hold only the line SystemName=<newName>, dropping any other settings.
        if (!"".equals(newName)) {
            File propsFile = new File(dataDir + File.separator + PROPERTIES_FILENAME);
            String systemName = String.format("SystemName=%s", newName);
            try {
                Files.write(propsFile.toPath(),
                        List.of(systemName),
                        StandardCharsets.UTF_8);
            } catch (IOException e) {
                respMessage = e.getMessage();
            }
        }

        // destFile may also exist when the copy failed partway, so it is used only when no earlier
        // error message was recorded.
        if (respMessage == null && destFile.exists()) {
            // restore file copied without exception now fix the Java path in
            // the ignition.conf file
            Properties installerProps = getInstallerProps();
            // confName is a bare file name, used both to find the zip entry and to name the
            // written file.
            String confName = installerProps.getProperty(PROP_CONF_NAME);
            String arch = installerProps.getProperty(PROP_ARCH);

            // If install-info.txt is absent, the default conf name is used.
            File ignitionConf = new File(dataDir + File.separator + confName);
            List<String> lines;
            try {
                // null means the backup has no entry with that name; the existing conf file is
                // then left untouched, yet a success message is still returned.
                byte[] confBytes = extractIgnitionConf(destFile, ignitionConf);
                if (confBytes != null) {
                    String os = System.getProperty("os.name");
                    lines = processIgnitionConf(os, dataDir, logsDir, confBytes, arch);
                    // write the ignition.conf to its final resting place
                    try (FileWriter fw = new FileWriter(ignitionConf, StandardCharsets.UTF_8);
                            PrintWriter out = new PrintWriter(fw)) {
                        // The FileWriter has already emptied any existing file, and println ends
                        // each line with the platform separator, whatever endings the backup's
                        // copy used.
                        for (String line : lines) {
                            out.println(line);
                        }
                    }
                }

                // all has been successful, so set the response message
                if (restoreDisabled) {
                    respMessage = MSG_MANUAL_START_DISABLED;
                } else {
                    respMessage = MSG_MANUAL_START;
                }

            } catch (IOException e) {
                respMessage = e.getMessage();
            }
        }
        return respMessage;
    }

    /**
     * The path is relative to the working directory. Defaults are filled in for any value that is
     * missing, including when the file is absent or does not load.
     */
    public static Properties getInstallerProps() {
        File installFile = new File("lib" + File.separator + "install-info.txt");

        String defaultConfName = "ignition.conf";
        String defaultArch = "32";
        Properties props = new Properties();
        if (installFile.exists()) {

            try {
                props.load(new FileReader(installFile, StandardCharsets.UTF_8));
                // Only missing keys get defaults; a key present with an empty value stays empty.
                // E.g. a file holding just arch=64 yields conf.file=ignition.conf and arch=64.
                String newConfName = props.getProperty(PROP_CONF_NAME);
                if (newConfName == null) {
                    props.put(PROP_CONF_NAME, defaultConfName);
                }

                String newArch = props.getProperty(PROP_ARCH);
                if (newArch == null) {
                    props.put(PROP_ARCH, defaultArch);
                }
            } catch (IOException e1) {
                System.out
                        .println("Could not read install-info.txt. The default name of ignition.conf will be used.");
            }

        }
        props.putIfAbsent(PROP_CONF_NAME, defaultConfName);
        props.putIfAbsent(PROP_ARCH, defaultArch);
        return props;
    }

    public static byte[] extractIgnitionConf(File backupZip, File ignitionConf) throws IOException {
        byte[] fileBytes = null;
        ByteArrayOutputStream bOut;
        String confName = ignitionConf.getName();

        try (ZipInputStream zipIn = new ZipInputStream(new FileInputStream(backupZip));) {

            byte[] bytes = new byte[4096];
            int bytesRead;
            ZipEntry entry;
            while ((entry = zipIn.getNextEntry()) != null) {
                bOut = new ByteArrayOutputStream();
                // read returns -1 at the end of the current entry, not the whole archive, so this
                // loop copies one entry's bytes; entries before the match are read fully and
                // thrown away.
                while ((bytesRead = zipIn.read(bytes)) >= 0) {
                    bOut.write(bytes, 0, bytesRead);
                }
                bOut.close();
                // Names are compared whole, so "ignition.conf" matches only a root entry of that
                // name, not "data/ignition.conf"; the first match ends the scan, and null is
                // returned if none matches.
                if (confName.equals(entry.getName())) {
                    fileBytes = bOut.toByteArray();
                    break;
                }
            }
        }
        return fileBytes;
    }

    /**
     * Each input line goes to the output once, unchanged or replaced by the first rule that
     * applies, in this order: set.JAVA_HOME, the lib, data and logs placeholders, the Java
     * executable placeholder, init memory, then max memory.
     */
    public static List<String> processIgnitionConf(String os, String dataDir, String logsDir, byte[] confBytes,
            String arch) throws IOException {

        String javaHome;
        String javaExecutable = "%JAVA_HOME%/bin/java";
        String libDir = "lib";

        boolean is32BitArm = false;

        // get correct JVM path
        if (os.toLowerCase().contains("windows")) {
            javaHome = libDir + "/runtime/jre-win";
        } else if (os.toLowerCase().contains("os x")) {
            javaHome = libDir + "/runtime/jre-mac";
        } else if (arch.contains("aarch64") || arch.contains("arm64")) {
            javaHome = libDir + "/runtime/jre-aarch64";
        } else if (arch.contains("arm")) {
            is32BitArm = true;
            javaHome = libDir + "/runtime/jre-arm32hf";
        } else {
            javaHome = libDir + "/runtime/jre-nix";
        }

        // ensure the data dir path doesn't end with a separator
        if (dataDir.endsWith(File.separator)) {
            dataDir = dataDir.substring(0, dataDir.length() - 1);
        }

        // ensure the logs dir path doesn't end with a separator
        if (logsDir.endsWith(File.separator)) {
            logsDir = logsDir.substring(0, logsDir.length() - 1);
        }

        LinkedList<String> lines = new LinkedList<>();

        // patterns for the placeholder lines that need correcting

        Pattern libFolderPattern = Pattern.compile("=" + LIB_DIR_VARIABLE);
        Pattern dataFolderPattern = Pattern.compile("=" + DATA_DIR_VARIABLE);
        Pattern logsFolderPattern = Pattern.compile("=" + LOGS_DIR_VARIABLE);

        Pattern setJavaHomePattern = Pattern.compile("set\\.JAVA_HOME=");
        Pattern javaExecutablePattern = Pattern.compile("=" + JAVA_EXECUTABLE_VARIABLE);

        boolean is32BitInstall = false;

        // arch "32" marks a 32-bit install on any OS, while the 32-bit ARM flag is set only on
        // systems that are neither Windows nor macOS.
        if ("32".equals(arch) || is32BitArm) {
            is32BitInstall = true;
        }

        Pattern initMemoryPattern = Pattern.compile("wrapper\\.java\\.initmemory");
        Pattern maxMemoryPattern = Pattern.compile("wrapper\\.java\\.maxmemory");

        // Scan the ignition.conf file looking for lines to fix
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(new ByteArrayInputStream(confBytes), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String newNextLine = null;
                Matcher libFolderMatcher = libFolderPattern.matcher(line);
                Matcher dataFolderMatcher = dataFolderPattern.matcher(line);
                Matcher logsFolderMatcher = logsFolderPattern.matcher(line);
                Matcher setJavaHomeMatcher = setJavaHomePattern.matcher(line);
                Matcher javaExecutableMatcher = javaExecutablePattern.matcher(line);
                Matcher initMemoryMatcher = initMemoryPattern.matcher(line);
                Matcher maxMemoryMatcher = maxMemoryPattern.matcher(line);

                // The whole line is replaced, including any text around set.JAVA_HOME=, e.g.
                // "set.JAVA_HOME=old" becomes "set.JAVA_HOME=lib/runtime/jre-nix" on Linux with
                // arch "64".
                if (setJavaHomeMatcher.find()) {
                    newNextLine = "set.JAVA_HOME=" + javaHome;

                } else if (libFolderMatcher.find()) {
                    // The replacements are quoted, so "$" and "\" in a dataDir or logsDir are
                    // inserted literally.
                    newNextLine = libFolderMatcher.replaceFirst(Matcher.quoteReplacement("=" + libDir));

                } else if (dataFolderMatcher.find()) {
                    // Only the first placeholder on a line is replaced: with dataDir
                    // "/opt/app/data", "x=@datadir@/db" becomes "x=/opt/app/data/db".
                    newNextLine = dataFolderMatcher.replaceFirst(Matcher.quoteReplacement("=" + dataDir));

                } else if (logsFolderMatcher.find()) {
                    newNextLine = logsFolderMatcher.replaceFirst(Matcher.quoteReplacement("=" + logsDir));

                } else if (javaExecutableMatcher.find()) {
                    newNextLine = javaExecutableMatcher.replaceFirst("=" + javaExecutable);

                } else if (initMemoryMatcher.find()) {
                    // The value is the text between the first and second "="; on a 32-bit install
                    // it must parse as a plain integer, or Integer.valueOf throws
                    // NumberFormatException, which is not an IOException and so escapes
                    // doStageRestoreFile.
                    String initMemoryStr = line.split("=")[1];
                    if (is32BitInstall) {
                        Integer asInt = Integer.valueOf(initMemoryStr);
                        // E.g. initmemory=2048 on a 32-bit install becomes initmemory=1024, with a
                        // warning printed without a trailing newline; 1024 or less, or any value
                        // on another install, keeps the line as it was.
                        if (asInt > MAX_32_BIT_MB) {
                            newNextLine = "wrapper.java.initmemory=" + Integer.toString(MAX_32_BIT_MB);
                            String logMessage = "Warning! The ignition.conf file wrapper.java.initmemory setting was set to %s"
                                    + " MB. This value exceeds the highest possible memory setting for a 32-bit system,"
                                    + " so it has been automatically reduced to %s MB.";
                            System.out.print(String.format(logMessage, initMemoryStr, MAX_32_BIT_MB));
                        }
                    }
                } else if (maxMemoryMatcher.find()) {
                    String maxMemoryStr = line.split("=")[1];
                    if (is32BitInstall) {
                        Integer asInt = Integer.valueOf(maxMemoryStr);

                        // Same cap as for init memory: maxmemory=4096 becomes 1024 on a 32-bit
                        // install.
                        if (asInt > MAX_32_BIT_MB) {
                            newNextLine = "wrapper.java.maxmemory=" + Integer.toString(MAX_32_BIT_MB);
                            String logMessage = "Warning! The ignition.conf file wrapper.java.maxmemory setting was set to %s"
                                    + " MB. This value exceeds the highest possible memory setting for a 32-bit system,"
                                    + " so it has been automatically reduced to %s MB.";
                            System.out.print(String.format(logMessage, maxMemoryStr, MAX_32_BIT_MB));
                        }
                    }
                }

                // newNextLine stays null when no rule applied or a memory value was within the
                // cap, so the original line is kept.
                if (newNextLine != null) {
                    lines.add(newNextLine);
                } else {
                    lines.add(line);
                }

            }
        }
        return lines;
    }
}
