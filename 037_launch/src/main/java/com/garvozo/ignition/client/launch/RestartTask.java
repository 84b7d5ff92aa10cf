/*
 * Relaunches the client in a new JVM aimed at another launch spec, then ends the current process.
 * run serializes the spec and the context attributes as a RetargetArgs into a token-named temp
 * file in the cache directory, and places a token-named copy of launchclient.jar beside it, either
 * from the gateway cache or from a checksum-keyed download. It then releases the cache lock, picks
 * a Java executable, builds a command line that carries the same token, starts the process and
 * calls System.exit(0). Any exception is printed to the context log and kept for getProblem
 * instead of being thrown.
 */
package com.garvozo.ignition.client.launch;

import com.garvozo.ignition.client.launch.model.JpmsModule;
import com.garvozo.ignition.client.launch.steps.AbstractLaunchStep;
import com.garvozo.ignition.client.launch.steps.CacheStep;
import com.garvozo.ignition.client.launch.util.LaunchSysProps;
import com.garvozo.ignition.client.launch.util.OS;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.CompletableFuture;

public class RestartTask implements Runnable {
    String mainClass;
    LaunchContext context;
    LaunchSpec dest;
    /**
     * Eight uppercase hex digits, shared by the temp file name, the jar copy name and the command
     * line so the three belong together.
     */
    String token;
    /**
     * Stays null unless run failed; a successful run exits the JVM before returning.
     */
    Exception problem;

    public RestartTask(
        String mainClass,
        LaunchContext context,
        LaunchSpec dest) {
        this.mainClass = mainClass;
        this.context = context;
        this.dest = dest;

        Random rand = new Random();
        // %08X prints the int's unsigned bits padded to eight digits, so negative values work too:
        // -1 gives "FFFFFFFF", 255 gives "000000FF".
        this.token = String.format("%08X", rand.nextInt()).toUpperCase(Locale.ROOT);
    }

    @Override
    public void run() {
        try {
            File cacheDir = context.getCacheDir();
            File gwGacheDir = context.getGwCacheDir();
            // Checked before anything is written, so a missing gateway cache leaves no temp file
            // behind.
            if (gwGacheDir == null) {
                throw new IllegalStateException("No cache to find launch binary in.");
            }

            File retargetFile = new File(cacheDir, "retarget_" + this.token + ".tmp");
            // A leftover file with the same token is removed first; if it cannot be deleted the
            // run aborts rather than overwrite it.
            if (retargetFile.exists() && !retargetFile.delete()) {
                throw new IOException("Retarget file collision.");
            }

            RetargetArgs args = new RetargetArgs(dest, context.getAttributes());
            try (
                ObjectOutputStream out = new ObjectOutputStream(
                    new FileOutputStream(retargetFile))
            ) {
                out.writeObject(args);
            }

            // Grab the proper bootstrap jar
            File launchJarFileSource = new File(gwGacheDir, "launchclient.jar");
            // Copied under a token-specific name in the cache directory, so concurrent relaunches
            // do not share one jar file.
            File launchJarFileDest = new File(cacheDir, "launchclient_" + this.token + ".jar");
            this.copyOrGetLaunchClientJar(launchJarFileSource, launchJarFileDest);

            context.log("Releasing Client Cache Lock: " + CacheStep.getCacheId());
            // The lock is released only after the jar copy is in place and before the new JVM
            // starts.
            CacheStep.releaseCacheId();

            List<String> cmd = new ArrayList<>();

            // The executable is chosen in order: the manifest's explicit executable, then
            // <resourceDir>/runtimes/<jreVersion>/bin if that directory exists, then an installed
            // JVM, then the current runtime, else failure.
            String javaExec = null;
            if (context.getLaunchManifest().getJavaExecutable() != null) {
                javaExec = context.getLaunchManifest().getJavaExecutable();
            } else if (context.getLaunchManifest().getJreVersion() != null) {
                // If the gateway has provided the precise JRE version, AND it happens to match one that already exists,
                // we can take a shortcut and just use that. If the version doesn't match exactly, we revert to the normal behavior.
                Path runtimeDir = context.getResourceDir().toPath().resolve("runtimes").resolve(context.getLaunchManifest().getJreVersion());
                if (Files.exists(runtimeDir)) {
                    javaExec = runtimeDir.resolve("bin").resolve(OS.javaExecString()).toString();
                }
            }

            if (javaExec == null) {
                context.getLog().println(String.format("Looking for system installed JVM matching version '%s'", context.getLaunchManifest().getJreVersion()));
                // With a null jreVersion, the substring test in isValidJavaVersion throws inside
                // its callback, which ends as false, so this returns null.
                javaExec = getCompatibleInstalledJavaExecutable(context.getLaunchManifest().getJreVersion());
                if (javaExec != null) {
                    context.getLog().println(String.format("Found system installed JVM matching version '%s' at '%s'", context.getLaunchManifest().getJreVersion(), javaExec));
                }
            }

            // && binds tighter than ||, so the override alone is enough, while reusing java.home
            // otherwise needs both the resource-directory location and a user object.
            if (javaExec == null &&
                // Reuse the current Java runtime if it lives in the resource directory and a user object is set,
                // or if the runtime override is enabled
                (
                    Path.of(System.getProperty("java.home")).startsWith(context.getResourceDir().toPath())
                        && context.getUserObject() != null
                    || LaunchSysProps.RUNTIME_OVERRIDE.valueOr(false)
                )
            ) {
                javaExec = Paths.get(System.getProperty("java.home"), "bin", OS.javaExecString()).toString();
            }

            if (javaExec == null) {
                throw new Exception(String.format("A JVM could not be downloaded and a compatible '%s' version could not be found", context.getLaunchManifest().getJreVersion()));
            }

            // On non-Windows systems the command is wrapped as nohup ... &, with "&" appended
            // after the main class.
            if (OS.get() != OS.WINDOWS) {
                cmd.add("nohup");
            }

            cmd.add(javaExec);
            cmd.add("-cp");
            cmd.add(launchJarFileDest.getCanonicalPath());

            // Each manifest module adds its open and export JVM flags, before the main class so
            // they apply to the JVM.
            for (JpmsModule jpmsModule : context.getLaunchManifest().getJpmsModules()) {
                cmd.addAll(jpmsModule.openToJvmArgs());
                cmd.addAll(jpmsModule.exportToJvmArgs());
            }

            // The context attribute wins; the manifest setting is only its default.
            if (context.getAttribute("useCondensedFont", context.getLaunchManifest().useCondensedDialogFont())) {
                // Two parents up from the executable gives the JRE home, e.g. /opt/jre/bin/java
                // becomes /opt/jre.
                File jreHome = new File(javaExec);
                // A bare executable name (e.g. "java" on the PATH) has no JRE home to look in
                jreHome = jreHome.getParentFile() != null ? jreHome.getParentFile().getParentFile() : null;

                if (jreHome != null) {
                    String fontConfig = getCondensedFontConfig(jreHome);
                    if (fontConfig != null) {
                        cmd.add(String.format("-Dsun.awt.fontconfig=%s", fontConfig));
                    }
                }
            }

            cmd.addAll(LaunchSysProps.RETARGET_TOKEN.toDPropsWith(this.token));
            cmd.addAll(
                LaunchSysProps.forwardArguments(
                    dest,
                    LaunchSysProps.INIT_MEMORY.valueOr("64M"),
                    LaunchSysProps.MAX_MEMORY.valueOr("256M"),
                    LaunchSysProps.SCREEN.valueOr(0)
                ));
            cmd.add(mainClass);

            if (OS.WINDOWS != OS.get()) {
                cmd.add("&");
            }

            // removeAll drops every empty-string and null entry, so empty pieces from the
            // forwarded arguments never reach the process as blank arguments.
            cmd.removeAll(Arrays.asList("", null));

            context.log("Running: " + String.join(" ", cmd));

            Process p = new ProcessBuilder(cmd).start();

            // The child's stdout and stderr are drained on daemon threads so the child does not
            // stall on a full pipe.
            StreamGobbler.gobble(p.getInputStream());
            StreamGobbler.gobble(p.getErrorStream());
            context.log("Launched JVM.");

            // Exits right after launching; the daemon gobbler threads do not hold the JVM open.
            System.exit(0);
        } catch (Exception ex) {
            ex.printStackTrace(context.getLog());
            problem = ex;
        }
    }

    /**
     * On Windows, checks each 'java' found by 'where java' (other than the current runtime) for the required
     * version. Elsewhere, checks 'java' as resolved on the PATH.
     */
    private String getCompatibleInstalledJavaExecutable(String requiredJavaVersion) {
        // Windows is detected by "win" anywhere in os.name, lowercased.
        if (System.getProperty("os.name").toLowerCase().contains("win")) {
            CompletableFuture<String> javaExec = new CompletableFuture<>();
            try {
                // where java prints one match per line; the callback runs after it exits, splits
                // on CRLF, skips any path inside the current java.home, and completes with the
                // first path whose version matches, or null.
                new ProcessBuilder("where", "java")
                    .start()
                    .onExit().whenComplete((process, throwable) -> {
                        try {
                            String exec = null;
                            List<String> paths = List.of(new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8).split("\r\n"));
                            for (String path : paths) {
                                // if the current java exec is the one we are comparing to.
                                if (path.contains(System.getProperty("java.home"))) {
                                    continue;
                                }
                                if (isValidJavaVersion(path, requiredJavaVersion)) {
                                    exec = path;
                                    break;
                                }
                            }
                            javaExec.complete(exec);
                        } catch (IOException e) {
                            javaExec.completeExceptionally(e);
                        }
                    });
                // get blocks until the callback completes; a failure to start or an exceptional
                // completion returns null.
                return javaExec.get();
            } catch (Exception e) {
                return null;
            }
        } else {
            // Elsewhere only the bare name "java" is tested, and that bare name is what gets
            // returned.
            if (isValidJavaVersion("java", requiredJavaVersion)) {
                return "java";
            }
            return null;
        }
    }

    /**
     * Runs the executable with -version and reads its stderr, where the JVM prints that banner.
     */
    private boolean isValidJavaVersion(String javaExec, String requiredJavaVersion) {
        CompletableFuture<Boolean> installedLocally = new CompletableFuture<>();
        try {
            new ProcessBuilder(javaExec, "-version")
                .start()
                .onExit().whenComplete((process, throwable) -> {
                    try {
                        String existingVersionOutput = new String(process.getErrorStream().readAllBytes(), StandardCharsets.UTF_8);
                        // The match is a plain substring test on the whole output, not a parsed
                        // version comparison.
                        installedLocally.complete(existingVersionOutput.contains(requiredJavaVersion));
                    } catch (Exception e) {
                        installedLocally.completeExceptionally(e);
                    }
                });
            // Any start failure or exceptional completion ends up as false.
            return installedLocally.get();
        } catch (Exception e) {
            return false;
        }
    }

    private void copyOrGetLaunchClientJar(File cachedLaunchJar, File destinationJar) throws IOException {
        GatewayAddress gatewayAddress = context.getGatewayAddress();
        // Built from the gateway address even when the cached jar turns out to match and no
        // download happens.
        URI downloadUri = URI.create(gatewayAddress.toParseableString() + "/system/launchbin/launchclient.jar");
        BootstrapUtilities.LaunchJarResults results = BootstrapUtilities.launchJarCompatible(context.getGatewayAddress(), cachedLaunchJar);
        // A match means the gateway-cache jar is copied directly, without touching the resource
        // directory.
        if (results.isMatch) {
            context.log("Existing launchclient.jar can be used.");
            BootstrapUtilities.copyFile(cachedLaunchJar, destinationJar);
        } else {
            try {
                // The jar is cached in the resource directory under a folder named for its checksum. Checking,
                // downloading and copying it into place all happen inside a locked action.

                AbstractLaunchStep.runLockedAction(context, null, () -> {
                    Path jarParent = context.getResourceDir().toPath()
                        .resolve("platform")
                        .resolve("launchclient.jar");

                    // The folder name is the expected checksum as sixteen hex digits, e.g. 0x1A2B
                    // gives 0000000000001A2B.
                    Path crcParent = jarParent.resolve(String.format("%016X", results.checksum));
                    Path jarFile = crcParent.resolve("launchclient.jar");
                    Path chkFile = crcParent.resolve("launchclient.jar.chk");

                    // Stays 0 when no .chk file exists.
                    long chkCrc = 0;

                    Files.createDirectories(crcParent);
                    if (Files.exists(chkFile, LinkOption.NOFOLLOW_LINKS) && !Files.isDirectory(chkFile)) {
                        try (DataInputStream chkIn = new DataInputStream(new FileInputStream(chkFile.toFile()))) {
                            // Only the first long of the .chk file is read back.
                            chkCrc = chkIn.readLong();
                        }
                    }

                    // Reuse needs all four checks: the .chk value, the file's presence, its
                    // recomputed CRC and its length.
                    if (results.checksum == chkCrc
                        && Files.exists(jarFile, LinkOption.NOFOLLOW_LINKS)
                        && BootstrapUtilities.crc(jarFile.toFile()) == results.checksum
                        && jarFile.toFile().length() == results.length
                    ) {
                        // The existing jar is fine!
                        context.log(String.format("Existing cached launchclient jar file '%s' can be used.", jarFile));
                        BootstrapUtilities.copyFile(jarFile.toFile(), destinationJar);
                    } else {
                        File cachedTargetJar = jarFile.toFile();
                        // Downloads straight into the cache slot and returns the checksum of what
                        // was written.
                        long checksum = BootstrapUtilities.downloadFile(downloadUri.toURL(), 60000, cachedTargetJar);
                        long fileSize = cachedTargetJar.length();

                        if (results.checksum == checksum && results.length == fileSize) {
                            // The file matches! Write to its chk file first...
                            try (DataOutputStream chkOutput = new DataOutputStream(new FileOutputStream(chkFile.toFile()))) {
                                // The .chk file holds three longs: expected checksum, downloaded
                                // checksum and the current time.
                                chkOutput.writeLong(results.checksum);
                                chkOutput.writeLong(checksum);
                                chkOutput.writeLong(System.currentTimeMillis());
                            }

                            // And if writing the checksum goes well, toss the file where it needs to go
                            context.log(String.format("Downloaded retarget launchclient.jar file '%s'.", cachedTargetJar));
                            BootstrapUtilities.copyFile(cachedTargetJar, destinationJar);
                        } else {
                            // File did not match. Delete cached file in case a bad file landed
                            Files.deleteIfExists(jarFile);
                            throw new IOException(
                                String.format("Error after downloading! Server reported file size=%d" +
                                        " and checksum=%d, but downloaded file has file size=%d and checksum=%d",
                                    results.length, results.checksum, fileSize, checksum
                                )
                            );
                        }
                    }

                    return null;
                });
            } catch (IOException ioe) {
                // IOExceptions pass through unchanged; anything else from the locked action is
                // wrapped, so callers only see IOException.
                throw ioe;
            } catch (Exception e) {
                throw new IOException(e);
            }
        }
    }

    /**
     * Helper method to get the path to use to configure condensed dialog fonts.
     *
     * <p>
     * It has helpful log statements sprinkled in.
     *
     * @param jreHome the JRE home directory
     * @return a reference to the config to use
     */
    private String getCondensedFontConfig(File jreHome) {
        boolean isOsx = System.getProperty("os.name").toLowerCase().contains("os x");
        // Resolves to <jreHome>/conf/fonts.
        final String fontDir = jreHome.getPath() + File.separator + "conf" + File.separator + "fonts";

        // On OS X this always returns null.
        if (!isOsx) {
            File configFile = new File(fontDir + File.separator + "fontconfig.condensed.properties");

            if (configFile.exists()) {
                return configFile.getPath();
            }

            context.log("'%s'' was not found. Condensed Dialog fonts cannot be used.", configFile.getAbsolutePath());
            return null;
        }

        context.log("fontconfig.condensed.properties file is not available for OSX. Condensed Dialog fonts cannot be used.");
        return null;
    }

    /**
     * Reads and discards a child process stream until it ends.
     */
    private static class StreamGobbler implements Runnable {
        InputStream stream;

        static void gobble(InputStream is) {
            Thread t = new Thread(new StreamGobbler(is), "Gobbler");
            // Daemon, so an unfinished stream never keeps the JVM alive.
            t.setDaemon(true);
            t.start();
        }

        StreamGobbler(InputStream stream) {
            this.stream = stream;
        }

        @Override
        public void run() {
            byte[] buf = new byte[64];

            try {
                int read = 0;
                while ((read = stream.read(buf)) != -1) {
                    // A read returning 0 bytes pauses 500 ms; normal reads block. The loop ends at
                    // end of stream (-1) or on any exception.
                    if (read == 0) {
                        Thread.sleep(500);
                    }
                }
            } catch (Exception ignore) {
            }
        }
    }

    public Exception getProblem() {
        return problem;
    }
}
