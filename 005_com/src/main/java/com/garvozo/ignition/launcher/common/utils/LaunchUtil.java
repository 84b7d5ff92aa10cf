/*
 * Builds and starts the external Java process that runs a client application against a gateway.
 * launchApplication first copies the launch client jar, its checksum file and the certificates
 * into the user data directory when needed. It then gets the command line from getParams, which
 * picks the executable through getJavaExecutable, and appends the config's launch arguments, the
 * windowed or fullscreen bootstrap class and, off Windows, a trailing "&". Any failure before the
 * process starts is logged through logErrorWithModal and makes the launch return false. The
 * version helpers decide whether the launcher must or should update and whether a gateway is too
 * old to target.
 */
package com.garvozo.ignition.launcher.common.utils;

import com.garvozo.ignition.launcher.common.config.GatewayInfoBean;
import com.garvozo.ignition.launcher.common.config.java.ApplicationLaunchConfigBean;
import com.garvozo.ignition.launcher.common.launch.Launcher;
import com.garvozo.ignition.launcher.common.launch.base.BaseLauncher;
import com.garvozo.ignition.launcher.common.model.JpmsModule;
import com.garvozo.ignition.launcher.common.model.Version;
import com.garvozo.ignition.launcher.common.model.truststores.TrustStore;
import com.garvozo.ignition.launcher.common.model.truststores.TrustStoreContext;
import com.garvozo.ignition.launcher.common.ui.ErrorModal;
import com.garvozo.ignition.launcher.common.ui.java.LauncherApplication;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;

import javafx.application.Platform;

import javax.net.ssl.SSLException;

public class LaunchUtil {
    protected static final LaunchLogger LOGGER = LaunchLogger.newBuilder().build(LaunchUtil.class);

    /**
     * Bootstrap main classes placed near the end of the command line; the config's window mode
     * picks the fullscreen one only when it equals "fullscreen", ignoring case.
     */
    private static final String BOOTSTRAP_WINDOWED = "com.garvozo.ignition.client.launch.BootstrapSwing";
    private static final String BOOTSTRAP_FS = "com.garvozo.ignition.client.launch.BootstrapSwingFS";

    /**
     * The greedy first group makes group 2 the name in the rightmost "${...}". For
     * "${A}/x/${B}/java" the first match yields "B", so getJavaExecutable expands references from
     * right to left.
     */
    private static final Pattern ENV_VAR_PATTERN = Pattern.compile("(.*\\$\\{)(.*)(}.*)");

    /**
     * Returns false only when copying files or validating parameters fails. True means the process
     * was handed to ExternalProcess, and its outcome arrives later through the callbacks.
     */
    protected static <T extends ApplicationLaunchConfigBean> boolean launchApplication(
        GatewayInfoBean targetGateway,
        T launchConfigBean,
        boolean fromShortcut,
        Path launchClientJar
    ) {
        try {
            // The jar's own folder is passed so the copy step can skip copying the jar onto
            // itself.
            copyLaunchClientJarAndCertificates(launchClientJar.getParent());
        } catch (SSLException e) {
            logErrorWithModal(true, "SSL Certificate for gateway %s was not found in keystore."
                + "Import the certificate to allow communication", launchConfigBean.getGatewayAddress(), e);
            return false;
        } catch (IOException e) {
            logErrorWithModal(true, "Downloading of %s failed, Launching will not occur", "launchclient.jar", e);
            return false;
        }

        List<String> params;
        try {
            params = getParams(launchConfigBean, targetGateway, fromShortcut, launchClientJar);
        } catch (StringUtils.PatternConformanceException e) {
            logErrorWithModal(true, "Launch Parameters were malformed. See logs for more details", e);
            return false;
        }
        
        // Which extra arguments the config gives depends on the gateway's launcher API version.
        List<String> launchArgs = launchConfigBean.getLaunchArguments(targetGateway.getLauncherApiVersion());
        if (!launchArgs.isEmpty()) {
            params.addAll(launchArgs);
        }
        if ("fullscreen".equalsIgnoreCase(launchConfigBean.getWindowMode())) {
            params.add(LaunchUtil.BOOTSTRAP_FS);
        } else {
            params.add(LaunchUtil.BOOTSTRAP_WINDOWED);
        }

        // Off Windows this "&" pairs with the "nohup" that getParams puts first, so the command
        // runs in the background.
        if (!System.getProperty("os.name").toLowerCase().contains("windows")) {
            params.add("&");
        }

        // The space-joined string is used only for logging; the process receives each argument as
        // a separate array entry.
        String[] paramArr = new String[params.size()];
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < params.size(); i++) {
            builder.append(params.get(i));
            builder.append(" ");
            paramArr[i] = params.get(i);
            LOGGER.debugf("Launch arg '%s' added", paramArr[i]);
        }

        String finishedParams = builder.toString();
        LOGGER.infof("Starting Java with the following parameters: %s", finishedParams);

        ExternalProcess externalProcess = new ExternalProcess(paramArr);
        // From the launcher UI, errors are shown on the JavaFX thread and a successful launch may
        // close the launcher. From a shortcut, the launcher JVM itself exits with 1 on error or 0
        // on success, and no modal is shown.
        if (!fromShortcut) {
            externalProcess.execute(true, errorMessage -> Platform.runLater(() -> {
                    logErrorWithModal(true, errorMessage);
                }),
                () -> {
                    // Auto close if the client actually launches
                    if (LauncherApplication.autoExitOnClientLaunch()) {
                        Platform.exit();
                    }
                });
        } else {
            externalProcess.execute(false,
                errorMessage -> {
                    logErrorWithModal(false, errorMessage);
                    System.exit(1);
                },
                () -> System.exit(0));
        }
        return true;
    }

    /**
     * Produces the command in this order: nohup (off Windows), the executable, the classpath,
     * system properties, heap flags, module flags, user JVM arguments, dock and rendering flags,
     * screen, font config, tag overrides, then truststore arguments. Gateways below launcher API 5
     * get the "-Djavaws.sr" prefix and ".platform" in edition and plugins, so the edition becomes
     * "-Djavaws.sr.platform.edition=..."; from API 5 it is "-Dignition.edition=...". A value
     * failing a StringUtils test throws PatternConformanceException.
     */
    private static List<String> getParams(
        ApplicationLaunchConfigBean launchConfigBean,
        GatewayInfoBean targetGateway,
        boolean isFromShortcut,
        Path launchClientJar
    ) throws StringUtils.PatternConformanceException {
        String os = System.getProperty("os.name");
        boolean isWindows = os.toLowerCase(Locale.ROOT).contains("windows");
        boolean isOsx = os.toLowerCase(Locale.ROOT).contains("os x");
        String launchParamPrefix = targetGateway.getLauncherApiVersion() < 5 ? "-Djavaws.sr" : "-Dignition";
        String platformPart = targetGateway.getLauncherApiVersion() < 5 ? ".platform" : "";

        List<String> launchParams = new ArrayList<>();
        String javaExec = getJavaExecutable(launchConfigBean, targetGateway, isFromShortcut);
        if (!isWindows) {
            launchParams.add("nohup");
        } else {
            // Only on Windows is ".exe" appended when it is missing, so a custom path
            // "C:\jre\bin\java" becomes "C:\jre\bin\java.exe".
            if (!javaExec.endsWith(".exe")) {
                javaExec += ".exe";
            }
        }
        launchParams.add(javaExec);

        launchParams.add("-classpath");
        launchParams.add(launchClientJar.toAbsolutePath().toString());

        if (launchConfigBean.isUseCustomJre()) {
            launchParams.add(launchParamPrefix + ".runtimeOverride=true");
        }

        //gateway addresses
        Set<String> gwAddresses = new LinkedHashSet<>();
        // The LinkedHashSet drops duplicates and keeps first-seen order, so the target gateway is
        // always index 0. With primary A, backups [B] and config [A, C], the result is addr.0=A,
        // addr.1=B, addr.2=C. Addresses are deduplicated before getEffectiveGatewayAddress
        // converts them.
        gwAddresses.add(targetGateway.getGatewayAddress());
        gwAddresses.addAll(targetGateway.getRedundantBackups());
        gwAddresses.addAll(launchConfigBean.getAllGatewayAddresses());
        int gatewayCounter = 0;
        for (String address : gwAddresses) {
            launchParams.add(launchParamPrefix + ".gateway.addr." + gatewayCounter++ + "=" +
                GatewayCommUtil.getEffectiveGatewayAddress(address));
        }
        launchParams.add(launchParamPrefix + ".launchts=" + System.currentTimeMillis());
        // The main class, edition and plugin list are validated here; any mismatch aborts the
        // whole parameter build.
        launchParams.add(launchParamPrefix + ".main=" + StringUtils.testDotSepWords(launchConfigBean.getMainClass()));
        launchParams.add(launchParamPrefix + platformPart + ".edition="
            + StringUtils.testWord(targetGateway.getPlatformEdition()));
        launchParams.add(launchParamPrefix + platformPart + ".plugins=" +
            StringUtils.testLenientWordCsv(targetGateway.getLicensePlugins()));
        // The SSO flag uses a different property name before and after launcher API 5.
        if (targetGateway.isAllowSsoDesigner()) {
            if (targetGateway.getLauncherApiVersion() < 5) {
                launchParams.add("-Djavaws.ignition.sso=true");
            } else {
                launchParams.add("-Dignition.designer.ssoAllowed=true");
            }
        }

        //jvm arguments must be separate like this
        launchParams.add("-Xms" + StringUtils.testWord(launchConfigBean.getInitHeap()));
        launchParams.add("-Xmx" + StringUtils.testWord(launchConfigBean.getMaxHeap()));

        // These repeat the heap strings as properties without a new test, because the -Xms and
        // -Xmx lines above already passed them through testWord.
        launchParams.add(launchParamPrefix + ".memory.init=" + launchConfigBean.getInitHeap());
        launchParams.add(launchParamPrefix + ".memory.max=" + launchConfigBean.getMaxHeap());

        //Add --add-opens and --add-exports arguments as necessary
        for (JpmsModule jpmsModule : targetGateway.getJpmsRequirements()) {
            launchParams.addAll(jpmsModule.openToJvmArgs());
            launchParams.addAll(jpmsModule.exportToJvmArgs());
        }

        // The arguments are skipped when the list is empty or holds a single empty string, so no
        // blank argument reaches the process.
        if (!launchConfigBean.getJvmArguments().isEmpty() && !(launchConfigBean.getJvmArguments().size() == 1
                                                               && "".equals(launchConfigBean.getJvmArguments().get(0)))) {
            launchParams.addAll(launchConfigBean.getJvmArguments());
        }

        // The icon is converted on every platform but used only for the macOS dock. An IOException
        // only drops the dock icon, while a failed testWord on the edition still throws.
        Optional<File> convertedIcon = Optional.empty();
        try {
            convertedIcon = Optional.of(
                ImageUtil.convertOrDefaultIcon(
                    launchConfigBean.getImagePath(),
                    StringUtils.testWord(launchConfigBean.getGatewayInfo().getPlatformEdition()),
                    new File(BaseLauncher.APP_HOME, "images")
                )
            );
        } catch (IOException e) {
            GatewayCommUtil.logger.warnf("Unable to specify the dock icon. It will be omitted", e);
        }
        if (isOsx) {
            // The dock name is sanitized and the icon path is quoted because both go straight onto
            // the command line.
            launchParams.add("-Xdock:name=" + StringUtils.sanitizeSimpleCommandValues(launchConfigBean.getName()));
            convertedIcon.ifPresent(
                icon -> launchParams.add("-Xdock:icon=\"" + icon.getAbsolutePath() + "\"")
            );
        }
        // A null value leaves the JVM's default; the d3d and noddraw flags are written only when
        // the config sets them.
        if (launchConfigBean.getSunJava2dD3d() != null) {
            launchParams.add("-Dsun.java2d.d3d=" + launchConfigBean.getSunJava2dD3d());
        }
        if (launchConfigBean.getSunJava2dNoDraw() != null) {
            launchParams.add("-Dsun.java2d.noddraw=" + launchConfigBean.getSunJava2dNoDraw());
        }

        launchParams.add(launchParamPrefix + ".screen=" + launchConfigBean.getScreen());

        // The JRE home is two levels above the executable, so "/opt/jre/bin/java" gives
        // "/opt/jre". The font flag is added only when getCondensedFontConfig finds the file.
        if (targetGateway.useCondensedDialogFont()) {
            File jreHome = new File(javaExec);
            jreHome = jreHome.getParentFile().getParentFile();
            String fontConfig = getCondensedFontConfig(jreHome);
            if (fontConfig != null) {
                launchParams.add(String.format("-Dsun.awt.fontconfig=%s", fontConfig));
            }
        }

        // These always use the "-Djavaws" prefix, whatever the API version. For {a=1, b=2} the
        // result is "-Djavaws.launchparams=a;b", then "-Djavaws.launchparam.a=1" and
        // "-Djavaws.launchparam.b=2".
        if (!launchConfigBean.getClientTagOverrides().isEmpty()) {
            // -Djavaws.launchparams=ignition.tag1;ignition.tag2;ignition.tag3;etc
            // -Djavaws.launchparam.ignition.tag1=xyz
            // -Djavaws.launchparam.ignition.tag2=xyz
            // -Djavaws.launchparam.ignition.tag3=xyz

            StringBuilder tags = new StringBuilder("-Djavaws.launchparams=");
            List<String> values = new ArrayList<>();
            launchConfigBean.getClientTagOverrides().forEach((tag, value) -> {
                tags.append(tag);
                tags.append(";");
                values.add("-Djavaws.launchparam." + tag + "=" + value);
            });
            // The map is non-empty here, so there is always a trailing ';' to remove.
            tags.deleteCharAt(tags.length() - 1);

            launchParams.add(tags.toString());
            launchParams.addAll(values);
        }

        // Pass any truststore parameters if we can.
        try {
            // A truststore failure only logs a warning, and the launch goes ahead without these
            // arguments.
            launchParams.addAll(TrustStoreContext.get().getRuntimeArguments());
        } catch (TrustStore.TrustStoreTypeException e) {
            LOGGER.warnf("Unable to retrieve launch arguments from trust store. Launching over SSL may fail", e);
        }

        return launchParams;
    }

    /**
     * Dev builds on either side never force an update. Otherwise an update is required when the
     * gateway's major is higher, or its launcher API is newer: launcher 8 with gateway 9 gives
     * true, and the same major with API 6 against 5 also gives true.
     */
    public static boolean isRequiredUpdate(
        Version launcher,
        Version gateway,
        int gwLauncherApiVersion,
        int launcherApiVersion) {
        if (launcher.isDev() || gateway.isDev()) {
            return false;
        } else {
            return gateway.getMajor() > launcher.getMajor() || gwLauncherApiVersion > launcherApiVersion;
        }
    }

    /**
     * Only minor and revision are compared. With a required difference of 2 and the same minor,
     * revision 4 against 6 gives true and 4 against 5 gives false; a higher gateway minor is
     * always true.
     */
    public static boolean isRecommendedUpdate(
        Version launcher,
        Version gateway,
        int requiredRevisionDifference) {
        if (launcher.isDev() || gateway.isDev()) {
            return false;
        } else {
            return gateway.getMinor() > launcher.getMinor() ||
                (gateway.getMinor() == launcher.getMinor() &&
                    gateway.getRevision() >= launcher.getRevision() + requiredRevisionDifference);
        }
    }

    /**
     * If either the gateway string or the launcher's own VERSION fails to parse, the
     * IllegalArgumentException makes the gateway count as too old.
     */
    public static boolean isGatewayTooOld(String platformVersion) {
        try {
            return LaunchUtil.isGatewayTooOld(Version.parse(platformVersion), Version.parse(BaseLauncher.VERSION));
        } catch (IllegalArgumentException e) {
            return true;
        }
    }

    static boolean isGatewayTooOld(Version gateway, Version launcher) {
        // Allows any gateway version to be retargeted to if either version is a development version
        if (gateway.isDev() || launcher.isDev()) {
            return false;
        }

        // A gateway is too old when its major is more than six below the launcher's: launcher
        // major 8 rejects 1 but accepts 2.
        return gateway.getMajor() < launcher.getMajor() - 6;
    }

    /**
     * Any IOException from creating the directory or copying certificates goes up to
     * launchApplication, where an SSLException gets its own message.
     */
    private static void copyLaunchClientJarAndCertificates(Path launchClientJarParent) throws IOException {
        final var userIgnitionDataDir =
            getRedirectedCacheDir().resolve("clientlauncher-data");

        Files.createDirectories(userIgnitionDataDir);

        // A failed jar or checksum copy is only logged, so the launch still goes ahead from the
        // original location.
        if (!userIgnitionDataDir.equals(launchClientJarParent)) {
            try {
                java.nio.file.Files.copy(
                    launchClientJarParent.resolve("launchclient.jar"),
                    userIgnitionDataDir.resolve("launchclient.jar"),
                    StandardCopyOption.REPLACE_EXISTING
                );

                java.nio.file.Files.copy(
                    launchClientJarParent.resolve("launchclient.jar.chk"),
                    userIgnitionDataDir.resolve("launchclient.jar.chk"),
                    StandardCopyOption.REPLACE_EXISTING
                );
            } catch (IOException e) {
                LOGGER.errorf(
                    "Unable to copy launchclient.jar to '%s' which may result "
                        + "in issues retargeting to older gateways",
                    userIgnitionDataDir,
                    e
                );
            }
        }

        // Certificates are copied unless the data directory is the application home itself.
        if (!userIgnitionDataDir.equals(java.nio.file.Path.of(Launcher.APP_HOME))) {
            CertificateUtilities.copyCertificatesTo(userIgnitionDataDir);
        }
    }

    /**
     * Defaults to a hidden folder in the user's home. A redirect.txt there replaces the whole path
     * with its first line, and an empty file keeps the default. Any read failure becomes a
     * RuntimeException.
     */
    public static Path getRedirectedCacheDir() {
        String userHomeString = System.getProperty("user.home");
        // On Windows, a "%" in user.home suggests an unexpanded variable, so the USERPROFILE
        // environment value is used instead.
        if (userHomeString.contains("%") && System.getProperty("os.name").toLowerCase().contains("win")) {
            userHomeString = System.getenv("USERPROFILE");
        }

        Path ignitionDir = Path.of(userHomeString, ".ignition");
        if (ignitionDir.resolve("redirect.txt").toFile().exists()) {
            try {

                List<String> lines = Files.readAllLines(ignitionDir.resolve("redirect.txt"), StandardCharsets.UTF_8);
                if (!lines.isEmpty()) {
                    ignitionDir = Path.of(lines.get(0));
                }
            } catch (Throwable t) {
                throw new RuntimeException("Exception while reading redirect file", t);
            }
        }
        return ignitionDir;
    }

    /**
     * Picks the custom JRE path with its "${VAR}" references expanded, or a cached runtime under
     * cache/resources/runtimes/<version>/bin, or, as a last resort, the java executable of the JVM
     * running the launcher. The custom path is not checked for existence.
     */
    private static String getJavaExecutable(
        ApplicationLaunchConfigBean launchConfigBean,
        GatewayInfoBean targetGateway,
        boolean isFromShortcut) throws StringUtils.PatternConformanceException {

        if (launchConfigBean.isUseCustomJre()) {
            String path = launchConfigBean.getCustomJrePath();

            boolean match = true;
            while (match) {
                // need to check if it's an environment variable.
                var matcher = ENV_VAR_PATTERN.matcher(path);
                // Each pass resolves one variable; the loop ends once no "${...}" remains. For
                // "${JH}/bin/java" with JH=/opt/jdk, the result is "/opt/jdk/bin/java". An
                // undefined variable shows a modal, except from a shortcut, and throws.
                if (matcher.matches()) {
                    String matchedGroup = matcher.group(2);
                    String envVar = System.getenv(matchedGroup);
                    if (envVar == null) {
                        logErrorWithModal(!isFromShortcut, "Failed to find environment variable '%s'", matchedGroup);
                        throw new RuntimeException(String.format("Failed to find environment variable '%s'", matchedGroup));
                    }
                    // String.replace swaps every occurrence of that reference in one pass.
                    path = path.replace("${" + matchedGroup + "}", envVar);
                } else {
                    match = false;
                }
            }

            LOGGER.infof("Using java executable under %s", path);
            return path;
        }

        final var javaExecName = OS.isWindows() ? "java.exe" : "java";
        final var cachedRuntime = getRedirectedCacheDir()
            .resolve("cache/resources/runtimes")
            .resolve(StringUtils.testJavaVersion(targetGateway.getRuntimeVersion()));
        final var cachedRuntimeExecutable = cachedRuntime.resolve("bin").resolve(javaExecName);

        // return the cached runtime if it's there
        if (Files.exists(cachedRuntimeExecutable)) {
            return cachedRuntimeExecutable.toAbsolutePath().toString();
        }

        // Delete the cache runtime if it exists, but is missing the executable
        if (Files.exists(cachedRuntime)) {
            try {
                LOGGER.warnf("Clearing cached runtime, java executable is missing.");
                // catches if anything else happens at the same time to write the runtime
                FileUtils.runResourceLockedAction(() -> FileUtils.delete(cachedRuntime));
            } catch (IOException e) {
                LOGGER.errorf("Unable to delete existing cached java directory", e);
            }
        }

        // return `java` executable from the runtime that the launcher is running under as the last resort.
        return System.getProperty("java.home") +
            File.separator + "bin" + File.separator +
            javaExecName;
    }

    /**
     * s is a format string used twice: prefixed for the log, and formatted with the same args for
     * the modal.
     */
    protected static void logErrorWithModal(boolean showModal, String s, Object... args) {
        LOGGER.errorf("Launch Error Occurred: " + s, args);
        if (showModal) {
            new ErrorModal("Launch Error Occurred", String.format(s, args));
        }
    }

    /**
     * The constructor is protected but throws, so neither this class nor a subclass can be
     * instantiated.
     */
    protected LaunchUtil() {
        throw new UnsupportedOperationException("Utility class cannot be instantiated");
    }

    /**
     * Returns the condensed fontconfig path under conf/fonts of the given JRE home, or null when
     * the file is absent. On macOS it always returns null.
     */
    private static String getCondensedFontConfig(File jreHome) {
        final boolean isOsx = System.getProperty("os.name").toLowerCase().contains("os x");
        //Build file path
        String fontDir = jreHome.getPath() + File.separator + "conf" + File.separator + "fonts";
        //Get correct font file by platform
        if (!isOsx) {
            File configFile = new File(fontDir + File.separator + "fontconfig.condensed.properties");
            if (configFile.exists()) {
                return configFile.getPath();
            } else {
                LOGGER.warnf("'%s'' was not found. Condensed Dialog fonts cannot be used.",
                        configFile.getAbsolutePath());
            }
        } else {
            LOGGER.warnf("fontconfig.condensed.properties file is not available for OSX. " +
                         "Condensed Dialog fonts cannot be used.");
        }

        return null;
    }
}
