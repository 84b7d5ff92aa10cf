/*
 * Background progress task that sends a prepared list of change operations to the gateway through
 * the current gateway interface. Its result is always true, and any failure leaves run as an
 * exception instead.
 */
package com.garvozo.ignition.designer.project;

import com.garvozo.ignition.client.gateway_interface.GatewayConnectionManager;
import com.garvozo.ignition.client.util.gui.ProgressDialog;
import com.garvozo.ignition.common.project.ChangeOperation;

import java.util.List;

public class PushTask extends ProgressDialog.ProgressTask {
    private final List<ChangeOperation> changes;

    public PushTask(final List<ChangeOperation> changes) {
        this.changes = changes;
    }

    @Override
    protected Object run() throws Exception {
        GatewayConnectionManager.getInstance().getGatewayInterface().pushProject(changes);
        return true;
    }
}
