/*
 * Makes sure the gateway's third-party Python module archive is present locally and extracted. run
 * reads the expected MD5 from the launch manifest and, when there is one, calls runLockedAction
 * with DownloadPyLibZip. That action first removes other archives in the resource pylib folder
 * that have gone unused for 30 days, then downloads the archive if the local <hash>.zip is missing
 * or differs. run then unzips it into the gateway cache's pylib folder. The static download and
 * unzipPyLib also work with a null step, which only turns off logging and progress.
 */
package com.garvozo.ignition.client.launch.steps;

import com.garvozo.ignition.client.launch.BootstrapUtilities;
import com.garvozo.ignition.client.launch.LaunchContextImpl;
import com.garvozo.ignition.client.launch.LaunchStep;
import com.garvozo.ignition.client.launch.util.SecurePathUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.file.Path;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FileUtils;

public class DownloadPyLibStep extends BaseStep {
    public DownloadPyLibStep(LaunchContextImpl context) {
        super(context);
    }

    public String getDescriptionKey() {
        return "PyLibStep.Description";
    }

    public void run() throws Exception {
        assert context.getGatewayAddress() != null;
        assert context.getDownloadRequiredManifest() != null;

        // A null hash means the manifest carries no pylib field, so the whole step is skipped.
        String hash = context.getLaunchManifest().getThirdPartyScriptModulesHash();
        if(hash == null) {
            context.log("The pylib md5 field was empty in the launch properties. It is assumed that a pre-7.7 Gateway is the retarget destination. Skipping pylib download.");
        } else {
            // Make sure we have the correct archive saved locally, avoid race conditions on startup between launchers
            File pylibZip = runLockedAction(new DownloadPyLibZip(hash));

            // Unzip the archive into the gateway cache's pylib directory
            setMessagef("PyLibStep.Extracting");
            File outputDir = BootstrapUtilities.subfile(context.getGwCacheDir(), "pylib");
            // force is false, so unzipPyLib skips extraction when the output folder's .hash
            // already matches this archive.
            unzipPyLib(pylibZip, outputDir, this, false);

            context.log("Third party Python modules downloaded.");
        }
    }

    /**
     * Keeps one <md5>.zip per archive version in the resource pylib folder, each paired with a
     * .touched file that holds the last-use time, and returns the file for the expected hash.
     */
    private class DownloadPyLibZip implements LockedAction<File> {
        private final String hash;
        private final File pylibDir;

        private DownloadPyLibZip(String hash) throws Exception {
            this.hash = hash;
            pylibDir = BootstrapUtilities.subdir(context.getResourceDir(), "pylib");
        }

        public File run() throws Exception {
            clean();
            return maybeDownload();
        }

        private void clean() throws Exception {
            setIndeterminate(true);
            setMessagef("PyLibStep.Cleaning");

            // Archives whose touch time is older than this cutoff, and which differ from the
            // current hash, are deleted in the loop below.
            long thirtyDaysAgo = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(30);

            for (File hashZip : pylibDir.listFiles(ZIPS)) {
                // Drops the 4-character ".zip" suffix, e.g. "abc123.zip" gives "abc123", which is
                // also the prefix of its .touched file.
                String hash = hashZip.getName().substring(0, hashZip.getName().length() - 4);

                // The current archive is never deleted here; maybeDownload refreshes its touch
                // time instead.
                if (!hash.equalsIgnoreCase(this.hash)) {
                    File hashTouch = new File(pylibDir, hash + ".touched");

                    if (hashTouch.exists()) {
                        try {
                            if (readTouch(hash) < thirtyDaysAgo) {
                                context.log("Removing obsolete Python module \"%s\" that has not been accessed within 30 days.", hash);
                                FileUtils.delete(hashZip);
                                FileUtils.delete(hashTouch);
                            }
                        }
                        catch (IOException e) {
                            // An unreadable touch file, such as one shorter than 8 bytes, which
                            // makes readLong throw EOFException, is replaced with a fresh time, so
                            // the archive gets another 30 days.
                            FileUtils.forceDelete(hashTouch);
                            touch(hash);
                        }
                    } else {
                        // An archive with no touch file is stamped now, so it can only be removed
                        // once 30 days after this point have passed.
                        touch(hash);
                    }
                }
            }
        }

        private File maybeDownload() throws Exception {
            setIndeterminate(true);
            setMessagef("PyLibStep.Evaluating");

            File pylibZip = new File(pylibDir, hash + ".zip");

            // A download happens when the file is missing or its MD5 differs from the expected
            // hash; the string compare is case-sensitive, unlike the equalsIgnoreCase used in
            // clean.
            boolean downloadPyLib = (!pylibZip.exists() || !BootstrapUtilities.md5(pylibZip).equals(hash));

            Exception dlError = null;

            if (downloadPyLib) {
                setMessagef("PyLibStep.Downloading");
                context.log("Local third party Python modules are different than the ones on the server. Will download updated modules now.");

                for (int attempt = 0; attempt < 3; attempt++) {
                    try {
                        pylibZip = downloadPyLib(attempt);
                        if (!BootstrapUtilities.md5(pylibZip).equals(hash)) {
                            // A hash mismatch throws a plain Exception, not ValidationException,
                            // so it goes through the normal retry path.
                            throw new Exception("Downloaded third party Python modules do not match the expected hash.");
                        }
                        dlError = null;
                        break;
                    } catch (Exception ex) {
                        dlError = ex;
                        context.log("Download attempt #%d for third party Python modules failed.", attempt);
                        ex.printStackTrace(context.getLog());

                        // Back off if the gateway answered with a 503
                        maybeWaitFor503(ex);

                        if (ex instanceof ValidationException) {
                            break;
                        }
                    }
                }
            }

            // dlError is only non-null when every attempt failed or a ValidationException stopped
            // the loop.
            if(dlError != null) {
                throw dlError;
            }

            // Refreshes the current archive's touch time whether or not a download was needed,
            // which keeps clean from removing it later.
            touch(this.hash);
            return pylibZip;
        }

        /**
         * The touch file is a single 8-byte long holding milliseconds since the epoch, which
         * readTouch reads back.
         */
        private void touch(String hash) throws Exception {
            File touchFile = new File(pylibDir, hash + ".touched");

            try (DataOutputStream out = new DataOutputStream(new FileOutputStream(touchFile))) {
                out.writeLong(System.currentTimeMillis());
            }
        }

        private long readTouch(String hash) throws Exception {
            File touchFile = new File(pylibDir, hash + ".touched");

            try (DataInputStream input = new DataInputStream(new FileInputStream(touchFile))) {
                return input.readLong();
            }
        }
    }

    /**
     * Downloads to a fixed temporary name, then renames the file to its computed MD5 so the name
     * always reflects its contents. The caller compares that MD5 with the expected hash.
     */
    private File downloadPyLib(int attempt) throws Exception {
        File pylibDir = BootstrapUtilities.subdir(context.getResourceDir(), "pylib");

        File zippedFile = BootstrapUtilities.subfile(pylibDir, "__downloading.zip");
        download(DownloadPyLibStep.this, context.getGatewayAddress().toString(), zippedFile, attempt);

        String md5 = BootstrapUtilities.md5(zippedFile);
        File md5File = BootstrapUtilities.subfile(pylibDir, md5 + ".zip");
        // Any existing file with the same MD5 name is removed first, since renameTo may fail when
        // the target exists.
        if (md5File.exists() && !md5File.delete()) {
            throw new Exception("Unable to remove " + md5File.getPath());
        }

        if (!zippedFile.renameTo(md5File)) {
            throw new Exception("Unable to save pylib to " + md5File.getPath());
        }

        return md5File;
    }

    /**
     * Fetches <gwUrl>/system/scriptModules into toFile. With a null step it neither logs nor
     * reports progress, so it can run outside a launch step.
     */
    public static void download(AbstractLaunchStep step, String gwUrl, File toFile, int attempt) throws Exception {
        String url = gwUrl + "/system/scriptModules";

        if (step != null) {
            step.setIndeterminate(true);
            if (attempt < 1) {
                step.setMessagef("DownloadProjectStep.Connecting", 1, 1);
            } else {
                step.setMessagef("DownloadProjectStep.ConnectingAttempt", 1, 1, attempt);
            }
            step.log("Downloading \"%s\"...", url);
        }

        HttpURLConnection con = newConnection(url);

        // The hex format keeps two digits for negative bytes, e.g. key -61 is sent as "#C3",
        // because Formatter adds 2^8 to a negative Byte.
        byte scrambleKey = DescrambleInputStream.newRandomKey();

        // Ask the gateway to scramble the download with a one-byte key
        con.setRequestProperty("scramble-byte", String.format("#%02X", scrambleKey));

        con.connect();

        if (step != null) {
            step.log("Connect successful.");
        }

        if (con.getResponseCode() != 200) {
            throw new HttpResponseException(con);
        }

        int len = con.getContentLength();

        InputStream input = con.getInputStream();
        long start = System.currentTimeMillis();

        // Descramble only if the gateway confirms it scrambled the bytes
        String scrambleKeyReturn = con.getHeaderField("scramble-byte");
        // Only the header's presence is checked, not its value; when it is present, each byte is
        // XORed with the key sent in the request.
        if (scrambleKeyReturn != null) {
            if (step != null) {
                step.log("Descrambling pylib bytes.");
            }
            input = new DescrambleInputStream(input, scrambleKey);
        }

        if (step != null) {
            step.log("Starting download of %d bytes", len);
            if (attempt < 1) {
                step.setMessagef("DownloadProjectStep.Downloading", 1, 1);
            } else {
                step.setMessagef("DownloadProjectStep.DownloadingAttempt", 1, 1, attempt);
            }
        }

        long totalRead = 0;
        InputStream in = input;
        // Progress is shown only with a step; otherwise the raw, possibly descrambled, stream is
        // read directly.
        if (step != null) {
            step.setIndeterminate(false);
            step.setProgress(0);
            in = new StepInputStreamWrapper(step, input, len);
        }

        FileOutputStream zippedOutput = new FileOutputStream(toFile);
        try {
            byte[] buf = new byte[8192];
            int bytesRead;
            while ((bytesRead = in.read(buf)) > 0) {
                totalRead += bytesRead;
                zippedOutput.write(buf, 0, bytesRead);
            }
        } finally {
            in.close();
            zippedOutput.close();
            if (step != null && totalRead < len) {
                step.log(String.format("Only read %d bytes in %dms!", totalRead, System.currentTimeMillis() - start));
            }
        }
    }

    /**
     * The output folder's .hash file stores the MD5 of the archive last extracted into it. A match
     * skips the work unless force is set, and any other case clears the folder and extracts again.
     */
    public static void unzipPyLib(File pylibZip, File outputDir, LaunchStep step, boolean force) throws Exception {
        String hash = BootstrapUtilities.md5(pylibZip);
        File hashFile = new File(outputDir, ".hash");
        if (outputDir.exists()) {
            if (!force && hashFile.exists() && BootstrapUtilities.readFileAsString(hashFile).equals(hash)) {
                // Already up to date
                return;
            } else {
                BootstrapUtilities.cleanDirectory(outputDir);
            }
        } else if (!outputDir.mkdirs()) {
            throw new IOException("Unable to create pylib directory: " + outputDir.getPath());
        }

        // Just unzip all into the same directory for overwrite style merge
        unzip(pylibZip, outputDir, step);
        // The hash is written only after unzip returns, so an extraction that throws leaves no
        // matching .hash and is redone on the next run.
        BootstrapUtilities.writeStringToFile(hash, hashFile);
    }

    /**
     * Extracts all entries into pylibDir; with a step, progress follows the bytes read from the
     * zip file.
     */
    private static void unzip(File zippedFile, File pylibDir, LaunchStep step) throws Exception {
        InputStream fileInput;
        if(step == null) {
            fileInput = new FileInputStream(zippedFile);
        } else {
            step.setIndeterminate(false);
            step.setProgress(0);
            fileInput = new StepInputStreamWrapper(step, zippedFile);
        }

        try(ZipInputStream zippedInput = new ZipInputStream(fileInput)) {
            ZipEntry entry = zippedInput.getNextEntry();
            byte[] buf = new byte[8192];

            // Entry names are resolved against this absolute base. Names that resolvePath rejects
            // with IllegalArgumentException are logged and skipped, and the loop moves on to the
            // next entry.
            Path baseDir = pylibDir.toPath().toAbsolutePath();
            while(entry != null) {
                String filename = entry.getName();
                File unzippedFile;

                try {
                    unzippedFile = SecurePathUtils.resolvePath(baseDir, filename).toFile();
                } catch(IllegalArgumentException e) {
                    if(step == null) {
                        System.out.printf("Warning: Invalid entry with name '%s'%n", filename);
                        e.printStackTrace();
                    } else {
                        step.log("Warning: Invalid entry with name '%s': %s", filename, e.getMessage());
                    }
                    // Skip the invalid entry
                    entry = zippedInput.getNextEntry();
                    continue;
                }

                // Directory entries only create folders; file entries also create their parent
                // folders first, because zip entries need not list their directories.
                if (entry.isDirectory()) {
                    //noinspection ResultOfMethodCallIgnored
                    unzippedFile.mkdirs();
                    entry = zippedInput.getNextEntry();
                    continue;
                }

                // Ensure parent directory is created
                //noinspection ResultOfMethodCallIgnored
                new File(unzippedFile.getParent()).mkdirs();

                FileOutputStream outStream = new FileOutputStream(unzippedFile);
                int bytesRead;

                // ZipInputStream returns -1 at the end of the current entry, which ends this inner
                // loop.
                while ((bytesRead = zippedInput.read(buf)) > 0) {
                    outStream.write(buf, 0, bytesRead);
                }
                outStream.close();

                entry = zippedInput.getNextEntry();
            }
            zippedInput.closeEntry();
        }
    }

    /**
     * Reverses the gateway's scrambling by XORing each byte with the one-byte key; the same key
     * that was sent in the request must be used.
     */
    private static class DescrambleInputStream extends FilterInputStream {
        final byte key;

        public DescrambleInputStream(InputStream in, byte key) {
            super(in);
            this.key = key;
        }

        /**
         * bytes starts as zero, so the loop always draws at least once and repeats until the value
         * is neither 0 nor -1.
         */
        public static byte newRandomKey() {
            Random r = new Random();
            byte[] bytes = new byte[1];
            while (bytes[0] == 0 || bytes[0] == -1) { // Don't scramble with zero or 0xFF
                r.nextBytes(bytes);
            }
            return bytes[0];
        }

        @Override
        public int read() throws IOException {
            int b = super.read();
            // The byte key is sign-extended before the XOR, so the mask brings the result back to
            // 0 to 255, e.g. 0x10 ^ (byte) 0xC3 gives 0xD3, and -1 is passed through as end of
            // stream.
            return b < 0 ? b : (b ^ key) & 0xFF;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            int r = super.read(b, off, len);
            // When r is -1 the bound off - 1 stops the loop before it starts, so end of stream
            // needs no special case.
            for (int i = off; i < off + r; i++) {
                b[i] ^= key;
            }
            return r;
        }
    }

    /**
     * Matches only names ending in ".zip", so clean never lists the .touched files as archives.
     */
    private static final FilenameFilter ZIPS = new FilenameFilter() {
        @Override
        public boolean accept(File dir, String name) {
            return name.endsWith(".zip");
        }
    };
}
