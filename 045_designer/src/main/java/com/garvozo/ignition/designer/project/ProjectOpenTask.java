package com.garvozo.ignition.designer.project;

import com.garvozo.ignition.client.gateway_interface.GatewayConnectionManager;
import com.garvozo.ignition.client.gateway_interface.GatewayInterface;
import com.garvozo.ignition.client.util.gui.ProgressDialog;
import com.garvozo.ignition.common.FormatUtil;
import com.garvozo.ignition.designer.gateway.DTGatewayInterface;

public class ProjectOpenTask extends ProgressDialog.ProgressTask implements GatewayInterface.GatewayThroughputMonitor {
    private final String projectName;
    private final boolean allowCancel;

    public ProjectOpenTask(final String projectName, final boolean allowCancel) {
        this.projectName = projectName;
        this.allowCancel = allowCancel;
    }

    @Override
    protected Object run() throws Exception {
        // Registers this task before the load starts, so transfer progress during loadProject
        // reaches onProgressUpdate.
        GatewayConnectionManager.getInstance().getGatewayInterface().setThroughputMonitor(this);
        return DTGatewayInterface.getInstance().loadProject(projectName);
    }

    @Override
    protected boolean allowsCancel() {
        return allowCancel;
    }

    @Override
    public void onProgressUpdate(final long total, final double throughput) {
        // Throughput arrives in bytes per second and is shown in KB/s. For example, 2048 becomes "
        // 2.0kb/s". Spaces become &nbsp; so the HTML label keeps the padding in the monospace
        // font.
        String note = String.format("<html><tt>%-5s @ %6.1fkb/s", FormatUtil.formatByteSize(total), throughput / 1024)
            .replace(" ", "&nbsp;");
        setNote(note);
    }
}
