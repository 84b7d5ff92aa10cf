/*
 * Fetches the gateway's translation database into the cache as translations_e1_v2.dat, making up
 * to three attempts, and registers the file with the launch context only after a download
 * succeeds. run drives the retries. download connects, streams the gzip body through a byte
 * counter and a progress wrapper into the file, and checks the compressed byte count against
 * Content-Length.
 */
package com.garvozo.ignition.client.launch.steps;

import com.garvozo.ignition.client.launch.BootstrapUtilities;
import com.garvozo.ignition.client.launch.LaunchContextImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.zip.GZIPInputStream;

import org.apache.commons.compress.utils.CountingInputStream;

public class DownloadTranslationsStep extends BaseStep {

    public DownloadTranslationsStep(LaunchContextImpl context) {
        super(context);
    }

    @Override
    public void run() throws Exception {
        File targetFile = BootstrapUtilities.subfile(context.getCacheDir(), "translations_e1_v2.dat");

        boolean success = false;
        int attempt = 0;
        // Attempts are numbered 0, 1 and 2; an exception leaves success false, so the loop
        // retries.
        while (!success && (attempt < 3 )) {
            try {
                success = download(this, context.getGatewayAddress().toString(), targetFile, attempt);
            } catch (Exception ex) {
                // After an exception, maybeWaitFor503 is called before the failure is logged and
                // the next attempt starts.
                maybeWaitFor503(ex);
                context.log("Download attempt #%d for translation database failed.", attempt);
                ex.printStackTrace(context.getLog());
            }
            attempt++;
        }

        // After three failures the location stays unset and the step ends without throwing.
        if (success) {
            context.setTranDBLocation(targetFile);
        }
    }

    @Override
    public String getDescriptionKey() {
        return "TranslationsStep.Description";
    }

    private boolean download(AbstractLaunchStep step, String gwUrl, File outFile, int attempt) throws Exception {
        step.setIndeterminate(true);

        // The first attempt shows the plain connecting message; retries pass the attempt number to
        // the message.
        if (attempt < 1) {
            step.setMessagef("DownloadProjectStep.Connecting");
        } else {
            step.setMessagef("DownloadProjectStep.ConnectingAttempt", attempt);
        }

        String url = gwUrl + "/data/gateway/translations";

        step.log("Downloading \"%s\"...", url);

        HttpURLConnection con = newConnection(url);
        con.addRequestProperty("Accept-Encoding", "gzip");
        con.connect();
        step.log("Connect successful.");

        if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new HttpResponseException(con.getResponseCode(), con.getResponseMessage());
        }

        int len = con.getContentLength();
        step.log("Starting download of %d bytes", len);

        step.setIndeterminate(false);
        step.setProgress(0);

        if (attempt < 1) {
            step.setMessagef("TranslationsStep.Downloading");
        } else {
            step.setMessagef("TranslationsStep.DownloadingAttempt", attempt);
        }

        // The counter sits under the gzip stream, so it and the progress wrapper count compressed
        // bytes, the same unit as Content-Length. Each attempt truncates and rewrites outFile.
        try (InputStream input = con.getInputStream();
             CountingInputStream counter = new CountingInputStream(input);
             GZIPInputStream gzip = new GZIPInputStream(new StepInputStreamWrapper(step, counter, len));
             FileOutputStream fileOutputStream = new FileOutputStream(outFile);
        ) {
            gzip.transferTo(fileOutputStream);

            // The check runs after the whole transfer; a response without Content-Length (len -1)
            // can never match.
            if (len != counter.getBytesRead()) {
                throw new ValidationException(String.format("Number of bytes received does not match content-length header. (%d != %d)", counter.getBytesRead(), len));
            }
        }

        step.log("Download successful");
        return true;
    }
}
