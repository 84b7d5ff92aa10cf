/*
 * Background progress task that pulls project changes from the gateway's projects RPC, measured
 * against the designer project's current snapshots. It shows a status message and busy bar while
 * the call runs. The returned diffs are wrapped in a ProjectChange as the task result.
 */
package com.garvozo.ignition.designer.project;

import com.garvozo.ignition.client.util.gui.ProgressDialog;
import com.garvozo.ignition.client.rpc.PlatformRpcInstances;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.resourcecollection.ResourceCollectionDiff;
import com.garvozo.ignition.designer.gui.StatusBar;

import java.util.List;

public class PullTask extends ProgressDialog.ProgressTask {
    private final DesignerProjectTreeImpl project;
    private final StatusBar statusBar;

    public PullTask(final DesignerProjectTreeImpl project, final StatusBar statusBar) {
        this.project = project;
        this.statusBar = statusBar;
    }

    @Override
    protected Object run() throws Exception {
        statusBar.setMessage(BundleUtil.i18n("Designer.Actions.Save.PullStatusMessage"), true);
        statusBar.startBusyBar();
        // The snapshots tell the gateway what this designer already holds, so only the differences
        // come back.
        List<ResourceCollectionDiff> diffs = PlatformRpcInstances.PROJECTS_RPC.pull(project.getSnapshots());
        statusBar.stopBusyBar();
        return new ProjectChange(diffs);
    }
}
