/*
 * Keeps the designer's Python library in step with the Gateway. Each ScriptModulesChanged push
 * notification starts a background task that downloads the pylib archive, stores it under a name
 * derived from its MD5 hash, and unzips it into the Gateway cache directory. The task then clears
 * third-party modules and has the designer reload its script modules. A one-permit semaphore makes
 * overlapping notifications run one after another.
 */
package com.garvozo.ignition.designer;

import com.garvozo.ignition.client.gateway_interface.AbstractPushNotificationListener;
import com.garvozo.ignition.client.gateway_interface.GatewayConnectionManager;
import com.garvozo.ignition.client.launch.BootstrapUtilities;
import com.garvozo.ignition.client.launch.LaunchContext;
import com.garvozo.ignition.client.launch.steps.AbstractLaunchStep;
import com.garvozo.ignition.client.launch.steps.DownloadPyLibStep;
import com.garvozo.ignition.client.util.gui.progress.Task;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.gui.progress.TaskProgressListener;
import com.garvozo.ignition.common.util.LogUtil;

import java.io.File;
import java.util.concurrent.Semaphore;

/**
 * A listener for the ScriptModulesChanged push notification.
 */
public class ScriptModuleChangeListener extends AbstractPushNotificationListener<Void> {
        private final IgnitionDesigner designer;
        /**
         * With one permit, a task started by a second notification waits inside its task until the
         * first finishes, so two updates never unzip into the output directory at the same time.
         */
        Semaphore oneAtATime = new Semaphore(1);
        public ScriptModuleChangeListener(IgnitionDesigner designer) {
            super("", "ScriptModulesChanged");
            this.designer = designer;
    }

    @Override
    protected void receive(Void ignored) {

        // The work runs as a progress task rather than inside receive, so waiting for the
        // semaphore does not hold up notification delivery.
        Task.create(BundleUtil.get().getString("tasks.DownloadScriptModules.Title"), (TaskProgressListener progressListener) -> {
            try {
                oneAtATime.acquire();
                LogUtil.getLogger("PyLib_ChangeListener").info("Updating 'pylib' contents from Gateway.");
                LaunchContext launchContext = designer.getContext().getLaunchContext();
                File resources = launchContext.getResourceDir();
                String url = GatewayConnectionManager.getInstance().getGatewayAddress().toString();
                // The returned path is the MD5-named archive, which may be a file kept from an
                // earlier download.
                File pylibZip = AbstractLaunchStep.runLockedAction(launchContext, null, new DownloadPyLibAction(url, resources));
                File outputDir = BootstrapUtilities.subfile(launchContext.getGwCacheDir(), "pylib");
                DownloadPyLibStep.unzipPyLib(pylibZip, outputDir, null, true);
                // Third-party modules are cleared only after the new files are unpacked, and then
                // the designer reloads its script modules.
                designer.getContext().getScriptManager().clearThirdPartyModules();
                designer.updateScriptModules();
            } finally {
                // Releasing in finally means a failed download or unzip does not block later
                // notifications.
                oneAtATime.release();
            }
            return null;

        }).runAsync(-1);

    }

    private record DownloadPyLibAction(String url, File resourcesDir) implements AbstractLaunchStep.LockedAction<File> {
        @Override
        public File run() throws Exception {
            File pylibDir = new File(resourcesDir, "pylib");
            // A fixed temporary name holds the in-progress download; on a normal return it has
            // been either renamed or deleted.
            File zippedFile = BootstrapUtilities.subfile(pylibDir, "__downloading.zip");
            pylibDir.mkdirs();

            // Download, move into place using MD5 to re-use previously fetched files.
            DownloadPyLibStep.download(null, url, zippedFile, 0);
            // If the download hashes to h, the result is pylib/h.zip. An existing h.zip with the
            // same hash is kept and the new download deleted; one whose content hashes differently
            // is deleted and replaced, and an exception is thrown if it cannot be deleted.
            String md5 = BootstrapUtilities.md5(zippedFile);
            File md5File = BootstrapUtilities.subfile(pylibDir, md5 + ".zip");
            if (md5File.exists()) {
                if (md5.equals(BootstrapUtilities.md5(md5File))) {
                    // nice, we can re-use this
                    zippedFile.delete();
                    zippedFile = null;
                } else if (!md5File.delete()) {
                    throw new Exception(String.format("Unable to save pylib to %s. File exists, is corrupt, and cannot delete.", md5File.getPath()));
                }
            }

            // zippedFile is null only on the reuse path, so the rename happens only for a freshly
            // downloaded archive.
            if ((zippedFile != null) && !zippedFile.renameTo(md5File)) {
                throw new Exception("Unable to save pylib to " + md5File.getPath());
            }

            return md5File;
        }
    }
}
