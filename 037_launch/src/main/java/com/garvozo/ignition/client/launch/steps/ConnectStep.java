package com.garvozo.ignition.client.launch.steps;

import com.garvozo.ignition.client.launch.GatewayAddress;
import com.garvozo.ignition.client.launch.LaunchContextImpl;
import com.garvozo.ignition.client.launch.LaunchManifest;
import com.garvozo.ignition.client.launch.d13n.BootstrapCompositeClassRejectListFilterContext;

import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Locale;

import javax.swing.JOptionPane;

/**
 * This step is responsible for connecting to a gateway
 * and downloading the initial launch manifest. If one of
 * the launch gateway addresses fails to connect, it will try
 * the rest first.
 * If all the gateway addresses fail to connect, this step will
 * re-attempt launch mf. download until a successful connection
 * is made, depending on the amount of launch re-connection attempts.
 */
public class ConnectStep extends BaseStep {

    // Always at least one attempt
    int numberOfTries;
    /**
     * Set when the single-address download follows a 301 or 302 and never cleared afterwards, so
     * every later round and address reuses it when building the https address and in failure logs.
     */
    private GatewayAddress redirectedGatewayAddress;

    public ConnectStep(LaunchContextImpl context, int numberOfTries) {
        super(context);
        // A zero or negative count becomes 1, so downloadManifest's infinite-retry branch for
        // negative counts is never reached through this constructor; passing -1 gives one round.
        this.numberOfTries = Math.max(1, numberOfTries);
    }

    public String getDescriptionKey() {
        return "ConnectStep.Description";
    }


    /**
     * The framework check runs before the manifest is stored, so a gateway with a newer framework
     * ends the process without replacing the context's manifest or version.
     */
    public void run() throws Exception {

        setProgress(0);
        setIndeterminate(true);
        LaunchManifest mf = downloadManifest(this.numberOfTries);
        context.log("Successfully downloaded launch manifest:");
        mf.storeTo(context.getLog());

        // With no recorded local version, the upgrade check is skipped and the downloaded version
        // is simply stored below.
        Integer localFrameworkVersion = (Integer) context.getAttribute("frameworkVersion");
        Integer downloadFramework = mf.getFrameworkVersion();
        String scope = context.getScopeCode();

        if (localFrameworkVersion != null) {
            String clientType = "client";
            if ("D".equals(scope)) clientType = "Designer";

            // A null gateway version, or one equal to or lower than the local one, lets the launch
            // continue; only a strictly newer gateway framework ends the process.
            if (downloadFramework != null && downloadFramework > localFrameworkVersion) {
                context.log("Local framework version is %d, and the connected gateway framework version is %d. The %s must stop now and needs to be restarted manually.", localFrameworkVersion, downloadFramework, clientType);

                String majorUpgradeMessage = String.format(getString("MajorUpgrade.MessageBody"), clientType);

                JOptionPane.showMessageDialog(null, majorUpgradeMessage, getString("MajorUpgrade.MessageTitle"), JOptionPane.INFORMATION_MESSAGE);
                // Ends the JVM with status 0 once the dialog is closed; nothing after this runs.
                System.exit(0);
            }
        }

        context.setLaunchManifest(mf);
        // Stores null when the manifest carries no framework version, which disables the upgrade
        // check the next time run() reads this attribute.
        context.setAttribute("frameworkVersion", downloadFramework);

        // Load the downloaded class reject list
        List<String> userClassRejectList = mf.getUserClassRejectList();

        // Update the class filter with the reject list
        BootstrapCompositeClassRejectListFilterContext.get().setUserClassRejectList(userClassRejectList);

    }

    /**
     * Downloads a launch manifest from one of the gateway addresses
     * provided by the {@link LaunchContextImpl launch context} and returns it as a
     * {@link LaunchManifest}. Each address is attempted once per round.
     * If every address fails to connect,
     * this method will retry as many times as <code>numTries</code>.
     * A negative <code>numTries</code> retries infinitely.<br/>
     * <br/>
     * Note that it requires at least one gateway address. If
     * the gateway addresses are empty an AssertionError is thrown.
     *
     * @param numTries The maximum number of attempts to download a launch manifest.
     * @return A valid launch manifest.
     * @throws AssertionError if there is no gateway address provided.
     */
    private LaunchManifest downloadManifest(final int numTries) throws Exception {
        // Checked only with assertions enabled; otherwise an empty list skips the inner loop in
        // every round and ends in a bare ConnectException.
        assert !context.getGatewayAddresses().isEmpty();

        Exception lastException = null;
        // A negative numTries repeats until some address succeeds; with numTries 3 and two
        // addresses there are up to 6 connection attempts.
        for (int tryCount = 0; numTries < 0 || tryCount < numTries; tryCount++) {
            if (tryCount == 0) {
                setMessagef("ConnectStep.Connecting");
            } else {
                // tryCount is zero-based here, so the second round shows 1, while the log below
                // shows tryCount + 1.
                setMessagef("ConnectStep.ConnectingAttempt", tryCount);
            }
            // Tries to connect to each address. The first one that succeeds breaks the loop
            for (GatewayAddress addr : context.getGatewayAddresses()) {
                context.log("Connect Step [attempt %d] connecting to: %s...", tryCount + 1, addr);

                try {
                    LaunchManifest mf = downloadManifest(addr);

                    /*
                     * If we used a non https address (like an http one) and the manifest
                     * indicated that we should use ssl, then switch to https on the
                     * port given by the manifest.
                     */
                    if (mf.isUseSsl() && !"https".equals(addr.getProtocol())) {
                        // After any earlier redirect, that target's protocol and host are used
                        // with the manifest's port and the path "main", whichever address is being
                        // tried now.
                        if(redirectedGatewayAddress != null) {
                            addr = new GatewayAddress(redirectedGatewayAddress.getProtocol(), redirectedGatewayAddress.getAddress(),
                                    mf.getPort(), "main");
                        } else {
                            // Keeps the host and path, switches the scheme to https and takes the
                            // port from the manifest.
                            addr = new GatewayAddress("https", addr.getAddress(), mf.getPort(), addr.getPath());
                        }
                    }

                    // The possibly rewritten address is stored, so later steps build their URLs on
                    // it.
                    context.setGatewayAddress(addr);
                    setMessagef("ConnectStep.DownloadComplete");
                    setIndeterminate(true);
                    // The first success leaves both loops at once.
                    return mf;
                } catch (Exception ex) {
                    // Back off if the gateway answered with a 503
                    maybeWaitFor503(ex);
                    // Setup error message and proceed to next address
                    if(redirectedGatewayAddress != null) {
                        // Logs the redirect target, not the address this attempt started from.
                        context.log("Connect attempt %d for address %s failed even after a redirection. The target Gateway's Web Server settings should be inspected.", tryCount + 1, redirectedGatewayAddress);
                    } else {
                        context.log("Connect attempt %d for address %s failed.", tryCount + 1, addr);
                    }
                    ex.printStackTrace(context.getLog());
                    // Only the last failure is rethrown; earlier ones remain only in the log.
                    lastException = ex;
                }
            }
        }

        // ConnectException is thrown only when no attempt ran at all.
        throw (lastException != null) ? lastException : new ConnectException();
    }

    /**
     * Makes a single connection attempt to the passed address and
     * tries to download a launch manifest, following a single redirect
     * if the gateway answers with one.<br>
     * If the address fails to connect for any reason, this method will let the
     * exception that made us fail, bubble up.
     *
     * @param addr An address to connect to and download a launch manifest from.
     * @return A valid {@link LaunchManifest}
     * @throws Exception Thrown if the given address failed to connect or there was an
     *                   IO exception while downloading.
     */
    private LaunchManifest downloadManifest(GatewayAddress addr) throws Exception {
        String os = getOS();
        String arch = getArch();
        // Scope "C" on Windows x64 gives ".../system/launchmf/C?os=windows&arch=x64"; with an
        // unknown OS and arch there is no query string.
        StringBuilder url = new StringBuilder(addr + "/system/launchmf/" + context.getScopeCode());
        if(!os.isEmpty() || !arch.isEmpty()) {
            url.append("?");
            if(!os.isEmpty()) {
                url.append("os=").append(os);
                if(!arch.isEmpty()) {
                    url.append("&");
                }
            }
            if(!arch.isEmpty()) {
                url.append("arch=").append(arch);
            }
        }

        context.log("Downloading manifest at " + url);

        HttpURLConnection con = newConnection(url.toString());
        con.setRequestProperty("Content-type", "text/xml");

        con.connect();

        // Note that if the url moved, following redirects fails when going from http -> https
        int responseCode = con.getResponseCode();
        // Only 301 and 302 are followed, and only once: a second redirect fails the HTTP_OK check
        // below.
        if(responseCode == HttpURLConnection.HTTP_MOVED_PERM || responseCode == HttpURLConnection.HTTP_MOVED_TEMP) {
            String locationField = con.getHeaderField("Location");
            // Follow the redirect manually
            if(locationField != null) {
                GatewayAddress newAddress = GatewayAddress.parse(locationField);
                context.log("...connection moved. Following redirect to '" + newAddress + "'");
                // Recorded before the second request, so it stays set even if that request fails.
                redirectedGatewayAddress = newAddress;
                con.disconnect();

                // The raw Location value is requested as given, so the os and arch parameters are
                // sent only if the Location carries them.
                con = newConnection(locationField);
                con.setRequestProperty("Content-type", "text/xml");
                con.connect();
                responseCode = con.getResponseCode();
            } else {
                context.log("...connection moved but no new 'Location' provided");
            }
        }

        if (responseCode != HttpURLConnection.HTTP_OK) {
            throw new HttpResponseException(con);
        }

        context.log("...connect successful");
        setMessagef("ConnectStep.DownloadingMF");

        // Progress becomes determinate only for a known positive Content-Length; -1 keeps it
        // indeterminate.
        int len = con.getContentLength();
        InputStream input = con.getInputStream();
        if (len > 0) {
            setIndeterminate(false);
            input = new StepInputStreamWrapper(this, input, len);
        }

        return LaunchManifest.readFrom(input);
    }

    /**
     * The first match wins; an unrecognised name gives "", which leaves the os parameter out of
     * the manifest URL.
     */
    private String getOS() {
        String osName = System.getProperty("os.name").toLowerCase(Locale.ROOT);
        if (osName.contains("win")) {
            return "windows";
        } else if (osName.contains("mac") || osName.contains("osx")) {
            return "osx";
        } else if (osName.contains("linux")) {
            return "linux";
        } else if (osName.contains("hpux") || osName.contains("hp-ux")) {
            return "hpux";
        } else {
            // unknown OS
            return "";
        }
    }

    private String getArch(){
        String osArch = System.getProperty("os.arch").toLowerCase(Locale.ROOT);
        // "x86_64" contains "x86", so the 64-bit names must be tested before the x86 branch;
        // "aarch64" does not contain "arm", so those two branches do not overlap.
        if (osArch.contains("x86_x64") || osArch.contains("amd64") || osArch.contains("x86_64")) {
            return "x64";
        } else if (osArch.contains("x86") || osArch.contains("i386") || osArch.contains("i686")) {
            return "x86";
        } else if (osArch.contains("itanium") || osArch.contains("ia64")) {
            return "itanium";
        } else if (osArch.contains("arm")) {
            return "arm";
        } else if (osArch.contains("aarch64")) {
            return "aarch64";
        } else {
            return "";
        }
    }

}
