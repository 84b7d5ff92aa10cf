/*
 * Downloads each jar named in the download-required manifest from the gateway address chosen
 * earlier, saves it in a folder named after its expected CRC32, checks the CRC32 while streaming,
 * and writes a .chk record beside it. run asserts that the address and manifest are set, then
 * hands the work to DownloadJarsAction through runLockedAction. The action counts all jars for the
 * "n of total" progress messages and calls downloadJar up to three times per jar. The first jar
 * that still fails stops the step with that jar's last exception.
 */
package com.garvozo.ignition.client.launch.steps;

import com.garvozo.ignition.client.launch.BootstrapUtilities;
import com.garvozo.ignition.client.launch.LaunchContextImpl;
import com.garvozo.ignition.client.launch.LaunchManifest;
import com.garvozo.ignition.common.util.CRC32InputStream;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * Downloads required jars from the gateway, verifies them,
 * and serializes them to disk.
 */
public class DownloadJarsStep extends BaseStep {
    public DownloadJarsStep(LaunchContextImpl context) {
        super(context);
    }

    public String getDescriptionKey() {
        return "DownloadStep.Description";
    }

    public void run() throws Exception {

        assert context.getGatewayAddress() != null;
        assert context.getDownloadRequiredManifest() != null;
        // The downloading runs as a LockedAction, so every file write happens inside
        // runLockedAction.
        runLockedAction(new DownloadJarsAction());

    }

    private class DownloadJarsAction implements LockedAction<Void> {
        public Void run() throws Exception {
            LaunchManifest mf = context.getDownloadRequiredManifest();
            // total is counted before any download so each message can show the 1-based index
            // against the full count, e.g. jar 3 of 12 across all modules.
            int total = 0, index = 0;

            for (LaunchManifest.Module module : mf.getModules()) {
                total += module.getJarFiles().size();
            }

            Exception dlError = null;

            for (LaunchManifest.Module module : mf.getModules()) {
                for (LaunchManifest.Jar jar : module.getJarFiles()) {
                    index++;

                    // Three attempts, numbered 0, 1 and 2; attempt 0 uses the plain messages and
                    // later attempts use the "Attempt" message keys.
                    for (int attempt = 0; attempt < 3; attempt++) {
                        try {
                            downloadJar(module, jar, attempt, index, total);
                            // Clearing dlError on success matters because an earlier failed
                            // attempt of the same jar would otherwise abort the step after the
                            // break.
                            dlError = null;
                            break;
                        } catch (Exception ex) {
                            // Write attempt exception into launch log
                            dlError = ex;
                            context.log("Download attempt #%d for file %s failed.", attempt, jar.getName());
                            ex.printStackTrace(context.getLog());

                            // Back off if the gateway answered with a 503
                            maybeWaitFor503(ex);

                            // A failed validation is not retried
                            if (ex instanceof ValidationException) {
                                // A ValidationException (checksum mismatch) ends the retries at
                                // once, and dlError stays set, so the jar is rethrown below.
                                break;
                            }
                        }
                    }

                    // Give up if the last attempt still failed
                    if (dlError != null) {
                        // The exception from the last attempt made propagates out of
                        // runLockedAction and ends the step; later jars are not tried.
                        throw dlError;
                    }
                }
            }

            return null;
        }
    }

    private void downloadJar(LaunchManifest.Module module, LaunchManifest.Jar jar, int attempt, int index, int total) throws Exception {

        // Builds e.g. "<gateway>/system/jar/m" + module name + "/" + jar name, with the letter m
        // placed directly before the module name.
        String url = context.getGatewayAddress() + "/system/jar/m" + module.getName() + "/" + jar.getName();

        File jarParent = BootstrapUtilities.getJarParentFolder(context.getResourceDir(), module, jar);
        // The version folder is the expected CRC32 as 16 upper-case hex digits, e.g. 0x1A2B
        // becomes 0000000000001A2B, so each checksum gets its own folder.
        File versionParent = BootstrapUtilities.subdir(jarParent, String.format("%016X", jar.getCrc32()));
        File unpackedFile = BootstrapUtilities.subfile(versionParent, jar.getName());
        File chkFile = BootstrapUtilities.subfile(versionParent, jar.getName() + ".chk");

        setIndeterminate(true);
        if (attempt < 1) {
            setMessagef("DownloadStep.Connecting", index, total);
        } else {
            setMessagef("DownloadStep.ConnectingAttempt", index, total, attempt);
        }

        int mb = (int) (jar.getLength() / (1024 * 1024));
        // Example: a 50 MB jar gives 20000 * 50 = 1,000,000 ms, while a 2 MB jar gives 40,000 ms
        // and is raised to 60,000.
        int timeout = Math.max(60000, 20 * 1000 * mb); // At least 60 seconds, or 20 seconds per mb

        context.log("Downloading \"%s\" (timeout=%d)...", url, timeout);

        HttpURLConnection con = newConnection(url, timeout);

        con.connect();
        context.log("Connect successful.");

        if (con.getResponseCode() != 200) {
            throw new HttpResponseException(con);
        }

        int len = con.getContentLength();

        InputStream input = con.getInputStream();
        long start = System.currentTimeMillis();
        context.log("Starting download of %d bytes", len);
        setIndeterminate(false);
        setProgress(0);
        if (attempt < 1) {
            setMessagef("DownloadStep.Downloading", index, total);
        } else {
            setMessagef("DownloadStep.DownloadingAttempt", index, total, attempt);
        }

        long totalRead = 0;
        // The CRC is computed over the same bytes that are written to disk, and the step wrapper
        // advances the progress bar against len.
        CRC32InputStream inputStream = new CRC32InputStream(new StepInputStreamWrapper(DownloadJarsStep.this, input, len));
        FileOutputStream outputStream = new FileOutputStream(unpackedFile);
        try {
            byte[] buf = new byte[4096];
            int bytesRead;
            while ((bytesRead = inputStream.read(buf)) != -1) {
                totalRead += bytesRead;
                outputStream.write(buf, 0, bytesRead);
            }
            inputStream.close();
        } finally {
            outputStream.close();
            // A short read is only logged here; the checksum test below is what rejects the file.
            if (totalRead < len) {
                context.log(String.format("Only read %d bytes in %dms!", totalRead, System.currentTimeMillis() - start));
            }
        }

        // A mismatch throws ValidationException, which the retry loop does not retry.
        if (inputStream.getChecksum() != jar.getCrc32()) {
            throw new ValidationException(String.format("Checksum mismatch for file \"%s.pack.gz\". %X != %X",
                    jar.getName(),
                    inputStream.getChecksum(),
                    jar.getCrc32()));
        }

        context.log("Download successful, writing checkfile...");
        // The .chk file holds three longs (expected CRC, computed CRC, then the current time in
        // ms), 24 bytes in all, and is written only after the checksum matched.
        DataOutputStream chkOutput = new DataOutputStream(new FileOutputStream(chkFile));
        try {
            chkOutput.writeLong(jar.getCrc32());
            chkOutput.writeLong(inputStream.getChecksum());
            chkOutput.writeLong(System.currentTimeMillis());
        } finally {
            chkOutput.close();
        }

        context.log("File %s downloaded, unpacked, and verified.", jar.getName());
    }
}
