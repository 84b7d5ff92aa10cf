/*
 * Adds the sampling-diagnostics address space to a Siemens device and, at startup, takes over
 * subscription items that existed before it was registered. The constructor queues a lifecycle
 * startup task. That task gathers the device's current data items that pass this space's filter,
 * leaving out the diagnostics folder node itself. It then replays them through the delete and
 * create callbacks so the inherited diagnostics logic tracks them as if they had just been
 * created.
 */
package com.garvozo.ignition.drivers.siemens.opcua;

import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.opcua.drivers.diagnostics.SamplingDiagnosticsAddressSpace;
import com.garvozo.ignition.gateway.opcua.server.api.DeviceContext;

import java.util.List;

import org.eclipse.milo.opcua.sdk.server.AddressSpaceComposite;
import org.eclipse.milo.opcua.sdk.server.AddressSpaceFilter;
import org.eclipse.milo.opcua.sdk.server.OpcUaServer;
import org.eclipse.milo.opcua.sdk.server.items.DataItem;
import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId;

public class SiemensSamplingDiagnosticsAddressSpace extends SamplingDiagnosticsAddressSpace {

    private static final String DEVICE_NAME = "device-name";

    private final DeviceContext deviceContext;
    private final LoggerEx      logger;

    public SiemensSamplingDiagnosticsAddressSpace(
            OpcUaServer server,
            AddressSpaceComposite composite,
            DeviceContext deviceContext
    ) {
        super(server, composite, deviceContext);

        this.deviceContext = deviceContext;
        // The logger tags every line with the device name through the MDC, so one device's
        // messages can be filtered out from another's.
        logger = LoggerEx.newBuilder()
            .mdcContext(DEVICE_NAME, deviceContext.getName())
            .build(String.format("drivers.SiemensSymbolic.%s", this.getClass().getSimpleName()));

        // Runs on startup rather than in the constructor, so the filter and subscription model are
        // queried once the space is started.
        getLifecycleManager().addStartupTask(this::adoptExistingSubscriptionItems);
    }

    private void adoptExistingSubscriptionItems() {
        try {
            AddressSpaceFilter filter                  = getFilter();
            NodeId             diagnosticsFolderNodeId = deviceContext.nodeId("[Diagnostics]");

            List<DataItem> items = deviceContext
                .getSubscriptionModel()
                .getDataItems(deviceContext.getName())
                .stream()
                .distinct()
                .filter(item -> filter.filterOnCreateDataItem(
                    deviceContext.getServer(),
                    item.getReadValueId()
                ))
                .filter(item -> !diagnosticsFolderNodeId.equals(item.getReadValueId().getNodeId()))
                .toList();

            // Nothing to adopt, so the delete and create callbacks are skipped entirely.
            if (items.isEmpty()) return;

            // Deleting before creating clears any partial state for these items, so the create
            // call starts them fresh.
            onDataItemsDeleted(items);
            onDataItemsCreated(items);
        } catch (Exception e) {
            // Failures are logged and swallowed so a bad item cannot abort the rest of the startup
            // tasks.
            logger.warn("Failed to re-adopt existing subscription items.", e);
        }
    }
}
