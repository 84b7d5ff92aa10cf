/*
 * Makes sure the client runs on the Java runtime the gateway requires. If runtimes/<jreVersion> is
 * missing, lacks its java executable, or is not the JVM now running, it downloads an archive from
 * the gateway, unpacks it there, records its executable in the launch manifest and restarts the
 * client. run decides this through downloadAndRelaunchNeeded and does the download through a
 * LockedAction. It then makes sure launchclient.jar is in the gateway cache before calling
 * restartClient. The downloaded bytes are XOR-descrambled when the server echoes the scramble-byte
 * header, saved to a temp archive, and extracted by unzip or unTar, which rename the archive's
 * jre-<os> folder to the version folder.
 */
package com.garvozo.ignition.client.launch.steps;

import com.garvozo.ignition.client.launch.BootstrapUtilities;
import com.garvozo.ignition.client.launch.LaunchContextImpl;
import com.garvozo.ignition.client.launch.LaunchManifest;
import com.garvozo.ignition.client.launch.util.LaunchSysProps;
import com.garvozo.ignition.client.launch.util.OS;
import com.garvozo.ignition.client.launch.util.SecurePathUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;

public class DownloadRuntimeStep extends BaseStep {
    private static final String OS_PARAM = "os";
    private static final String ARCH_PARAM = "arch";
    public static final String RESOURCES_RUNTIME_DIR = "runtimes";
    private final Path runtimeDir;

    public DownloadRuntimeStep(LaunchContextImpl context) {
        super(context);
        // Root for all downloaded runtimes, resourceDir/runtimes; each runtime lives in a
        // subdirectory named by a manifest's JRE version.
        runtimeDir = context.getResourceDir().toPath().resolve(RESOURCES_RUNTIME_DIR);
    }

    @Override
    public String getDescriptionKey() {
        return "RuntimeStep.Description";
    }

    @Override
    public void run() throws Exception {
        assert context.getGatewayAddress() != null;
        assert context.getDownloadRequiredManifest() != null;

        DownloadRuntimeAction downloadRuntimeAction = new DownloadRuntimeAction();

        if (downloadAndRelaunchNeeded(context)) {
            runLockedAction(downloadRuntimeAction);
            // The relaunch needs launchclient.jar in the gateway cache; if it is absent, it is
            // copied from the clientlauncher-data folder that sits beside the cache directory.
            File launchClientJar = new File(context.getGwCacheDir(), "launchclient.jar");
            if (!launchClientJar.exists()) {
                File launcherDownloadedJar = new File(context.getCacheDir(), ".." + File.separator + "clientlauncher-data" + File.separator + "launchclient.jar");
                BootstrapUtilities.copyFile(launcherDownloadedJar, launchClientJar);
            }
            restartClient();
        }
    }

    private class DownloadRuntimeAction implements LockedAction<Void> {
        @Override
        public Void run() throws Exception {
            // The version folder comes from the download-required manifest, while
            // downloadAndRelaunchNeeded checks the launch manifest's version.
            LaunchManifest mf = context.getDownloadRequiredManifest();

            if (!Files.exists(runtimeDir)) {
                Files.createDirectories(runtimeDir);
            }

            Path thisRuntimeDir = runtimeDir.resolve(mf.getJreVersion());
            Path javaExec = thisRuntimeDir.resolve("bin").resolve(OS.javaExecString());

            log("Downloading the required Runtime for this gateways' clients.");

            try {
                downloadRuntime(runtimeDir, thisRuntimeDir);
            } catch (HttpResponseException e) {
                // A 404 ends the action without touching the manifest's java executable; any other
                // non-200 status is rethrown.
                if (e.responseCode == 404) {
                    return null;
                } else  {
                    throw e;
                }
            }

            // Stored as an absolute path, runtimes/<jreVersion>/bin/<exec>, so the relaunch can
            // start that JVM.
            context.getLaunchManifest().setJavaExecutable(javaExec.toAbsolutePath().toString());

            return null;
        }
    }

    private void downloadRuntime(Path thisRuntime, Path jreRuntimeDirectory) throws Exception {
        // The temp folder is a sibling of runtimes under the resource dir; it is deleted only
        // after extraction finishes without an exception.
        File tempDir = thisRuntime.getParent().resolve("temp").toFile();
        String fileName;

        if (OS.tar())
            fileName = "runtime.tar.gz";
        else
            fileName = "runtime.zip";

        tempDir.mkdirs();

        File jreFile = new File(tempDir, fileName);

        // Produces "<gateway>/system/runtime?os=<osParam>&arch=<archParam>", so the server picks
        // the archive for this platform.
        String url = String.format("%s/system/runtime?%s=%s&%s=%s", context.getGatewayAddress(), OS_PARAM, OS.osParam(), ARCH_PARAM, OS.archParam());

        setIndeterminate(true);
        setMessagef("RuntimeStep.Connecting");

        HttpURLConnection con = newConnection(url, 15000);
        // The key is a random value from 1 to 127, sent as '#' and two uppercase hex digits, e.g.
        // 0x2A is sent as "#2A".
        byte scrambleKey = DescrambleInputStream.newRandomKey();
        con.setRequestProperty("scramble-byte", String.format("#%02X", scrambleKey));
        con.connect();
        context.log("Connect successful.");

        if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new HttpResponseException(con.getResponseCode(), con.getResponseMessage());
        }

        InputStream in = con.getInputStream();
        // Only the presence of the returned header is checked, not its value; descrambling uses
        // the locally generated key.
        String scrambleKeyReturn = con.getHeaderField("scramble-byte");
        if (scrambleKeyReturn != null) {
             log("Descrambling runtime bytes.");
            in = new DescrambleInputStream(in, scrambleKey);
        }
        InputStream input = in;

        // len drives the percentage in StepInputStreamWrapper and the short-read log below.
        int len = con.getContentLength();
        long start = System.currentTimeMillis();
        long totalRead = 0;

        setIndeterminate(false);
        setMessagef("RuntimeStep.Downloading");
        setProgress(0);

        try(
                StepInputStreamWrapper inStream = new StepInputStreamWrapper(this, input, len);
                FileOutputStream zippedOutput = new FileOutputStream(jreFile)
        ) {
            byte[] buf = new byte[8192];
            int bytesRead;
            // Copying stops at the first read that returns 0 or -1.
            while ((bytesRead = inStream.read(buf)) > 0) {
                totalRead += bytesRead;
                zippedOutput.write(buf, 0, bytesRead);
            }
        } finally { // Logs when the download ended short of the content length
            if (totalRead < len) {
                log(String.format("read %d bytes in %dms!", totalRead, System.currentTimeMillis() - start));
            }
        }
        // The old version folder is removed first because extraction uses Files.createFile, which
        // throws if a file already exists.
        BootstrapUtilities.deleteDirectory(jreRuntimeDirectory.toFile());
        setIndeterminate(false);
        setMessagef("RuntimeStep.Unpacking");
        setProgress(0);

        if (OS.tar()) {
            // The archive's root folder jre-<osParam> is mapped to the name of
            // jreRuntimeDirectory, so entries land under runtimes/<jreVersion>.
            unTar(jreFile, thisRuntime.toFile(), jreRuntimeDirectory.toFile(), "jre-" + OS.osParam());
        } else {
            unzip(jreFile, thisRuntime.toFile(), jreRuntimeDirectory.toFile(),  "jre-" + OS.osParam());
        }

        BootstrapUtilities.deleteDirectory(tempDir);
    }

    /**
     * Returns false when the runtime override property is set. Returns true when the version
     * folder is missing, lacks bin/<exec>, or its absolute path differs, ignoring case, from
     * java.home. For example, running with java.home equal to that folder and the executable
     * present gives false, so no download or relaunch happens.
     */
    private boolean downloadAndRelaunchNeeded(LaunchContextImpl context) {
        if (LaunchSysProps.RUNTIME_OVERRIDE.valueOr(false)) {
            return false;
        }

        Path thisRuntimeDir = this.runtimeDir.resolve(context.getLaunchManifest().getJreVersion());

        if (Files.exists(thisRuntimeDir)) {
            return !Files.exists(thisRuntimeDir.resolve("bin").resolve(OS.javaExecString()))
                    || !thisRuntimeDir.toAbsolutePath().toString().equalsIgnoreCase(System.getProperty("java.home"));
        }
        return true;
    }

    private void unzip(File zippedFile, File outDir, File javaVersion, String unzipFileName) throws Exception {
        try (ZipInputStream zippedInput = new ZipInputStream(new StepInputStreamWrapper(this, zippedFile))) {
            byte[] buf = new byte[8192];
            Path baseDir = outDir.toPath().toAbsolutePath();
            ZipEntry entry;
            while ((entry = zippedInput.getNextEntry()) != null) {
                // replaceFirst treats unzipFileName as a regex and replaces only the first match,
                // e.g. "jre-<os>/bin/java" becomes "<jreVersion>/bin/java".
                String name = entry.getName().replaceFirst(unzipFileName, javaVersion.getName());
                Path out = SecurePathUtils.resolvePath(baseDir, name);

                // Files.createFile needs the parent to exist, so the archive must list each
                // directory entry before the files inside it.
                if (entry.isDirectory()) {
                    Files.createDirectories(out);
                    continue;
                }

                Files.createFile(out);
                try (FileOutputStream outStream = new FileOutputStream(out.toFile())) {
                    int bytesRead;
                    // ZipInputStream returns -1 at the end of the current entry, so this loop
                    // copies exactly one entry.
                    while ((bytesRead = zippedInput.read(buf)) > 0) {
                        outStream.write(buf, 0, bytesRead);
                    }
                }
            }
        }
    }

    private void unTar(File tarredFile, File outDir, File javaVersion, String unzipFileName) throws Exception {
        try (InputStream stepStream = new StepInputStreamWrapper(this, tarredFile);
             TarArchiveInputStream tarIn = new TarArchiveInputStream(new GzipCompressorInputStream(stepStream));) {
            Path baseDir = outDir.toPath().toAbsolutePath();

            TarArchiveEntry entry;
            while ((entry = tarIn.getNextEntry()) != null) {
                String name = entry.getName().replaceFirst(unzipFileName, javaVersion.getName());
                Path out =     SecurePathUtils.resolvePath(baseDir, name);
                if (entry.isDirectory()) {
                    Files.createDirectories(out);
                    continue;
                }

                byte[] data = new byte[8192];

                // The link target is resolved against the link's own folder and must stay under
                // baseDir. For example, "../bin/java" from runtimes/<v>/lib stays inside, while a
                // target that climbs above runtimes throws IOException.
                if (entry.isSymbolicLink()) {
                    Path linkTarget = Path.of(entry.getLinkName());
                    Path resolvedTarget = out.toAbsolutePath().getParent().resolve(linkTarget).normalize();
                    if (!resolvedTarget.startsWith(baseDir.normalize())) {
                        throw new IOException(String.format("Link target of entry %s is outside of %s", entry.getName(), baseDir));
                    }
                    // The link keeps its original relative target, not the resolved absolute path.
                    Files.createSymbolicLink(out, linkTarget);
                    continue;
                }

                Files.createFile(out);
                try (FileOutputStream fos = new FileOutputStream(out.toFile(), false);
                     BufferedOutputStream dest = new BufferedOutputStream(fos, 8192)) {
                    int count;

                    while ((count = tarIn.read(data, 0, 8192 )) != -1) {
                        dest.write(data, 0, count);
                    }
                }

                // No tar permission bits are applied; only files named java or jspawnhelper are
                // marked executable.
                if (out.getFileName().toString().equals("java") || out.getFileName().toString().equals("jspawnhelper"))
                    out.toFile().setExecutable(true);
            }
        }
    }

    /**
     * XORs every byte with a one-byte key. Because XOR undoes itself, applying the same key the
     * client sent restores the bytes the server scrambled.
     */
    private static class DescrambleInputStream extends FilterInputStream {
        final byte key;
        public DescrambleInputStream(InputStream in, byte key) {
            super(in);
            this.key = key;
        }

        /**
         * Redraws until the byte is positive, so the key is 1 to 127: never 0, which would leave
         * the data unchanged, and never negative.
         */
        public static byte newRandomKey() {
            Random r = new Random();
            byte[] bytes = new byte[1];
            while (bytes[0] <= 0)
                r.nextBytes(bytes);
            return bytes[0];
        }

        @Override
        public int read() throws IOException {
            int byt = super.read();
            // A positive key keeps the result within 0 to 255, so a data byte can never come out
            // as the -1 end marker.
            return byt == -1 ? -1 : byt ^ key;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            int r = super.read(b, off, len);
            // At end of stream r is -1, so the loop body does not run and -1 passes through.
            for (int i = off; i < off + r; i++) {
                b[i] = (byte) (b[i] ^ key);
            }
            return r;
        }
    }
}
