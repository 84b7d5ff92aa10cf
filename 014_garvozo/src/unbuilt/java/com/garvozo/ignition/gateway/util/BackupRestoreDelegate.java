/*
 * Restores a gateway from an uploaded backup zip by rewriting the local configuration files and
 * project data, so that a restart loads the backed-up state. Construction reads the backup's
 * descriptor. When the zip holds the wrapper conf, construction also works out that conf's lines
 * adapted to this machine's directories, Java paths and memory limits. restore() then runs a fixed
 * sequence: copy the zip into the data dir, rewrite the wrapper conf, overwrite gateway.xml with
 * the live ports passed in, copy the remaining config files, optionally write a new system name,
 * delete the certificates dir, back up and empty the projects dir, and restart. The list of config
 * files still to copy is shared state, and the steps that handle a file specially remove it so the
 * generic copy does not overwrite their result. BackupInfo writes the descriptor as XML and parses
 * it back with a SAX handler.
 */
package com.garvozo.ignition.gateway.util;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.XMLUtil;
import com.garvozo.ignition.common.model.PlatformEdition;
import com.garvozo.ignition.common.model.Version;
import com.garvozo.ignition.common.upgrader.Upgrader;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.audit.AuditContext;
import com.garvozo.ignition.gateway.audit.AuditManager;
import com.garvozo.ignition.gateway.audit.AuditProfile;
import com.garvozo.ignition.gateway.redundancy.RedundancyManager;
import com.garvozo.ignition.gateway.servlets.BackupServlet;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipFile;

import javax.annotation.Nullable;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * Each instance is bound to the backup zip given at construction; the setters for
 * restore-disabled, project backup and new name must be called before restore(), which reads their
 * values while it runs.
 */
public class BackupRestoreDelegate {
    /*
     ******************
     * Constants
     ******************
     */
    private static final Pattern TMP_DIR_PARAMETER_PATTERN =
            Pattern.compile("(\\s*#\\s*)?wrapper\\.java\\.additional\\.\\d+=-Djava.io.tmpdir=(.*)");

    /**
     * Matches a wrapper.java.additional.N line, commented or not: group 1 is an optional '#' with
     * its surrounding spaces, group 2 the parameter number and group 3 the value; for
     * "wrapper.java.additional.4=-Xss2m" the groups are null, "4" and "-Xss2m".
     */
    private static final Pattern PARAMETER_PATTERN =
            Pattern.compile("(\\s*#\\s*)?wrapper\\.java\\.additional\\.(\\d+)=(.*)");

    /**
     * Arch string of the gateway that switches on the memory caps in parseConfigLines.
     */
    protected static final String INSTALL_32_BIT = "32-bit";

    /**
     * Ceiling in MB applied on a 32-bit install to the backup's wrapper init and max memory
     * settings.
     */
    protected static final int MAX_32_BIT_MB = 1024;

    /**
     * Written into backupinfo.xml by name and read back with valueOf, so a descriptor naming a
     * constant not listed here fails to parse.
     */
    public enum BackupType {
        FULL, STANDARD, DATA_ONLY
    }

    private static final Logger logger = Logger.getLogger(BackupRestoreDelegate.class);

    /*
     ******************
     * Class Attributes
     ******************
     */
    private static final String IGNITION_LIB_DIR = "lib";

    private IgnitionGateway context;

    private RedundancyManager redundancyManager;

    // The path to the etc dir on the file system.
    private String etcDir;

    // The path to the config dir on the file system: the etc dir if there is one, otherwise the data dir.
    private String configDirPath;

    // The path to the java executable on the current system. Example: C:/Program Files/Java...
    private String currentJavaExe;
    // The path to the java home directory on the current system. Example: C:/Program Files/Java...
    private String currentJavaHome;

    // The path to the data dir on the file system.
    private String dataDirPath;

    // The path to the logs folder
    private String currentLogsFolderPath;

    // The name of the ignition conf file.
    private String wrapperConfFilename;

    // The architecture of the current install, e.g. 32-bit.
    private String architectureName;

    // Optional, non-null value if the gateway should be renamed
    private String newGatewayName;

    // Whether to skip backing up the projects directory before performing the restore.
    private boolean disableTempProjectBackup = false;

    //The file to which data to be restored will be uploaded
    private File fileToWrite;

    /**
     * The uploaded backup zip; it is opened again by construction and by restore, so it must still
     * exist when restore runs.
     */
    private File gwbkFile;

    /**
     * Descriptor parsed from the zip's backupinfo.xml during construction; the version checks read
     * it.
     */
    private BackupInfo backupInfo;
    /**
     * HTTP and HTTPS ports of the running gateway, passed as XML entries when the restored
     * gateway.xml is updated.
     */
    private int port;
    private int sslPort;
    /**
     * Timestamped name of the copy of the backup in the data dir, rebuilt on each
     * setRestoreDisabled call.
     */
    private String restoreFilename;

    // The list of config file names eligible for processing
    private List<String> filesToProcess;
    /**
     * Backup conf lines rewritten for this machine; stays null when the zip has no wrapper conf or
     * reading it failed.
     */
    private List<String> configLinesToReplace;
    private boolean restoreDisabled;

    /*
     ******************
     * Methods
     ******************
     */
    public BackupRestoreDelegate(IgnitionGateway context, String dataDirPath, File gwbkFile) throws IOException {
        // Field order matters here: setRestoreDisabled needs dataDirPath, and
        // initializeDataFromRestoreFile, called last, reads configDirPath and wrapperConfFilename.
        this.dataDirPath = GatewayUtils.getSubFile(new File(dataDirPath), "").getAbsolutePath();
        this.gwbkFile = gwbkFile;
        this.context = context;

        File etcDirFile = context.getEtcDir();
        if (etcDirFile != null) {
            etcDir = etcDirFile.getAbsolutePath();
            configDirPath = etcDir + File.separator;
        } else {
            // Without an etc dir, the config files (e.g. gateway.xml) are read and written in the data dir.
            configDirPath = this.dataDirPath;
        }

        // Obtain the logs folder here.
        currentLogsFolderPath = context.getSystemManager().getLogsDir().getAbsolutePath();
        // isRestoreDisabled still returns the default false at this point, so the copy is first
        // named __restore_<millis>.gwbk until a caller passes true.
        setRestoreDisabled(isRestoreDisabled()); // assigns value for restoreFilename
        // A mutable copy, because the wrapper conf and gateway.xml are removed from it once they
        // have been handled.
        filesToProcess = new LinkedList<>(BackupServlet.getConfigFiles(context));
        architectureName = context.getArch();
        redundancyManager = context.getRedundancyManager();

        wrapperConfFilename = context.getWrapperConfFileName();

        // The HTTP and HTTPS ports of the running gateway.
        port = context.getWebResourceManager().getHttpPort();
        sslPort = context.getWebResourceManager().getHttpsPort();

        // An unreadable zip or a missing descriptor makes the constructor throw IOException.
        initializeDataFromRestoreFile();
    }

    /**
     * Descriptor failures surface as IOException, but wrapper conf failures are only logged, so a
     * backup without a usable conf can still be restored.
     */
    protected void initializeDataFromRestoreFile() throws IOException {
        ZipFile zipFile = new ZipFile(gwbkFile);
        try {
            try {
                // A NullPointerException while the entry is read is reported as the descriptor
                // being missing from the zip.
                backupInfo =
                    BackupInfo.fromXML(new ByteArrayInputStream(GatewayUtils.unzipFile(zipFile, "backupinfo.xml")));
            } catch (SAXException e) {
                throw new IOException("SAXException thrown when processing backupinfo.xml", e);
            } catch (NullPointerException e) {
                throw new IOException("Can not retrieve file 'backupinfo.xml' from Gateway backup", e);
            }

            if (GatewayUtils.zipEntryExists(zipFile, wrapperConfFilename)) {
                try {
                    // The current conf's Java paths must be read first, because parseConfigLines
                    // substitutes them into the backup's lines; any failure leaves
                    // configLinesToReplace null.
                    initJavaVariables();
                    // First get the settings to apply to ignition.conf.
                    configLinesToReplace = parseConfigLines(GatewayUtils.unzipFile(zipFile, wrapperConfFilename));
                } catch (Exception e) {
                    logger.error("Error initializing details from ignition.conf", e);
                }
            }
        } finally {
            // Closes the zip on every path, including when the descriptor cannot be read.
            IOUtils.closeQuietly(zipFile);
        }
    }

    /**
     * A backup is rejected only when compareTo ranks its version above the running platform's and
     * neither of the two is a dev build; an older or equal backup is always accepted.
     */
    public boolean isValidVersion() {
        boolean backupIsDev = backupInfo.getVersion().isDev();
        boolean platformIsDev = BundleUtil.get().getPlatformVersion().isDev();
        boolean futureBackup = backupInfo.getVersion().compareTo(BundleUtil.get().getPlatformVersion()) > 0;

        boolean isValid = backupIsDev || platformIsDev || !futureBackup;

        return isValid;
    }

    public boolean hasVersionInfo() {
        return backupInfo.getVersion().exists();
    }

    /**
     * Returns the tmpdir from the last uncommented matching line of the wrapper conf currently on
     * disk, or empty when there is none.
     */
    Optional<String> getCurrentTmpDirFromIgnitionConf() throws IOException {
        String tmpdir = null;

        File existingIgnitionConf = GatewayUtils.getSubFile(new File(configDirPath), wrapperConfFilename);

        List<String> lines = FileUtils.readLines(existingIgnitionConf, StandardCharsets.UTF_8.name());
        // The loop has no break, so when several uncommented tmpdir lines exist the last one wins.
        for (String line : lines) {
            //get tempdir value
            Matcher matcher = TMP_DIR_PARAMETER_PATTERN.matcher(line);

            // Group 1 holds the optional comment prefix, so "#
            // wrapper.java.additional.3=-Djava.io.tmpdir=/x" fills it with "# " and is skipped;
            // groupCount is fixed at 2 by the pattern.
            if (matcher.matches()
                && matcher.groupCount() == 2
                && StringUtils.isBlank(matcher.group(1))
            ) {
                tmpdir = matcher.group(2);
            }
        }

        return Optional.ofNullable(tmpdir);
    }

    /**
     * Restores the gateway from the gwbk file.  The gwbk file is copied to the restore file in the data dir,
     * the config files are replaced with those from the backup, the projects directory is backed up and
     * cleared, and then the gateway is restarted.
     *
     * @return String which contains some freeform text.
     */
    public String restore() {
        // When the redundancy manager reports that this node is not master, a localized message is
        // returned and nothing is written.
        if (!isMaster())
            return BundleUtil.get().getString("Config.System.Backup.NonMasterRestore", "Backup");

        logger.info("Starting restore procedure, writing upload to disk...");
        // Audited before any file is touched, so a restore that fails later still leaves a record.
        audit();
        String userMessage;
        try (ZipFile zipFile = new ZipFile(gwbkFile)) {
            // The upload is copied into the data dir before any config file changes.
            writeToRestoreFile();

            if (GatewayUtils.zipEntryExists(zipFile, wrapperConfFilename)) {
                // The current tmpdir must be read before replaceConfigVariables overwrites the
                // conf with the backup's lines, so that upgradeIgnitionConf can write this
                // machine's value back.
                String currentTmpDir = getCurrentTmpDirFromIgnitionConf().orElse(null);

                // Skipped when construction could not parse the backup's conf, so the current conf
                // is upgraded as it is.
                if (configLinesToReplace != null && !configLinesToReplace.isEmpty()) {
                    replaceConfigVariables(configLinesToReplace);
                }
                upgradeIgnitionConf(currentTmpDir);
            }

            // gateway.xml and the wrapper conf are handled first and removed from filesToProcess,
            // so processOtherConfigFiles does not copy the raw backup versions over them.
            updateGatewayXml(zipFile);
            processOtherConfigFiles(zipFile);
            writeToPropertiesFile();
            deleteLocalFolders();
            // Project backup and clearing run after all config writes; if either fails, the
            // exception skips the restart.
            backupProjectData();
            restartGateway();
            userMessage = "Gateway backup restored";
        } catch (Exception e) {
            // Any failure ends the sequence: files written by earlier steps remain as written, no
            // restart happens, and the exception text is returned to the caller.
            logger.warn("Restore failed: " + e.getMessage(), e);
            userMessage = "Gateway backup not restored " + e.getMessage();
        }
        return userMessage;
    }

    /**
     * Records the restore start with the gateway audit profile, using the current audit context or
     * UNKNOWN; nothing is recorded when there is no gateway audit profile.
     */
    private void audit() {
        AuditManager auditManager = context.getAuditManager();
        AuditProfile gatewayAuditProfile = auditManager.getGatewayAuditProfile();
        if (gatewayAuditProfile != null) {
            AuditContext auditContext = auditManager.getAuditContext().orElseGet(AuditContext.UNKNOWN);
            gatewayAuditProfile.audit(auditContext.toRecordBuilder()
                .setAction("gateway restore initiated")
                    .setActionValue(gwbkFile.getName())
                    .build());
        }
    }

    /**
     * Copies the upload to fileToWrite, whose name setRestoreDisabled chose; when the backup file
     * no longer exists, nothing is copied and no error is raised.
     */
    protected void writeToRestoreFile() throws IOException {
        if (gwbkFile.exists()) {
            FileUtils.copyFile(gwbkFile, fileToWrite);
        }
    }

    /**
     * With a non-blank name, replaces data/init.properties with a single line, for example
     * "SystemName=Plant2" for the name Plant2; a null or blank name writes nothing.
     */
    protected void writeToPropertiesFile() throws IOException {
        if (!StringUtils.isBlank(newGatewayName)) {
            File properties = new File(dataDirPath, "init.properties");
            try (OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(properties), StandardCharsets.UTF_8)) {
                writer.write(String.format("SystemName=%s", newGatewayName));
            }
        }
    }

    /**
     * Scans the current wrapper conf for the java command and JAVA_HOME lines, stops once both are
     * found, and stores forward-slash paths for parseConfigLines; a field stays null when its line
     * is absent.
     */
    protected void initJavaVariables() throws Exception {
        File existingIgnitionConf = GatewayUtils.getSubFile(new File(configDirPath), wrapperConfFilename);

        try (BufferedReader reader = new BufferedReader(
            new InputStreamReader(new FileInputStream(existingIgnitionConf), StandardCharsets.UTF_8))) {

            String line;
            String javaLineToFind = "wrapper.java.command=";
            String setJavaHomeToFind = "set.JAVA_HOME=";

            boolean javaFound = false;
            boolean homeFound = false;

            // Reading stops after both values are found, so later duplicate lines are ignored.
            while ((line = reader.readLine()) != null && (!javaFound || !homeFound)) {
                if (line.startsWith(javaLineToFind)) {
                    // The split yields exactly two parts only when the value has no '=';
                    // "wrapper.java.command=C:\jre\bin\java" gives "C:/jre/bin/java", while an
                    // empty value takes the fallback because split drops trailing empty strings.
                    String[] exeLine = line.split("=");
                    if (exeLine.length == 2) {
                        currentJavaExe = exeLine[1];
                        currentJavaExe = currentJavaExe.replace("\\", "/");
                    } else {
                        // This is to handle an unorthodox environment -- JAVA_HOME should set this correctly.
                        currentJavaExe = "%JAVA_HOME%/bin/java";
                    }
                    javaFound = true;
                } else {
                    // Uses contains rather than startsWith, so a line with text before
                    // "set.JAVA_HOME=", such as a commented-out one, also matches.
                    if (line.contains(setJavaHomeToFind)) {
                        String[] exeLine = line.split("=");
                        if (exeLine.length == 2) {
                            currentJavaHome = exeLine[1];
                            currentJavaHome = currentJavaHome.replace("\\", "/");
                        } else {
                            // This is to handle an unorthodox environment -- JAVA_HOME should set this correctly.
                            String os = System.getProperty("os.name").toLowerCase();
                            // The fallback picks a bundled runtime path by OS, then by CPU arch;
                            // arm64 is tested before the bare "arm" check because "arm64" also
                            // contains "arm".
                            String arch = System.getProperty("os.arch").toLowerCase();
                            if (os.contains("mac"))
                                currentJavaHome = "lib/runtime/jre-mac";
                            else if (os.contains("windows"))
                                currentJavaHome = "lib/runtime/jre-win";
                            else {
                                if (arch.contains("aarch64") || arch.contains("arm64"))
                                    currentJavaHome = "lib/runtime/jre-aarch64";
                                else if (arch.contains("arm"))
                                    currentJavaHome = "lib/runtime/jre-arm32hf";
                                else
                                    currentJavaHome = "lib/runtime/jre-nix";
                            }
                        }
                        homeFound = true;
                    }
                }
            }
        }
    }

    /**
     * Returns the lines computed during construction, or null when there were none.
     */
    protected List<String> getConfigLines() {
        return configLinesToReplace;
    }


    protected List<String> parseConfigLines(byte[] ignitionConf) throws Exception {
        LinkedList<String> lines = new LinkedList<>();

        Pattern libFolderPattern = Pattern.compile("=@libdir@");
        Pattern dataFolderPattern = Pattern.compile("=@datadir@");
        Pattern logsFolderPattern = Pattern.compile("=@logsdir@");
        Pattern javaExecutablePattern = Pattern.compile("=@java_executable@");

        boolean is32BitInstall = INSTALL_32_BIT.equals(architectureName);
        Pattern initMemoryPattern = Pattern.compile("wrapper.java.initmemory");
        Pattern maxMemoryPattern = Pattern.compile("wrapper.java.maxmemory");


        // Handle the set java home replacement.
        Pattern setJavaHome = Pattern.compile("set.JAVA_HOME");

        String line;
        try (BufferedReader reader = new BufferedReader(
            new InputStreamReader(new ByteArrayInputStream(ignitionConf), StandardCharsets.UTF_8))) {
            while ((line = reader.readLine()) != null) {
                // Stays null when no rule applies, so the original line is kept.
                String newNextLine = null;

                Matcher libFolderMatcher = libFolderPattern.matcher(line);
                Matcher dataFolderMatcher = dataFolderPattern.matcher(line);
                Matcher logsFolderMatcher = logsFolderPattern.matcher(line);
                Matcher javaExecutableMatcher = javaExecutablePattern.matcher(line);
                Matcher initMemoryMatcher = initMemoryPattern.matcher(line);
                Matcher maxMemoryMatcher = maxMemoryPattern.matcher(line);
                Matcher javaHomeMatcher = setJavaHome.matcher(line);

                // This chain applies at most one of the lib, data, logs and memory rules per line;
                // the java executable and JAVA_HOME checks below run afterwards and override its
                // result.
                if (libFolderMatcher.find()) {
                    // Set the lib dir path so we don't have to find the location where the app was originally installed
                    newNextLine = libFolderMatcher.replaceFirst("=" + IGNITION_LIB_DIR);
                } else if (dataFolderMatcher.find()) {
                    // Set the data dir path to the current data dir
                    newNextLine = dataFolderMatcher.replaceFirst(Matcher.quoteReplacement("=" + context.getSystemManager().getDataDir().getPath()));
                } else if (logsFolderMatcher.find()) {
                    // quoteReplacement keeps backslashes and '$' in a Windows path from being read
                    // as escapes or group references; the data dir line above does the same.
                    newNextLine = logsFolderMatcher.replaceFirst(Matcher.quoteReplacement("=" + context.getSystemManager().getLogsDir().getPath()));
                } else if (initMemoryMatcher.find()) {
                    // "wrapper.java.initmemory=2048" gives "2048"; the value is parsed only on a
                    // 32-bit install, where a non-numeric value throws and the constructor logs
                    // it, leaving no conf lines to restore.
                    String initMemoryStr = line.split("=")[1];

                    // On a 32-bit install, reduce memory settings above the 32-bit maximum to that maximum.
                    if (is32BitInstall && Integer.valueOf(initMemoryStr) > MAX_32_BIT_MB) {
                        // For example, 2048 on a 32-bit install becomes
                        // "wrapper.java.initmemory=1024"; values of 1024 or less, and any value on
                        // other installs, keep the original line.
                        newNextLine = "wrapper.java.initmemory=" + Integer.toString(MAX_32_BIT_MB);
                        // The warning goes to standard output, not to the logger.
                        System.out.print("Warning! The ignition.conf file wrapper.java.initmemory setting was set to "
                                + initMemoryStr + " MB. This value exceeds the highest possible memory setting for " +
                                "a 32-bit system, so it has been automatically reduced to " +
                                MAX_32_BIT_MB + " MB.");
                    }
                } else if (maxMemoryMatcher.find()) {
                    String maxMemoryStr = line.split("=")[1];

                    if (is32BitInstall && Integer.valueOf(maxMemoryStr) > MAX_32_BIT_MB) {
                        newNextLine = "wrapper.java.maxmemory=" + Integer.toString(MAX_32_BIT_MB);
                        System.out.print("Warning! The ignition.conf file wrapper.java.maxmemory setting was set to "
                                + maxMemoryStr + " MB. This value exceeds the highest possible memory setting for " +
                                "a 32-bit system, so it has been automatically reduced to " +
                                MAX_32_BIT_MB + " MB.");
                    }
                }


                // Handle the java executable and JAVA_HOME replacements.
                if (javaExecutableMatcher.find()) {
                    // Substitutes the java command read by initJavaVariables, whose backslashes
                    // were already turned into '/'.
                    newNextLine = javaExecutableMatcher.replaceFirst("=" + currentJavaExe);
                } else if (javaHomeMatcher.find() && currentJavaHome != null) {
                    // Replaces the whole line only when initJavaVariables found a JAVA_HOME;
                    // otherwise the backup's line is kept.
                    newNextLine = "set.JAVA_HOME=" + currentJavaHome;
                }

                if (newNextLine != null) {
                    lines.add(newNextLine);
                } else {
                    lines.add(line);
                }
            }
        }
        return lines;
    }


    /**
     * Truncates the current wrapper conf in the config dir and writes the given lines, each ended
     * with the platform line separator.
     */
    protected void replaceConfigVariables(List<String> lines) throws IOException {
        File existingIgnitionConf = GatewayUtils.getSubFile(new File(configDirPath), wrapperConfFilename);

        try (OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(existingIgnitionConf),
            StandardCharsets.UTF_8)) {
            // PrintWriter(Writer) adds no buffer of its own, so closing the underlying writer
            // through try-with-resources flushes all output.
            PrintWriter out = new PrintWriter(writer);

            for (String lineToWrite : lines) {
                out.println(lineToWrite);
            }
        }
    }

    /**
     * Returns a copy of the lines with the uncommented -Dedition parameter set to the given
     * edition and the -Djava.io.tmpdir parameter set to tmpDir; a parameter that is missing is
     * inserted after the last parameter line, numbered one above the last uncommented one.
     */
    static List<String> setEditionInLines(
        List<String> lines,
        String edition,
        @Nullable String tmpDir
    ) {
        // Number of the last uncommented parameter line seen, taken as the highest; new parameters
        // get this value plus one.
        int highestPatternNumber = 0;
        // Index in the input list of the last parameter line, commented or not.
        int lastPatternMatchLine = 0;

        boolean editionWasSet = false;
        // A null tmpDir counts as already set, so no tmpdir line is added.
        boolean tempDirWasSet = tmpDir == null;

        List<String> newLines = new ArrayList<>();
        for (
            int i = 0; i < lines.size(); i++
        ) {
            String line = lines.get(i);
            Matcher matcher = PARAMETER_PATTERN.matcher(line);

            // In a do-while, continue jumps to the false condition and leaves the block, so a
            // replaced line skips the final add and only its replacement is kept.
            do {
                if (matcher.matches()) {
                    lastPatternMatchLine = i;
                    if (matcher.groupCount() == 3
                        && StringUtils.isBlank(matcher.group(1))
                    ) {
                        highestPatternNumber = Integer.parseInt(matcher.group(2));

                        String javaAdditionalParamValue = matcher.group(3);
                        if (javaAdditionalParamValue.contains("-Dedition")) {
                            newLines.add(String.format("wrapper.java.additional.%d=-Dedition=%s",
                                highestPatternNumber,
                                edition
                            ));
                            editionWasSet = true;
                            continue;
                        } else if (javaAdditionalParamValue.contains("-Djava.io.tmpdir")) {
                            // With a null tmpDir, an existing uncommented tmpdir line is dropped
                            // and nothing replaces it.
                            if (tmpDir != null) {
                                newLines.add(String.format("wrapper.java.additional.%d=-Djava.io.tmpdir=%s",
                                    highestPatternNumber,
                                    tmpDir
                                ));
                                tempDirWasSet = true;
                            }
                            continue;
                        }
                    }
                }

                newLines.add(line);
            } while (false);
        }

        // Inserting by index into newLines relies on the source index; a dropped tmpdir line
        // earlier in the file shifts later lines, so the insert can land one line above the
        // intended spot. With no match at all the index starts at 0 and the entry goes at index 1,
        // or at the end when the list is shorter.
        if (!editionWasSet) {
            //find the last time a parameter was set using this pattern and increment by one
            newLines.add(Math.min(++lastPatternMatchLine, newLines.size()),
                String.format("wrapper.java.additional.%d=-Dedition=%s",
                    ++highestPatternNumber,
                    edition
                )
            );
        }

        if (!tempDirWasSet) {
            //find the last time a parameter was set using this pattern and increment by one
            newLines.add(++lastPatternMatchLine,
                String.format("wrapper.java.additional.%d=-Djava.io.tmpdir=%s",
                    ++highestPatternNumber,
                    tmpDir
                )
            );
        }

        return newLines;
    }

    /**
     * Runs Upgrader.upgradeLaunchFile on the conf in the config dir, then sets the edition to the
     * running platform's and the tmpdir to the value read before the overwrite.
     */
    protected void upgradeIgnitionConf(@Nullable String tmpDir) throws Exception {

        Upgrader.upgradeLaunchFile(".", configDirPath, currentLogsFolderPath, wrapperConfFilename);

        File existingIgnitionConf = GatewayUtils.getSubFile(new File(configDirPath), wrapperConfFilename);
        List<String> confLines = FileUtils.readLines(existingIgnitionConf, StandardCharsets.UTF_8.name());
        FileUtils.writeLines(
            existingIgnitionConf,
            StandardCharsets.UTF_8.name(),
            setEditionInLines(confLines, PlatformEdition.get().toString(), tmpDir)
        );

        // Removed so that processOtherConfigFiles does not copy the backup's raw conf over the
        // result.
        filesToProcess.remove(wrapperConfFilename);
    }


    /**
     * Writes the backup's gateway.xml over the current one, then passes the running gateway's
     * ports to Upgrader; HTTP port 8088, for example, becomes <entry
     * key="catapult.port">8088</entry>. A missing or empty entry leaves both the file and
     * filesToProcess unchanged.
     */
    protected void updateGatewayXml(ZipFile zip) throws Exception {
        byte[] gatewayZippedXml = GatewayUtils.zipEntryExists(zip, "gateway.xml") ?
                GatewayUtils.unzipFile(zip, "gateway.xml") : null;

        if (gatewayZippedXml != null) {
            if (gatewayZippedXml.length > 0) {
                File existingGatewayXml = GatewayUtils.getSubFile(new File(configDirPath), "gateway.xml");

                // Overwrite the existing gateway.xml with the one from the backup
                try (FileOutputStream fos = new FileOutputStream(existingGatewayXml)) {
                    fos.write(gatewayZippedXml);
                }

                // now copy the port numbers from the running system
                String portXml = "<entry key=\"catapult.port\">" + port + "</entry>";
                String sslPortXml = "<entry key=\"catapult.sslport\">" + sslPort + "</entry>";

                Upgrader.upgradeGatewayXML(existingGatewayXml, portXml, sslPortXml);
                Upgrader.updateGatewayXmlParams(existingGatewayXml.getParent());

                // Removed only after a successful write, so processOtherConfigFiles skips it.
                filesToProcess.remove("gateway.xml");
            }
        }
    }

    /**
     * Copies each remaining listed file from the zip into the config dir, overwriting it; a file
     * that is missing from the zip or empty there keeps the current copy.
     */
    protected void processOtherConfigFiles(ZipFile zip) throws Exception {
        for (String configFileName : filesToProcess) {
            String configFullPath =
                GatewayUtils.getSubFile(new File(configDirPath), configFileName).getAbsolutePath();

            byte[] zippedFile = GatewayUtils.zipEntryExists(zip, configFileName) ?
                    GatewayUtils.unzipFile(zip, configFileName) : null;

            if (zippedFile != null) {
                if (zippedFile.length > 0) {
                    try (FileOutputStream fos = new FileOutputStream(configFullPath)) {
                        fos.write(zippedFile);
                    }
                }
            }
        }
    }

    protected void deleteLocalFolders() throws IOException {
        // The cleanest way to avoid mixed certs is to delete the certificates dir
        File certificatesDir = new File(configDirPath + File.separator + "certificates");

        // commons-io deleteDirectory returns without error when the directory does not exist.
        FileUtils.deleteDirectory(certificatesDir);
    }

    /**
     * Unless disabled by the user, copies data/projects to a __projects_<millis>.bak sibling, then
     * deletes the directory's entries so that old projects are not left next to restored ones.
     */
    private void backupProjectData() throws ProjectBackupException {

        File projectDir = new File(dataDirPath + File.separator + "projects");

        if (disableTempProjectBackup) {
            logger.info("Skipping Project directory backup before restore at user request.");
        } else {
            File projectRestoreBackupDir = new File(
                dataDirPath + File.separator + "__projects_" + new Date().getTime() + ".bak");

            try {
                // Preserves file dates; a failed copy aborts before anything is deleted.
                FileUtils.copyDirectory(projectDir, projectRestoreBackupDir, true);
            } catch (IOException e) {
                throw new ProjectBackupException(String.format(
                    "Failed to backup the data/projects directory to the temp backup dir %s. " +
                        "It is recommended to capture a backup from this gateway before finalizing the restore.",
                    projectRestoreBackupDir
                ), e);
            }
        }

        //Then we need to nuke the project directory so we don't have any confusion after restore
        try (Stream<Path> filePaths = Files.list(projectDir.toPath())) {
            // allMatch stops at the first entry that deleteQuietly cannot remove, leaving later
            // entries in place; a missing projects dir makes Files.list throw, which is reported
            // the same way.
            if (!filePaths
                //preserve entries whose names start with '.', unless they end with .bak
                    .map(Path::toFile)
                    .filter(file -> !file.getName().startsWith(".") || file.getName().endsWith(".bak"))
                    .allMatch(FileUtils::deleteQuietly)) {

                throw new ProjectBackupException("Failed to delete the data/projects directory. " +
                    "This may result in incorrect project overwrites and merges");
            }
        } catch (IOException e) {
            throw new ProjectBackupException("Failed to delete the data/projects directory. " +
                "This may result in incorrect project overwrites and merges", e);
        }
    }

    /**
     * Checked exception for the project step; restore's generic handler catches it and puts its
     * message into the returned text.
     */
    private class ProjectBackupException extends Exception {

        public ProjectBackupException(String message, Throwable cause) {
            super(message, cause);
        }

        public ProjectBackupException(String message) {
            super(message);
        }
    }

    /**
     * Restarts the gateway so that it loads the restore.
     */
    public void restartGateway() {
        logger.info("Restarting gateway in order to load restore.");
        context.restart();
    }

    public File getFileToWrite() {
        return fileToWrite;
    }

    /**
     * Asks the redundancy manager obtained at construction.
     */
    public boolean isMaster() {
        return redundancyManager.isMaster();
    }

    public boolean isRestoreDisabled() {
        return restoreDisabled;
    }

    /**
     * Picks __restore_disabled_<millis>.gwbk when disabled and __restore_<millis>.gwbk otherwise,
     * in the data dir; each call takes a new timestamp, so the last call decides where
     * writeToRestoreFile copies.
     */
    public void setRestoreDisabled(boolean disabled) {
        this.restoreDisabled = disabled;
        this.restoreFilename = disabled ? "__restore_disabled_%s.gwbk" : "__restore_%s.gwbk";
        restoreFilename = String.format(restoreFilename, System.currentTimeMillis());

        String fileToWritePath =
            GatewayUtils.getSubFile(new File(dataDirPath), restoreFilename).getAbsolutePath();
        this.fileToWrite = new File(fileToWritePath);
    }

    /**
     * When true, backupProjectData only logs and then deletes the projects entries without copying
     * them first.
     */
    public void setDisableTempProjectBackup(boolean disableTempProjectBackup) {
        this.disableTempProjectBackup = disableTempProjectBackup;
    }

    /**
     * A null or blank name leaves init.properties untouched.
     */
    public void setNewGatewayName(String newGatewayName) {
        this.newGatewayName = newGatewayName;
    }

    /**
     * Holds the backup's version, timestamp, type and platform edition; asUTF8XML writes it and
     * fromXML reads it.
     */
    public static class BackupInfo {
        String contextName;
        Date timestamp;
        Version version;
        BackupType backupType;

        /**
         * Kept when a parsed descriptor has no edition element.
         */
        String platformEdition = PlatformEdition.STANDARD.toString();

        public BackupInfo() {
        }

        public BackupInfo(Version version, Date timestamp, BackupType backupType, String platformEdition) {
            this.version = version;
            this.timestamp = timestamp;
            this.backupType = backupType;
            this.platformEdition = platformEdition;
        }

        public Version getVersion() {
            return version;
        }

        public Date getTimestamp() {
            return timestamp;
        }

        public BackupType getBackupType() {
            return backupType;
        }

        public String getPlatformEdition() {
            return platformEdition;
        }

        /**
         * Builds a UTF-8 XML descriptor. The timestamp is written twice, formatted and as epoch
         * millis in <ts>, but fromXML reads only <ts>. The edition written is the running
         * platform's rather than this field, and contextName is not written.
         */
        public byte[] asUTF8XML() throws IOException {
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            Writer descriptor = new OutputStreamWriter(byteOut, StandardCharsets.UTF_8);

            XMLUtil.printXMLHead(descriptor);
            descriptor.write("<gateway-backup>\n");
            descriptor.write("\t<version>" + version.toParseableString() +
                    "</version>\n");
            descriptor.write("\t<timestamp>" + XMLUtil.dateFormat.format(timestamp) +
                    "</timestamp>\n");
            descriptor.write("\t<backup-type>" + backupType.name() +
                    "</backup-type>\n");
            descriptor.write("\t<ts>" + timestamp.getTime() + "</ts>\n");
            descriptor.write("\t<edition>" + PlatformEdition.get().toString() + "</edition>\n");
            descriptor.write("</gateway-backup>");
            // Closing flushes the encoder's pending bytes into byteOut; without it, toByteArray
            // could miss the tail of the document.
            descriptor.close();
            return byteOut.toByteArray();
        }

        /**
         * Parses a descriptor with SAX; absent elements leave their fields null. A non-numeric
         * <ts> or an unknown <backup-type> throws an unchecked exception rather than SAXException.
         */
        public static BackupInfo fromXML(InputStream is) throws SAXException, IOException {
            XMLReader reader = XMLReaderFactory.createXMLReader();
            // The backup is uploaded, so don't resolve external entities
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            Parser parser = new Parser();
            reader.setContentHandler(parser);
            InputSource source = new InputSource(is);
            // Forces UTF-8, matching the encoding asUTF8XML writes.
            source.setEncoding("UTF-8");
            reader.parse(source);
            return parser.bi;
        }

        /**
         * Collects each element's text in sb and assigns it when the element ends, matching on the
         * qualified name.
         */
        private static class Parser extends DefaultHandler {
            StringBuilder sb = new StringBuilder();
            BackupInfo bi = new BackupInfo();

            /**
             * SAX may deliver one element's text in several chunks, so the chunks are appended
             * rather than replaced.
             */
            public void characters(char[] ch, int start,
                                   int length) {
                sb.append(ch, start, length);
            }

            public void endElement(String uri,
                                   String localName,
                                   String name) {
                if ("context-name".equals(name)) {
                    bi.contextName = sb.toString();
                }
                if ("ts".equals(name)) {
                    bi.timestamp = new Date(Long.parseLong(sb.toString()));
                }
                if ("version".equals(name)) {
                    bi.version = Version.parse(sb.toString());
                }
                if ("backup-type".equals(name)) {
                    bi.backupType = BackupType.valueOf(sb.toString());
                }
                if ("edition".equals(name)) {
                    bi.platformEdition = sb.toString();
                }
            }

            public void startElement(String uri,
                                     String localName,
                                     String name,
                                     Attributes attributes) {
                // Clearing at each element start leaves sb with only the text of the element that
                // ends next.
                sb.setLength(0);
            }
        }
    }
}
