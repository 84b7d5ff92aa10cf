/*
 * Restores a gateway from a backup zip and then restarts the gateway. The constructor reads the
 * zip's backupinfo.xml. When the zip holds the wrapper conf, the constructor also captures the
 * Java executable, JAVA_HOME and service name from the conf on disk and expands the backup's conf
 * lines in memory. restore() runs on the master node only and writes the expanded conf,
 * gateway.xml, logback.xml and the remaining config files. It also saves and clears the keys and
 * projects directories, and can drop a restore-local marker file. filesToProcess is shared state:
 * each dedicated handler removes its own file from it, so the generic copy must run after them.
 * BackupInfo writes and parses the backup metadata XML.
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
import com.garvozo.ignition.gateway.model.GatewaySystemProperties;
import com.garvozo.ignition.gateway.project.IgnitionProjectManager;
import com.garvozo.ignition.gateway.redundancy.RedundancyManager;
import com.garvozo.ignition.gateway.web.pages.config.routes.api.v1.BackupRoutes;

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
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.jspecify.annotations.Nullable;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class BackupRestoreDelegate {

    public static final String RESTORE_LOCAL_REQ_FILE = "will-restore.txt";
    public static final String RESTORE_SUCESS_MSG = "Gateway backup restored";
    public static final String RESTORE_FAIL_REDUNDANCY = "Cannot perform full restore against redundant backup node";
    public static final String LOCAL_BACKUP_ENTRY = "local-backup/";
    public static final String LOCAL_ENTRY = "local/";
    /**
     * Group 1 captures an optional leading comment marker and group 2 the temp directory value, so
     * commented-out lines can be told apart from active ones.
     */
    private static final Pattern TMP_DIR_PARAMETER_PATTERN =
        Pattern.compile("(\\s*#\\s*)?wrapper\\.java\\.additional\\.\\d+=-Djava.io.tmpdir=(.*)");
    /**
     * Group 1 is the optional comment marker, group 2 the numeric parameter index and group 3 the
     * parameter value.
     */
    protected static final Pattern PARAMETER_PATTERN =
        Pattern.compile("(\\s*#\\s*)?wrapper\\.java\\.additional\\.(\\d+)=(.*)");
    /**
     * Matches only whole wrapper.name and wrapper.displayname lines. The named groups give the
     * full key, the name/displayname part used as a map key, and the value.
     */
    static final Pattern SERVICE_PATTERN =
        Pattern.compile("^(?<key>wrapper\\.(?<subKey>name|displayname))=(?<value>.*)$");

    private static final Logger logger = Logger.getLogger(BackupRestoreDelegate.class);
    private static final String IGNITION_LIB_DIR = "lib";
    private static final Version minimumSupportedVersion = new Version(8, 1, 0, 0);
    private IgnitionGateway context;
    private RedundancyManager redundancyManager;
    private String configDirPath;
    private String currentJavaExe;
    private String currentJavaHome;
    /**
     * Holds the current gateway's wrapper name and displayname values, keyed by "name" or
     * "displayname". initJavaVariables fills it and parseConfigLines reads it, so the restored
     * conf keeps this gateway's service identity.
     */
    private final Map<String, String> serviceInfoMap = new HashMap<>();
    private String dataDirPath;
    private String currentLogsFolderPath;
    private String wrapperConfFilename;
    private String newGatewayName;
    /**
     * The timestamped copy of the backup inside the data directory. setRestoreDisabled computes it
     * and writeToRestoreFile writes it.
     */
    private File fileToWrite;
    private File gwbkFile;
    private BackupInfo backupInfo;
    /**
     * The current HTTP and HTTPS ports, read at construction and written into the restored
     * gateway.xml so the gateway keeps listening where it does now.
     */
    private int port;
    private int sslPort;
    private String restoreFilename;
    /**
     * Relative config file names still to be copied from the zip. The dedicated handlers remove
     * their own entries so that processOtherConfigFiles does not overwrite the files they
     * upgraded.
     */
    private List<String> filesToProcess;
    /**
     * The backup's conf with placeholders and machine-specific lines replaced. It stays null when
     * the zip has no conf or when reading the conf failed.
     */
    private List<String> configLinesToReplace;
    private boolean restoreDisabled;
    private boolean disableTempProjectBackup = false;

    public enum BackupType {
        ALL,
        @Deprecated FULL,
        @Deprecated STANDARD,
        @Deprecated DATA_ONLY;

        /**
         * Returns true for the three deprecated constants only, so ALL and null both give false.
         */
        public static boolean isDeprecatedBackupType(BackupType backupType) {
            return backupType == FULL || backupType == STANDARD || backupType == DATA_ONLY;
        }
    }

    /**
     * Coordinate restoring a gateway backup. Reads the backup info and, if present, the ignition.conf details
     * from the given backup file.
     */
    public BackupRestoreDelegate(IgnitionGateway context, String dataDirPath, File gwbkFile) throws IOException {
        // Kept as an absolute path because the restore copy, init.properties and the
        // __projects/__keys backup folders are all resolved against it.
        this.dataDirPath = GatewayUtils.getSubFile(new File(dataDirPath), "").getAbsolutePath();
        this.gwbkFile = gwbkFile;
        this.context = context;

        // Setup the paths that are used by the upgrader to update the currently running configuration
        this.configDirPath = this.dataDirPath;
        this.currentLogsFolderPath = context.getSystemManager().getLogsDir().getAbsolutePath();

        // restoreDisabled is still false at this point, so the target becomes
        // __restore_<millis>.gwbk. A later setRestoreDisabled(true) call recomputes it as
        // __restore_disabled_<millis>.gwbk.
        this.setRestoreDisabled(isRestoreDisabled());

        // Copied into a LinkedList so the later remove calls work on a list this object owns.
        filesToProcess = new LinkedList<>(BackupRoutes.getConfigFiles(context));
        redundancyManager = context.getRedundancyManager();
        wrapperConfFilename = context.getWrapperConfFileName();

        port = context.getWebResourceManager().getHttpPort();
        sslPort = context.getWebResourceManager().getHttpsPort();
        // Must come last: it needs wrapperConfFilename, configDirPath and context already set.
        initializeDataFromRestoreFile();
    }

    /**
     * Processes the file that is to be restored and does minor setting initialization.  It is imperative that these
     * be initialized before any restore operation can be performed.
     *
     * @throws IOException
     */
    protected void initializeDataFromRestoreFile() throws IOException {
        ZipFile zipFile = new ZipFile(gwbkFile);
        try {
            try {
                // backupInfo is required by every version check, so failure to read it aborts
                // construction with an IOException.
                backupInfo = BackupInfo.fromXML(new ByteArrayInputStream(GatewayUtils.unzipFile(zipFile, "backupinfo.xml")));
            } catch (SAXException e) {
                throw new IOException("SAXException thrown when processing backupinfo.xml", e);
            } catch (NullPointerException e) {
                // A NullPointerException while fetching or parsing the entry is reported as a
                // missing backupinfo.xml.
                throw new IOException("Can not retrieve file 'backupinfo.xml' from Gateway backup", e);
            }

            if (GatewayUtils.zipEntryExists(zipFile, wrapperConfFilename)) {
                // Failures here are only logged, so construction still succeeds.
                // configLinesToReplace stays null and restore() then skips replaceConfigVariables.
                try {
                    // Runs before parseConfigLines because that method substitutes currentJavaExe,
                    // currentJavaHome and serviceInfoMap into the backup's lines.
                    initJavaVariables();
                    configLinesToReplace = parseConfigLines(GatewayUtils.unzipFile(zipFile, wrapperConfFilename));
                } catch (Exception e) {
                    logger.error("Error initializing details from ignition.conf", e);
                }
            }
        } finally {
            IOUtils.closeQuietly(zipFile);
        }
    }

    public boolean isValidVersion() {
        return isValidVersion(backupInfo.getVersion());
    }

    public boolean supportsRestoreLocal() {
        Version currentVersion = backupInfo.getVersion();
        // Only allow for --restore-local usage from 8.3.0 backups or later, or from dev builds.
        return currentVersion.isDev() || (currentVersion.compareTo(new Version(8, 3, 0, 0)) >= 0);
    }

    public static boolean isValidVersion(Version backup) {
        boolean platformIsDev = BundleUtil.get().getPlatformVersion().isDev();
        boolean futureBackup = BundleUtil.get().getPlatformVersion().isFutureVersion(backup);
        boolean supportedVersion = !futureBackup && backup.compareTo(minimumSupportedVersion) > -1;

        // A dev backup or a dev platform skips the range checks entirely. For example, an 8.0
        // backup is still accepted on a dev platform.
        return backup.isDev() || platformIsDev || supportedVersion;
    }

    public static Optional<BackupInfo> getBackupInfo(File gwbkFile) {
        try (ZipFile zipFile = new ZipFile(gwbkFile)) {
            byte[] backupInfoBytes = GatewayUtils.unzipFile(zipFile, "backupinfo.xml");
            BackupInfo backupInfo = BackupInfo.fromXML(new ByteArrayInputStream(backupInfoBytes));
            return Optional.of(backupInfo);
        } catch (Exception e) {
            logger.error("Error getting backup version", e);
            return Optional.empty();
        }
    }

    public static Optional<Version> getBackupVersion(File gwbkFile) {
        return getBackupInfo(gwbkFile).map(BackupInfo::getVersion);
    }

    public boolean hasVersionInfo() {
        // Depends on the backupInfo loaded by the constructor.
        return backupInfo.getVersion().exists();
    }

    /**
     * Reads the conf currently on disk, not the backup's, so the running gateway's temp directory
     * can be carried into the restored conf.
     */
    Optional<String> getCurrentTmpDirFromIgnitionConf() throws IOException {
        String tmpdir = null;
        File existingIgnitionConf = GatewayUtils.getSubFile(new File(this.configDirPath), this.wrapperConfFilename);
        List<String> lines = FileUtils.readLines(existingIgnitionConf, StandardCharsets.UTF_8.name());
        for (String line : lines) {
            Matcher matcher = TMP_DIR_PARAMETER_PATTERN.matcher(line);
            // Commented lines have a non-blank group 1 and are skipped. When several active lines
            // match, the last one wins. Example:
            // "wrapper.java.additional.5=-Djava.io.tmpdir=/var/tmp" yields "/var/tmp".
            if (matcher.matches() && matcher.groupCount() == 2 && StringUtils.isBlank(matcher.group(1))) {
                tmpdir = matcher.group(2);
            }
        }
        return Optional.ofNullable(tmpdir);
    }

    /**
     * This is a driver method which coordinates the steps in the restore process.
     *
     * @param restoreLocalFiles true if local files are also to be restored from the gwbk
     * @return a message describing the result of the restore
     */
    public String restore(boolean restoreLocalFiles) {
        // On a non-master node nothing is audited, copied or written; only a localized message is
        // returned.
        if (!this.isMaster()) {
            return BundleUtil.get().getString("Config.System.Backup.NonMasterRestore", "Backup");
        }

        logger.info("Starting restore procedure, writing upload to disk...");

        // Write an audit record of the attempted Gateway restore
        audit();

        String userMessage;

        try (ZipFile zipFile = new ZipFile(gwbkFile)) {
            //First we copy the backup to the restore file in the data directory.
            writeToRestoreFile();

            //If we have an ignition.conf file, initialize info and upgrade it.
            if (GatewayUtils.zipEntryExists(zipFile,wrapperConfFilename)) {
                // Read before replaceConfigVariables overwrites the conf on disk; after that the
                // current temp directory would be lost.
                String currentTmpDir = getCurrentTmpDirFromIgnitionConf().orElse(null);
                if (configLinesToReplace != null && !configLinesToReplace.isEmpty())
                    replaceConfigVariables(configLinesToReplace);
                // Runs even when configLinesToReplace is null, in which case it upgrades the
                // existing conf file in place.
                upgradeIgnitionConf(currentTmpDir);
            }

            //We also have to update the gateway.xml file with the current ports.
            updateGatewayXml(zipFile);
            updateLogbackXml(zipFile);
            backupKeys();
            // Runs after the conf, gateway.xml and logback.xml handlers have removed their names,
            // so it only copies files they did not claim.
            processOtherConfigFiles(zipFile);
            writeToPropertiesFile();       //Now that we've written our files, we can write a new init.properties file
            deleteCertificatesDir();        //Get rid of the stale certificates directory.
            // A ProjectBackupException here lands in the catch below, so the gateway is not
            // restarted. Files already written stay in place.
            backupProjectData();

            // The metro keystore is only replaced when local files are being restored
            if (restoreLocalFiles) {
                // When the version check fails, local restoration is skipped but the rest of the
                // restore and the restart still go ahead.
                if (supportsRestoreLocal()) {
                    restoreMetroKeystore(zipFile);
                    createLocalRestoreFile();
                } else {
                    logger.warn("Skipping local file restoration, GWBK version must be at least 8.3.0");
                }
            }

            // Reached only if every step above succeeded. Any exception skips the restart and
            // returns a failure message instead.
            restartGateway();
            userMessage = RESTORE_SUCESS_MSG;
        } catch (Exception e) {
            logger.warn("Restore failed: " + e.getMessage(), e);
            userMessage = "Gateway backup not restored: " + e.getMessage();
        }
        return userMessage;
    }

    private void audit() {
        final AuditManager auditManager = context.getAuditManager();
        final AuditProfile gatewayAuditProfile = auditManager.getGatewayAuditProfile();
        // With no gateway audit profile configured, nothing is recorded.
        if (gatewayAuditProfile != null) {
            // Falls back to an unknown context when no audit context is current.
            AuditContext auditContext = auditManager
                .getAuditContext()
                .orElseGet(AuditContext.unknown(1));

            gatewayAuditProfile.audit(auditContext
                .toRecordBuilder()
                .setAction("gateway restore initiated")
                .setActionValue(gwbkFile.getName())
                .build());
        }
    }


    /**
     * Copies the backup file to the restore file in the data directory.
     *
     * @throws IOException
     */
    protected void writeToRestoreFile() throws IOException {
        // A missing backup file is skipped silently instead of raising an error.
        if (this.gwbkFile.exists()) {
            FileUtils.copyFile(gwbkFile, fileToWrite);
        }
    }

    /**
     * Writes to init.properties to update the gateway system name.
     *
     * @throws IOException
     */
    protected void writeToPropertiesFile() throws IOException {
        // A null or blank name leaves init.properties untouched.
        if (!StringUtils.isBlank(newGatewayName)) {
            File properties = new File(dataDirPath, "init.properties");
            //If we want to use a new gateway name, we now have to write it in the init.properties file
            //which is similar to setting the gateway name
            try (OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(properties), StandardCharsets.UTF_8)) {
                writer.write("SystemName=" + GatewaySystemProperties.sanitizeSystemName(newGatewayName));
            }
        }
    }

    /**
     * Scans the conf on disk and keeps only the first java command line and the first JAVA_HOME
     * line. Every other line is checked for the service name keys.
     */
    protected void initJavaVariables() throws Exception {
        File existingIgnitionConf = GatewayUtils.getSubFile(new File(this.configDirPath), this.wrapperConfFilename);
        // Cleared so a repeated call does not keep service values from an earlier scan.
        this.serviceInfoMap.clear();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(existingIgnitionConf), StandardCharsets.UTF_8))){
            String line;
            String javaLineToFind = "wrapper.java.command=";
            String setJavaHomeToFind = "set.JAVA_HOME=";
            boolean javaFound = false;
            boolean homeFound = false;
            while(((line = reader.readLine()) != null)){
                if (line.startsWith(javaLineToFind) && !javaFound) {
                    // split drops trailing empty strings, so "wrapper.java.command=" gives length
                    // 1. A value containing '=' gives length 3 or more. Both fall back to
                    // "%JAVA_HOME%/bin/java". Example: "wrapper.java.command=C:\jre\bin\java"
                    // becomes "C:/jre/bin/java".
                    String[] exeLine = line.split("=");
                    if (exeLine.length == 2) {
                        this.currentJavaExe = exeLine[1];
                        this.currentJavaExe = this.currentJavaExe.replace("\\","/");
                    }
                    else
                        this.currentJavaExe = "%JAVA_HOME%/bin/java";

                    javaFound = true;
                }
                else if (line.contains(setJavaHomeToFind) && !homeFound){
                    String[] exeLine = line.split("=");
                    if (exeLine.length == 2) {
                        currentJavaHome = exeLine[1];
                        currentJavaHome = currentJavaHome.replace("\\","/");
                    }
                    else{
                        // Used only when the JAVA_HOME line has no single value. It picks a
                        // bundled runtime directory from the OS and architecture of the running
                        // JVM.
                        String os = System.getProperty("os.name").toLowerCase();
                        String arch = System.getProperty("os.arch").toLowerCase();
                        if (os.contains("mac"))
                            currentJavaHome = "lib/runtime/jre-mac";
                        else if (os.contains("windows"))
                            currentJavaHome = "lib/runtime/jre-win";
                        else {
                            //if the os isn't mac or windows it's probably linux.
                            //consider that there are x86_64 and arm (32/64 bit) linux distributions.
                            if (arch.contains("aarch64") || arch.contains("arm64")) {
                                currentJavaHome = "lib/runtime/jre-aarch64";
                            } else if (arch.contains("arm")) {
                                currentJavaHome = "lib/runtime/jre-arm32hf";
                            } else {
                                currentJavaHome = "lib/runtime/jre-nix";
                            }
                        }
                    }

                    homeFound = true;
                }
                else{
                    // Line does not contain java exe config line setJavaHome config
                    // -- check if line is a service config line.
                    Matcher matcher = SERVICE_PATTERN.matcher(line);
                    if (matcher.matches()) {
                        String subKey = matcher.group("subKey");
                        String value = matcher.group("value");

                        // If a key appears more than once, the last value wins.
                        this.serviceInfoMap.put(subKey, value);
                    }
                }



            }
        }
    }

    protected List<String> getConfigLines() {
        return this.configLinesToReplace;
    }

    /**
     * Expands the backup's conf lines one for one, keeping their order. Each line is either
     * rewritten for this machine or passed through unchanged.
     */
    protected List<String> parseConfigLines(byte[] ignitionConf) throws Exception {
        LinkedList<String> lines = new LinkedList<>();
        Pattern libFolderPattern = Pattern.compile("=@libdir@");
        Pattern dataFolderPattern = Pattern.compile("=@datadir@");
        Pattern logsFolderPattern = Pattern.compile("=@logsdir@");
        Pattern javaExecutablePattern = Pattern.compile("=@java_executable@");
        Pattern setJavaHome = Pattern.compile("set.JAVA_HOME");

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(ignitionConf), StandardCharsets.UTF_8))){
            String line;
            while((line = reader.readLine()) != null){
                String newNextLine = null;
                Matcher libFolderMatcher = libFolderPattern.matcher(line);
                Matcher dataFolderMatcher = dataFolderPattern.matcher(line);
                Matcher logsFolderMatcher = logsFolderPattern.matcher(line);
                Matcher javaExecutableMatcher = javaExecutablePattern.matcher(line);
                Matcher javaHomeMatcher = setJavaHome.matcher(line);
                Matcher serviceMatcher = SERVICE_PATTERN.matcher(line);

                // Only the first matching case in this chain applies. The java executable and
                // JAVA_HOME checks below are evaluated on the original line and, when they match,
                // replace whatever this chain produced.
                if (libFolderMatcher.find()) {
                    // The lib placeholder becomes the relative "lib" directory rather than an
                    // absolute path.
                    newNextLine = libFolderMatcher.replaceFirst("=" + BackupRestoreDelegate.IGNITION_LIB_DIR);
                }
                else if (dataFolderMatcher.find()) {
                    // quoteReplacement is needed because Windows paths contain backslashes, which
                    // replaceFirst would otherwise treat as escape characters.
                    newNextLine = dataFolderMatcher.replaceFirst(Matcher.quoteReplacement("=" + context.getSystemManager().getDataDir().getPath()));
                }
                else if (logsFolderMatcher.find()) {
                    newNextLine = logsFolderMatcher.replaceFirst(Matcher.quoteReplacement("=" + context.getSystemManager().getLogsDir().getPath()));
                }
                else if (serviceMatcher.matches()) {
                    String key = serviceMatcher.group("key");
                    String subKey = serviceMatcher.group("subKey");

                    // The backup's service name is kept unless the current conf defined the same
                    // key. Example: "wrapper.name=Old" becomes "wrapper.name=" followed by the
                    // current gateway's name.
                    if (this.serviceInfoMap.containsKey(subKey)) {
                        newNextLine = String.format("%s=%s", key, this.serviceInfoMap.get(subKey));
                    }
                }

                if (javaExecutableMatcher.find()) {
                    // Example: "wrapper.java.command=@java_executable@" becomes
                    // "wrapper.java.command=" plus currentJavaExe. Backslashes were already turned
                    // into forward slashes, so replaceFirst sees none.
                    newNextLine = javaExecutableMatcher.replaceFirst("=" + this.currentJavaExe);
                }
                else if (javaHomeMatcher.find() && this.currentJavaHome != null){
                    newNextLine = "set.JAVA_HOME=" + this.currentJavaHome;
                }

                // NOTE: We now store this expanded ignition.conf file in memory, and we only write it back to disk once
                // as within BackupRestoreDelegate#replaceConfigVariables().
                if (newNextLine != null) {
                    lines.add(newNextLine);
                }
                else {
                    lines.add(line);
                }
            }
        }
        return lines;
    }

    /**
     * Writes out the ignition.conf file with the modified lines that were collected previously
     */
    protected void replaceConfigVariables(List<String> lines) throws IOException {

        File existingIgnitionConf = GatewayUtils.getSubFile(new File(this.configDirPath), wrapperConfFilename);

        try (OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(existingIgnitionConf), StandardCharsets.UTF_8)) {
            PrintWriter out = new PrintWriter(writer);

            for (String lineToWrite : lines) {
                out.println(lineToWrite);
            }
        }
    }

    /**
     * Modifies the given lines to ensure matching edition params exist. Ensures the current temp dir remains present
     *
     * @param lines lines to modify
     * @param edition the edition value to set
     * @param tmpDir the temporary directory (if not defined then the ignition.conf is not changed)
     */
    static List<String> setEditionInLines(List<String> lines, String edition, @Nullable String tmpDir) {

        int javaAdditionalMaxLineIndex = 0;
        int maxJavaAdditionalIndex = 0;

        boolean editionWasSet = false;
        // With no tmpDir there is nothing to add, so it counts as already set and the append at
        // the end is skipped.
        boolean tempDirWasSet = (tmpDir == null); // if tmpDir == null, then the tempDir was already set, essentially

        List<String> newLines = new ArrayList<>();
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            Matcher matcher = Upgrader.JAVA_ADDITIONAL_PATTERN.matcher(line);
            if (matcher.matches()) {
                javaAdditionalMaxLineIndex = i;
                // Only uncommented lines from a three-group match update the parameter number or
                // get rewritten.
                if (matcher.groupCount() == 3 && StringUtils.isBlank(matcher.group(1))) {
                    maxJavaAdditionalIndex = Integer.parseInt(matcher.group(2));
                    String javaAdditionalParamValue = matcher.group(3);

                    //We check whether the following specified parameters are part of the java.additional config lines.
                    //If any of those are found we replace them and skip the original line.
                    if (javaAdditionalParamValue.contains("-Dedition")) {
                        String edition_ = String.format(
                            "wrapper.java.additional.%d=-Dedition=%s",
                            maxJavaAdditionalIndex,
                            edition);
                        newLines.add(edition_);
                        editionWasSet = true;
                        continue;
                    }
                    else if (javaAdditionalParamValue.contains( "-Djava.io.tmpdir")) {
                        // Keep the current temp dir in the restored ignition.conf file.
                        if (tmpDir != null) {
                            String tmpDir_ = String.format(
                                "wrapper.java.additional.%d=-Djava.io.tmpdir=%s",
                                maxJavaAdditionalIndex,
                                tmpDir);
                            newLines.add(tmpDir_);
                            tempDirWasSet = true;
                        }
                        // The original tmpdir line is always skipped. With a null tmpDir it is
                        // dropped rather than kept.
                        continue;
                    }
                }
            }

            newLines.add(line);
        }

        if (!editionWasSet) {
            String edition_ = String.format(
                    "wrapper.java.additional.%d=-Dedition=%s",
                    ++maxJavaAdditionalIndex,
                    edition);
            // Inserted just after the last java.additional line. Math.min clamps the position
            // because skipped tmpdir lines can make newLines shorter than the input. Example: with
            // lines [a, additional.1=-Xmx, additional.2=-Dfoo, b], "additional.3=-Dedition=..."
            // goes in before b.
            newLines.add(Math.min(++javaAdditionalMaxLineIndex, newLines.size()), edition_);
        }

        if (!tempDirWasSet) {
            String tmpDir_ = String.format(
                    "wrapper.java.additional.%d=-Djava.io.tmpdir=%s",
                    ++maxJavaAdditionalIndex,
                    tmpDir);
            // Continuing the example, "additional.4=-Djava.io.tmpdir=..." goes in right after the
            // edition line. Both counters were pre-incremented.
            newLines.add(++javaAdditionalMaxLineIndex, tmpDir_);
        }

        return newLines;
    }

    /**
     * Upgrades the current ignition.conf file and sets the edition and temp dir parameters in it
     */
    protected void upgradeIgnitionConf(@Nullable String tmpDir) throws Exception {
        Upgrader.upgradeLaunchFile(".", this.configDirPath, this.currentLogsFolderPath, this.wrapperConfFilename);

        // Read new conf file with the necessary upgrades
        File existingIgnitionConf = GatewayUtils.getSubFile(new File(this.configDirPath), this.wrapperConfFilename);
        List<String> confLines = FileUtils.readLines(existingIgnitionConf, StandardCharsets.UTF_8.name());

        // The edition is the running platform's edition, not the one recorded in the backup.
        List<String> updatedLines = Upgrader.cleanupJavaAdditionalLines(setEditionInLines(confLines, PlatformEdition.get().toString(), tmpDir));

        // Write the new conf file with the config variables replaced
        FileUtils.writeLines(existingIgnitionConf, StandardCharsets.UTF_8.name(), updatedLines);
        // Removed so processOtherConfigFiles does not overwrite the upgraded conf with the raw
        // copy from the backup.
        this.filesToProcess.remove(this.wrapperConfFilename);
    }

    /**
     * Reads the gateway.xml file from the gateway backup and writes a new copy of gateway.xml to the config directory.
     *
     * @param zip the backup Zip file
     * @throws Exception
     */
    protected void updateGatewayXml(ZipFile zip) throws Exception {
        // An absent or empty entry leaves the existing gateway.xml untouched and the name stays in
        // filesToProcess. The generic copy then skips it for the same zero-length reason.
        byte[] gatewayZippedXml = GatewayUtils.zipEntryExists(zip, "gateway.xml") ? GatewayUtils.unzipFile(zip, "gateway.xml") : null;

        if (gatewayZippedXml != null && gatewayZippedXml.length > 0) {
            File existingGatewayXml = GatewayUtils.getSubFile(new File(this.configDirPath), "gateway.xml");

            try (FileOutputStream fos = new FileOutputStream(existingGatewayXml)) {
                fos.write(gatewayZippedXml);
            }

            String portXml = "<entry key=\"catapult.port\">" + port + "</entry>";
            String sslPortXml = "<entry key=\"catapult.sslport\">" + sslPort + "</entry>";

            // Writes the backup's XML first, then applies this gateway's port entries to the file
            // on disk.
            Upgrader.upgradeGatewayXML(existingGatewayXml, portXml, sslPortXml);
            Upgrader.updateGatewayXmlParams(existingGatewayXml.getParent());
            this.filesToProcess.remove("gateway.xml");
        }
    }

    /**
     * Reads the logback.xml file from the gateway backup and writes a new copy of logback.xml to the config directory.
     *
     * @param zip the ZIP file containing backup
     * @throws IOException
     */
    protected void updateLogbackXml(ZipFile zip) throws IOException {
        // An absent or empty entry leaves the current logback.xml unchanged.
        byte[] logbackZippedXml = GatewayUtils.zipEntryExists(zip, "logback.xml") ? GatewayUtils.unzipFile(zip, "logback.xml") : null;

        if (logbackZippedXml != null && logbackZippedXml.length > 0) {
            File existingLogbackXml = GatewayUtils.getSubFile(new File(configDirPath), "logback.xml");

            try (FileOutputStream fos = new FileOutputStream(existingLogbackXml)) {
                fos.write(logbackZippedXml);
            }

            // upgrade XML elements from the new logback.xml file that's now on the disk
            Upgrader.upgradeLogbackXml(existingLogbackXml.toPath());

            this.filesToProcess.remove("logback.xml");
        }
    }

    /**
     * Reads all of the other config files contained in the backup and writes their contents to a corresponding file in the config directory.
     *
     * @param zip the backup Zip file.
     * @throws Exception
     */
    protected void processOtherConfigFiles(ZipFile zip) throws Exception {
        // Names are paths relative to the config directory and may include subdirectories.
        for (String configFileName : filesToProcess) {
            File configFullFile = GatewayUtils.getSubFile(new File(this.configDirPath), configFileName);
            String configFullPath = configFullFile.getAbsolutePath();

            byte[] zippedFile = GatewayUtils.zipEntryExists(zip,configFileName) ? GatewayUtils.unzipFile(zip, configFileName) : null;

            // Absent or empty entries are skipped, so the matching file on disk stays as it is.
            if (zippedFile != null && zippedFile.length > 0) {
                Files.createDirectories(configFullFile.getParentFile().toPath()); // does not fail if exists
                try (FileOutputStream fos = new FileOutputStream(configFullPath)) {
                    fos.write(zippedFile);
                }
            }
        }
    }

    /**
     * Deletes the existing certificates directory.
     *
     * @throws IOException
     */
    protected void deleteCertificatesDir() throws IOException {
        // FileUtils.deleteDirectory returns quietly when the directory does not exist.
        File certificatesDir = new File(this.configDirPath + File.separator + "certificates");
        FileUtils.deleteDirectory(certificatesDir);
    }

    /**
     * Creates a full backup of the data/projects/ directory, and then deletes the contents of the directory.
     */
    private void backupProjectData() throws ProjectBackupException {
        Path projectsDir = IgnitionProjectManager.getProjectsDir(context);

        // Unless disabled, back up the project data into the data directory
        if (disableTempProjectBackup) {
            logger.info("Skipping Project directory backup before restore at user request.");
        } else {
            // The copy goes to a timestamped folder in the data directory,
            // __projects_<millis>.bak. Passing true keeps the files' modification dates.
            File projectRestoreBackupDir = Path.of(dataDirPath).resolve(String.format("__projects_%d.bak", System.currentTimeMillis())).toFile();
            try {
                FileUtils.copyDirectory(projectsDir.toFile(), projectRestoreBackupDir, true);
            } catch (IOException e) {
                throw new ProjectBackupException(String.format("Failed to backup the data/projects directory to the temp backup dir %s. It is recommended to capture a backup from this gateway before finalizing the restore.", projectRestoreBackupDir), e);
            }
        }

        // Delete the underlying projects/ directory and ignore hidden files.
        try (Stream<Path> filePaths = Files.list(projectsDir)) {
            boolean success = filePaths
                .map(Path::toFile)
                .filter(file -> !file.getName().startsWith(".") || file.getName().endsWith(".bak"))
                .allMatch(FileUtils::deleteQuietly);
            if (!success) {
                throw new ProjectBackupException(
                    "Failed to delete the data/projects directory. This may result in incorrect project overwrites and merges"
                );
            }
        } catch (IOException e) {
            throw new ProjectBackupException(
                "Failed to delete the data/projects directory. This may result in incorrect project overwrites and merges",
                e
            );
        }
    }

    private void backupKeys() throws KeysBackupException {
        File keysDir = context.getSystemManager().getPlatformConfigDir().resolve("keys").toFile();

        // A gateway without a keys directory has nothing to save or clear.
        if (!keysDir.exists()) {
            return;
        }

        // Copied first and deleted only after the copy succeeds, so a failed copy leaves the keys
        // directory intact.
        File keysRestoreBackupDir = Path.of(dataDirPath).resolve(String.format("__keys_%d.bak", System.currentTimeMillis())).toFile();
        try {
            FileUtils.copyDirectory(keysDir, keysRestoreBackupDir, true);
        } catch (IOException e) {
            throw new KeysBackupException(String.format("Failed to backup the keys directory to the temp backup dir %s. It is recommended to capture a backup from this gateway before finalizing the restore.", keysRestoreBackupDir), e);
        }

        // Delete the underlying keys/ directory
        try {
            FileUtils.deleteDirectory(keysDir);
        } catch (IOException e) {
            throw new KeysBackupException("Failed to delete the keys directory. This may result in incorrect project overwrites and merges", e);
        }
    }

    private void restoreMetroKeystore(ZipFile zipFile) throws IOException {
        // The same path serves as the zip entry name and as the target path relative to the config
        // directory.
        String metroKeystore = "config/local/ignition/gateway-network/keystore/metro-keystore.pfx";

        byte[] zippedKeystore = GatewayUtils.zipEntryExists(zipFile, metroKeystore) ? GatewayUtils.unzipFile(zipFile, metroKeystore) : null;

        // Without a non-empty keystore entry, the current keystore is kept.
        if (zippedKeystore != null && zippedKeystore.length > 0) {
            logger.debug("Replacing '%s' with the metro keystore from the gwbk".formatted(metroKeystore));
            File keystoreFile = GatewayUtils.getSubFile(new File(configDirPath), metroKeystore);

            try (FileOutputStream fos = new FileOutputStream(keystoreFile)) {
                fos.write(zippedKeystore);
            }
        }
    }

    private void createLocalRestoreFile() throws IOException {
        File localDir = context.getSystemManager().getPlatformTransientDir().toFile();

        if (!localDir.exists()) {
            boolean success = localDir.mkdirs();

            if (!success) {
                throw new IOException("data/var/ignition folder could not be created, no reason was specified");
            }
        }

        // The marker file holds only the current time in milliseconds. It is deleted and recreated
        // so no earlier content remains.
        File newFile = new File(localDir, RESTORE_LOCAL_REQ_FILE);
        Files.deleteIfExists(newFile.toPath());
        Files.createFile(newFile.toPath());
        FileUtils.write(newFile, Long.toString(System.currentTimeMillis()), StandardCharsets.UTF_8);
    }

    /**
     * Calls gateway context restart
     */
    public void restartGateway() {
        logger.info("Restarting gateway in order to load restore.");
        context.restart();
    }

    public File getFileToWrite() {
        return fileToWrite;
    }

    public boolean isMaster() {
        return redundancyManager.isMaster();
    }

    public boolean isRestoreDisabled() {
        return restoreDisabled;
    }

    /**
     * Recomputes the target file each time it is called, so the chosen name and timestamp follow
     * the most recent call.
     */
    public void setRestoreDisabled(boolean disabled){
        restoreDisabled = disabled;
        restoreFilename = restoreDisabled ? "__restore_disabled_%s.gwbk" : "__restore_%s.gwbk";
        restoreFilename = String.format(restoreFilename,System.currentTimeMillis());
        String fileToWritePath = GatewayUtils.getSubFile(new File(dataDirPath), restoreFilename).getAbsolutePath();
        fileToWrite = new File(fileToWritePath);
    }

    public void setDisableTempProjectBackup(boolean disableTempProjectBackup) {
        this.disableTempProjectBackup = disableTempProjectBackup;
    }

    public void setNewGatewayName(String newGatewayName) {
        this.newGatewayName = newGatewayName;
    }

    public static class BackupInfo {

        BackupType backupType;
        Version version;
        String contextName;
        Date timestamp;
        /**
         * Stays STANDARD when the parsed XML has no edition element.
         */
        String platformEdition = PlatformEdition.STANDARD.toString(); // assume standard when the backup has no edition

        public BackupInfo() {}

        public BackupInfo(Version version,
                          Date timestamp,
                          BackupType backupType,
                          String platformEdition) {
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
         * The edition element takes the running platform's edition, not this object's
         * platformEdition field. The timestamp is written twice, as formatted text and as <ts>
         * milliseconds.
         */
        public byte[] asUTF8XML() throws IOException {
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();

            Writer descriptor = new OutputStreamWriter(byteOut, StandardCharsets.UTF_8);
            XMLUtil.printXMLHead(descriptor);

            descriptor.write("<gateway-backup>\n");
            descriptor.write("\t<version>" + version.toParseableString() + "</version>\n");
            descriptor.write("\t<timestamp>" + XMLUtil.dateFormat.format(timestamp) + "</timestamp>\n");
            descriptor.write("\t<backup-type>" + backupType.name() + "</backup-type>\n");
            descriptor.write("\t<ts>" + timestamp.getTime() + "</ts>\n");
            descriptor.write("\t<edition>" + PlatformEdition.get() + "</edition>\n");
            descriptor.write("</gateway-backup>");
            // Closing the writer flushes its encoder buffer. Without it, toByteArray could return
            // truncated XML.
            descriptor.close();

            return byteOut.toByteArray();
        }

        /**
         * Elements that are missing leave their fields null. A bad ts or backup-type value raises
         * the unchecked exception from Long.parseLong or BackupType.valueOf.
         */
        public static BackupInfo fromXML(InputStream is) throws SAXException, IOException {
            XMLReader reader = XMLUtil.createSafeXMLReader();

            Parser parser = new Parser();
            reader.setContentHandler(parser);
            InputSource source = new InputSource(is);
            source.setEncoding(StandardCharsets.UTF_8.toString());
            reader.parse(source);
            return parser.bi;
        }

        /**
         * Text is collected in sb between a start tag and its end tag, so it is correct only for
         * leaf elements, which is all the backup format writes.
         */
        private static class Parser extends DefaultHandler {
            StringBuilder sb = new StringBuilder();
            BackupInfo bi = new BackupInfo();

            public void characters(char[] ch, int start, int length) {
                sb.append(ch, start, length);
            }

            public void endElement(String uri, String localName, String name) {
                if ("context-name".equals(name)) {
                    bi.contextName = sb.toString();
                }

                if ("ts".equals(name)) {
                    // Only <ts> sets the timestamp; the formatted <timestamp> element is ignored
                    // when reading.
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

            public void startElement(String uri, String localName, String name, Attributes attributes) {
                // Resetting on every start tag discards whitespace and text left over from the
                // previous element.
                sb.setLength(0);
            }
        }
    }

    /**
     * Raised when the projects directory cannot be copied or cleared. restore() catches it as a
     * generic Exception and reports its message.
     */
    private static class ProjectBackupException extends Exception {

        public ProjectBackupException(String message, Throwable cause) {
            super(message, cause);
        }

        public ProjectBackupException(String message) {
            super(message);
        }
    }
    /**
     * Raised when the keys directory cannot be copied or deleted, with the underlying IOException
     * as its cause.
     */
    private static class KeysBackupException extends Exception {

        public KeysBackupException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
