/*
 * Decides whether the cached client files still match the gateway, and restarts the client when
 * they do not. It needs the gateway cache directory already set on the context, as CacheStep sets
 * it. It diffs the launch manifest under the resources lock and reads the pylib .hash file.
 */
package com.garvozo.ignition.client.launch.steps;

import com.garvozo.ignition.client.launch.BootstrapUtilities;
import com.garvozo.ignition.client.launch.LaunchContextImpl;
import com.garvozo.ignition.client.launch.LaunchManifest;

import java.io.File;

public class CheckManifestStep extends BaseStep {

    public CheckManifestStep(LaunchContextImpl context) {
        super(context);
    }

    @Override
    public String getDescriptionKey() {
        return "CheckMFStep.Description";
    }

    @Override
    public void run() throws Exception {

        assert context.getLaunchManifest() != null;
        assert context.getGatewayAddress() != null;
        assert context.getGwCacheDir() != null;

        setIndeterminate(true);
        setProgress(0);
        setMessagef("CheckMFStep.Message");

        LaunchManifest manifest = context.getLaunchManifest();
        LaunchManifest missing = runLockedAction(manifest.newDiffAction(context));

        File pylib = new File(context.getGwCacheDir(), "pylib");
        File hashFile = new File(pylib, ".hash");

        String hash = BootstrapUtilities.readFileAsString(hashFile);

        boolean incompatibleWithGateway;
        File launchJar = new File(context.getGwCacheDir(), "launchclient.jar");

        // Any one mismatch forces a restart: entries still missing, a pylib hash that differs from
        // the manifest's third-party script module hash, or a launchclient.jar that does not match
        // the gateway. The checks short-circuit, so the jar comparison runs only when the first
        // two pass.
        incompatibleWithGateway = !missing.isEmpty()
                || !hash.equals(manifest.getThirdPartyScriptModulesHash())
                || !BootstrapUtilities.launchJarCompatible(context.getGatewayAddress(), launchJar).isMatch;

        if (incompatibleWithGateway) {
            context.log("Current JAR cache not compatible with this gateway. Launching new client.");
            missing.storeTo(context.getLog());
            setMessagef("CheckMFStep.Redirecting");
            // On success restartClient exits the JVM, so run does not continue past this call.
            restartClient();
        } else {
            context.log("New manifest equal to existing cache; re-using client instance.");
        }
    }
}
