package com.garvozo.catapult.control.action;

import com.garvozo.catapult.control.view.GcuController;
import com.garvozo.catapult.requests.RestoreGatewayBackupRequest;
import com.garvozo.catapult.responses.RestoreGatewayBackupResponse;
import com.garvozo.catapult.util.Version;
import com.garvozo.catapult.util.XmlUtil;
import com.garvozo.catapult.util.ZipMap;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

public class RestoreAction {

    private static final String MSG_RESTORE_SUCCESS = "Gateway backup restored";
    private static final String MSG_VALIDATION_ERROR = "Validation Error:";
    private static final String MSG_MANUAL_START = "Gateway backup restored, manual startup required";
    private static final String MSG_MANUAL_START_DISABLED = "Gateway backup restored (disabled), manual startup required";

    public static final String PROP_CONF_NAME = "conf.file";
    public static final String PROP_ARCH = "arch";

    public static final String LIB_DIR_VARIABLE = "@libdir@";
    public static final String DATA_DIR_VARIABLE = "@datadir@";
    public static final String LOGS_DIR_VARIABLE = "@logsdir@";
    public static final String JAVA_EXECUTABLE_VARIABLE = "@java_executable@";

    private static final String RESTORE_FILENAME = "__restore_";
    private static final String RESTORE_DISABLED_FILENAME = "__restore_disabled_";

    private static final String RESTORE_SUFFIX = ".gwbk";
    private static final String PROPERTIES_FILENAME = "init.properties";

    /** Private constructor prevents instantiation. */
    private RestoreAction() {}

    // Backups older than this version are rejected when staging a restore file.
    private static final Version MINIMUM_SUPPORTED_GWBK_VERSION = new Version(8,1, 0, 0);

    private static final Pattern SERVICE_PATTERN = Pattern.compile("^(?<key>wrapper\\.(?<subKey>name|displayname))=(?<value>.*)$");

    /**
     * Tries a live restore through the gateway first. If no success message comes back, it stages
     * the backup file on disk instead.
     */
    public static String doRestore(GcuController controller, String gwbkPath, boolean restoreDisabled, String newName) throws Exception {
        String respMessage = null;

        // call the interface
        String dataDir = controller.getDataDir();
        RestoreGatewayBackupRequest req = new RestoreGatewayBackupRequest(dataDir, gwbkPath, restoreDisabled, newName);
        RestoreGatewayBackupResponse resp = controller.sendRequest(req, RestoreGatewayBackupResponse.class);

        // Process the request return value.  If null, then we interpret this as a failure to respond,
        // probably because the gateway is not running.  If not null, then pull out the text message string.
        if (resp == null) {
            System.out.println("Gateway is not responding to restoration request.");
        } else {
            respMessage = resp.getResponseMessage();
        }

        // A validation error from the gateway is returned as is. Any other outcome without a success message
        // falls back to staging the backup file in the data directory ourselves.
        if (respMessage != null && respMessage.startsWith(MSG_VALIDATION_ERROR))
            return respMessage;

        if (!MSG_RESTORE_SUCCESS.equals(respMessage)) {
            System.out.println("Restoration success message was not received from the Gateway. " +
                    "Will attempt to place a __restore.gwbk file in the data folder.");

            respMessage = doStageRestoreFile(controller, gwbkPath, restoreDisabled, newName);
        }

        return respMessage;
    }

    /**
     * Copies the backup into the data directory as a timestamped restore file. It then rewrites
     * ignition.conf and logback.xml from the backup for this host.
     */
    public static String doStageRestoreFile(GcuController controller, String gwbkPath, boolean restoreDisabled, String newName) throws Exception {
        String respMessage = null;
        String dataDir = controller.getDataDir();
        String logsDir = controller.getLogsDir();

        File sourceFile = new File(gwbkPath);
        try {
            // Reject backups made by a version older than the minimum supported one.
            byte[] backupInfoBytes = new ZipMap(sourceFile).get("backupinfo.xml").getBytes();
            DocumentBuilderFactory dbFactory = XmlUtil.createSafeDocumentBuilderFactory();
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            Document doc = dBuilder.parse(new ByteArrayInputStream(backupInfoBytes));
            Version backupVersion = Version.parse(doc.getElementsByTagName("version").item(0).getTextContent());

            if (backupVersion.compareTo(MINIMUM_SUPPORTED_GWBK_VERSION) < 0) {
                String msg = String.format("Cannot restore backup from version %s.", backupVersion);
                return String.format("%s%s", "ERROR: ", msg);
            }
        } catch (Exception ignored) {
            // The File is probably not a valid Backup.  Just continue with the copy and attempt the
            // restore, which will fail at the validator level.
        }

        // if we get here, we need to copy the file to the data directory as a timestamped restore file
        StringBuilder destPath = new StringBuilder(dataDir);
        // The timestamp keeps the name unique, for example __restore_1700000000000.gwbk. The
        // prefix tells the gateway whether to start with the restore disabled.
        if (restoreDisabled)
            destPath.append(File.separator)
                    .append(RESTORE_DISABLED_FILENAME).append(System.currentTimeMillis())
                    .append(RESTORE_SUFFIX);
        else
            destPath.append(File.separator)
                    .append(RESTORE_FILENAME).append(System.currentTimeMillis())
                    .append(RESTORE_SUFFIX);

        File destFile = new File(destPath.toString());
        // Files.copy fails if the destination already exists.
        Files.copy(sourceFile.toPath(), destFile.toPath());

        // An empty name leaves init.properties alone. Any other value replaces the whole file with
        // a single SystemName line. A null newName also reaches the write.
        if (!"".equals(newName)) {
            // Create a new init.properties file with the new system name
            File propsFile = new File(dataDir + File.separator + PROPERTIES_FILENAME);
            String systemName = String.format("SystemName=%s", newName);
            Files.writeString(propsFile.toPath(), systemName);
        }

        if (destFile.exists()) {

            // Extract the ignition.conf file from the gwbk zip.
            Properties installerProps = getInstallerProps();
            String confName = installerProps.getProperty(PROP_CONF_NAME);
            String arch = installerProps.getProperty(PROP_ARCH);
            File ignitionConf = new File(dataDir + File.separator + confName);

            // Read the existing local conf file (if one exists) and capture any service config properties.
            Map<String, String> localServiceInfo = new HashMap<>();

            // The local wrapper name and displayname are captured before the file is overwritten,
            // so the restored conf keeps this machine's service identity.
            if (ignitionConf.isFile()) {
                try (BufferedReader reader = Files.newBufferedReader(ignitionConf.toPath(), StandardCharsets.UTF_8)) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        Matcher matcher = SERVICE_PATTERN.matcher(line);
                        if (matcher.matches()) {
                            localServiceInfo.put(matcher.group("subKey"), matcher.group("value"));
                        }
                    }
                }
            }

            byte[] confBytes = extractBackupFile(destFile, ignitionConf);

            // If the backup has no entry with this name, the local conf file is left untouched.
            if (confBytes.length > 0) {

                String os = System.getProperty("os.name");
                List<String> lines = processIgnitionConf(os, dataDir, logsDir, confBytes, arch);

                // Use the captured service info to override the backup's service name settings.
                updateServiceInfo(lines, localServiceInfo);

                Files.write(ignitionConf.toPath(), lines);
            }

            // Extract the logback.xml file from the gwbk zip.
            File logbackXml = new File(dataDir + File.separator + "logback.xml");
            byte[] logbackXmlBytes = extractBackupFile(destFile, logbackXml);

            if (logbackXmlBytes.length > 0) {
                List<String> lines = upgradeLogbackPattern(logbackXmlBytes);
                Files.write(logbackXml.toPath(), lines);
            }

            respMessage = restoreDisabled ? MSG_MANUAL_START_DISABLED : MSG_MANUAL_START;
        }

        return respMessage;
    }

    /**
     * Reads lib/install-info.txt relative to the working directory. If the file or a key is
     * missing, it falls back to ignition.conf and arch 32.
     */
    public static Properties getInstallerProps() {
        File installFile = new File("lib" + File.separator + "install-info.txt");
        String defaultConfName = "ignition.conf";
        String defaultArch = "32";

        Properties props = new Properties();

        if (installFile.exists()) {
            try (FileReader reader = new FileReader(installFile, StandardCharsets.UTF_8)) {
                props.load(reader);
            } catch (IOException e) {
                // If we can't read from install-info.txt, just use a default value
                System.out.println("Could not read install-info.txt. The default name " +
                        "of " + defaultConfName + " will be used.");
            }
        }

        String newConfName = props.getProperty(PROP_CONF_NAME);
        if (newConfName == null)
            props.put(PROP_CONF_NAME, defaultConfName);

        String newArch = props.getProperty(PROP_ARCH);
        if (newArch == null)
            props.put(PROP_ARCH, defaultArch);

        return props;
    }

    @SuppressWarnings("PMD.AvoidFileStream")
    public static byte[] extractBackupFile(File backupZip, File zipFile) throws IOException {
        String confName = zipFile.getName();

        try (
                ZipInputStream zipIn = new ZipInputStream(new FileInputStream(backupZip));
        ) {
            ZipEntry entry;
            while ((entry = zipIn.getNextEntry()) != null) {
                if (confName.equals(entry.getName())) {
                    try (
                        ByteArrayOutputStream bOut = new ByteArrayOutputStream();
                    ) {
                        zipIn.transferTo(bOut);
                        return bOut.toByteArray();
                    }
                }
            }
        }

        return new byte[0];
    }

    /**
     * Replaces the values of wrapper.name and wrapper.displayname lines with the captured ones.
     * Keys that were not captured keep the backup's values. The list is changed in place.
     */
    static void updateServiceInfo(List<String> lines, Map<String, String> serviceInfo) {
        if (serviceInfo.isEmpty())
            return;

        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);

            Matcher m = SERVICE_PATTERN.matcher(line);
            if (m.matches()) {

                String key = m.group("key");
                String subKey = m.group("subKey");

                String val = serviceInfo.get(subKey);
                if (val != null) {
                    lines.set(i, key + "=" + val);
                }
            }
        }
    }

    /**
     * Adapts the ignition.conf portion of the Gateway backup for use when Restoring.  Modifications are made to
     * the file based on the operating system and archtitecture being restored locally, as well as the data directory to
     * which the file is being restored.  The Java home, Java executable, lib dir, data dir, and logs dir, properties are
     * modified.
     *
     * @param os          the host operating system being used for this restore operation
     * @param dataDir     /data directory being used
     * @param logsDir     /logs directory being used
     * @param confBytes   the Gateway backup's ignition.conf file
     * @param arch        the CPU architecture being used by the local host
     *
     * @return the modified content for use when restoring the Gateway backup
     */
    public static List<String> processIgnitionConf(String os, String dataDir, String logsDir, byte[] confBytes, String arch) throws IOException {
        String javaExecutable = "%JAVA_HOME%/bin/java";
        String libDir = "lib";
        String javaHome;

        // The OS name is checked before the architecture, so Windows and macOS ignore arch. Among
        // the ARM checks, aarch64/arm64 is tested first because "arm64" also contains "arm".
        if (os.toLowerCase().contains("windows"))
            javaHome = libDir + "/runtime/jre-win";
        else if (os.toLowerCase().contains("os x"))
            javaHome = libDir + "/runtime/jre-mac";
        else if (arch.contains("aarch64") || arch.contains("arm64"))
            javaHome = libDir + "/runtime/jre-aarch64";
        else if (arch.contains("arm"))
            javaHome = libDir + "/runtime/jre-arm32hf";
        else
            javaHome = libDir + "/runtime/jre-nix";

        // Only one trailing separator is removed. For example, "/data/" becomes "/data".
        if (dataDir.endsWith(File.separator))
            dataDir = dataDir.substring(0, dataDir.length() - 1);

        if (logsDir.endsWith(File.separator))
            logsDir = logsDir.substring(0, logsDir.length() - 1);

        LinkedList<String> lines = new LinkedList<>();

        Pattern libFolderPattern = Pattern.compile("=@libdir@");
        Pattern dataFolderPattern = Pattern.compile("=@datadir@");
        Pattern logsFolderPattern = Pattern.compile("=@logsdir@");
        Pattern setJavaHomePattern = Pattern.compile("set\\.JAVA_HOME=");
        Pattern javaExecutablePattern = Pattern.compile("=@java_executable@");

        try (
            BufferedReader reader = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(confBytes), StandardCharsets.UTF_8));
        ) {
            String line;
            while ((line = reader.readLine()) != null) {

                String newNextLine = null;
                Matcher libFolderMatcher = libFolderPattern.matcher(line);
                Matcher dataFolderMatcher = dataFolderPattern.matcher(line);
                Matcher logsFolderMatcher = logsFolderPattern.matcher(line);
                Matcher setJavaHomeMatcher = setJavaHomePattern.matcher(line);
                Matcher javaExecutableMatcher = javaExecutablePattern.matcher(line);

                // Only the first matching rule applies to each line, and only its first occurrence
                // is replaced. A JAVA_HOME line is replaced whole.
                if (setJavaHomeMatcher.find())
                    newNextLine = "set.JAVA_HOME=" + javaHome;
                else if (libFolderMatcher.find())
                    newNextLine = libFolderMatcher.replaceFirst(Matcher.quoteReplacement("=" + libDir));
                else if (dataFolderMatcher.find())
                    newNextLine = dataFolderMatcher.replaceFirst(Matcher.quoteReplacement("=" + dataDir));
                else if (logsFolderMatcher.find())
                    newNextLine = logsFolderMatcher.replaceFirst(Matcher.quoteReplacement("=" + logsDir));
                else if (javaExecutableMatcher.find())
                    newNextLine = javaExecutableMatcher.replaceFirst("=" + javaExecutable);

                if (newNextLine != null)
                    lines.add(newNextLine);
                else
                    lines.add(line);
            }
        }

        return lines;
    }

    /**
     * Adapts the logback.xml portion of the Gateway backup by converting the comma-separated milliseconds in the
     * logback timestamp pattern to a dot-separated form.
     *
     * @param logbackXmlBytes   the Gateway backup's logback.xml file
     *
     * @return the modified content for use when restoring the Gateway backup
     */
    static List<String> upgradeLogbackPattern(byte[] logbackXmlBytes) throws IOException {
        // Matches the timestamp pattern completely enclosed in brackets, inside a <pattern> element:
        //  [%d{HH:mm:ss,SSS}]
        Pattern searchPattern = Pattern.compile("\\[%d\\{HH:mm:ss,SSS}](?=.*?</pattern>)");
        String replacement = "[%d{HH:mm:ss.SSS}]";

        LinkedList<String> lines = new LinkedList<>();

        try (
                BufferedReader reader = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(logbackXmlBytes), StandardCharsets.UTF_8));
        ) {
            String line;
            while ((line = reader.readLine()) != null) {
                Matcher matcher = searchPattern.matcher(line);
                if (matcher.find()) {
                    // replaceAll converts every bracketed timestamp on the line, not just the
                    // first one found.
                    lines.add(line.replaceAll(searchPattern.pattern(), replacement));
                } else {
                    lines.add(line);
                }
            }
        }

        return lines;
    }
}
