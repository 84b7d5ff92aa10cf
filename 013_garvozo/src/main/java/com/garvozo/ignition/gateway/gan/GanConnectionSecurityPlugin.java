/*
 * Decides whether an incoming gateway network connection may register, keeping one stored
 * incoming-connection resource per remote system with its approval status. checkConnection is the
 * entry point: it rejects everything when incoming connections are disabled, finds, creates or
 * renames the matching resource, maps its status through the configured security policy to a
 * "SecurityOK" or "SecurityFail:" reply, and writes back a changed status. The resource handler's
 * callbacks keep one health-check metric per resource, notify the optional removed-connection
 * listener and restart or resume live connections when an approval changes. systemNameToRemoteId,
 * keyed by the id's string form, links stored resources to the ids last seen by checkConnection.
 */
package com.garvozo.ignition.gateway.gan;

import com.garvozo.ignition.common.resourcecollection.PushException;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.config.DecodedResource;
import com.garvozo.ignition.gateway.config.NamedResourceHandler;
import com.garvozo.ignition.gateway.gan.IncomingConnectionResource.SecurityStatus;
import com.garvozo.ignition.gateway.gan.WSChannelManager.ConnectionStatusHealthcheck;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.metro.api.RemoteSystemId;
import com.garvozo.metro.api.RemoteSystemIdLegacy;
import com.garvozo.metro.api.security.SecurityPlugin;
import com.garvozo.metro.common.Connection;
import com.garvozo.metro.common.ConnectionEvent;
import com.garvozo.metro.common.ConnectionRemovedListener;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

public class GanConnectionSecurityPlugin implements SecurityPlugin {
    public static final String ID = "com.garvozo.gateway.gan.connection.securityplugin";
    private static final String INCOMING_INFO = "Incoming connection attempt was made by '%s'. ";
    /**
     * Filled by checkConnection and emptied by the removal callback and by renames; keys are
     * RemoteSystemId.toString() values.
     */
    private final Map<String, RemoteSystemId> systemNameToRemoteId = new HashMap<>();
    private final LoggerEx logger = LoggerEx.newBuilder().build("gateway.gan.GanConnectionSecurityPlugin");
    private final GatewayContext context;
    private final NamedResourceHandler<IncomingConnectionResource> incomingConnectionHandler;
    private @Nullable ConnectionRemovedListener connectionRemovedListener;

    public GanConnectionSecurityPlugin(GatewayContext context) {
        this.context = context;
        // The handler is started at the end of the constructor; every initial or added resource
        // registers a health-check metric under its name.
        incomingConnectionHandler =
                NamedResourceHandler.newBuilder(IncomingConnectionResource.META)
                        .configurationManager(context.getConfigurationManager())
                        .onInitialResources(resources -> resources.forEach(resource ->
                                addOrUpdateMetric(resource.name(), resource.config().getConnectionId(), resource.config().securityStatus())))
                        .onResourceAdded(resource -> addOrUpdateMetric(resource.name(), resource.config().getConnectionId(), resource.config().securityStatus()))
                        .onResourceUpdated(
                                resource -> {
                                    // The listener hears about the connection under the old
                                    // config's id before the new status is applied; unlike
                                    // removal, the map entry is only read here, not removed.
                                    RemoteSystemId remoteSystemId = systemNameToRemoteId.get(resource.oldResource().config().getConnectionId().toString());
                                    if (remoteSystemId != null && connectionRemovedListener != null) {
                                        connectionRemovedListener.onConnectionRemoved(remoteSystemId, Connection.Direction.Incoming);
                                    }
                                    maybeChangeConnectionStatus(resource.newResource().config());
                                    addOrUpdateMetric(resource.newResource().name(), resource.newResource().config().getConnectionId(), resource.newResource().config().securityStatus());
                                })
                        // When the resource is removed, notify the listener, unregister the connection and its metric
                        .onResourceRemoved(resource -> {
                            RemoteSystemId remoteSystemId = systemNameToRemoteId.remove(resource.config().getConnectionId().toString());
                            if (remoteSystemId != null && connectionRemovedListener != null) {
                                connectionRemovedListener.onConnectionRemoved(remoteSystemId, Connection.Direction.Incoming);
                            }

                            context.getGatewayNetworkManager().unregisterConnection(resource.config().getConnectionId(), false, "Incoming connection resource deleted");
                            // Uses the same name-derived key as addOrUpdateMetric, so the metric
                            // registered for this resource is the one dropped.
                            context.getHealthCheckRegistry().unregister(getMetricName(resource.name()));
                        })
                        .build();

        incomingConnectionHandler.startup();
    }

    @Override
    public String id() {
        return ID;
    }

    NamedResourceHandler<IncomingConnectionResource> getIncomingConnectionHandler() {
        return incomingConnectionHandler;
    }

    /**
     * Acts only under the ApprovedOnly policy: moving a resource back to PendingApproval asks its
     * live connection to restart, and approving a resource resumes a connection currently in
     * AccessDenied as Running; other statuses and connections not found are left alone.
     */
    private void maybeChangeConnectionStatus(IncomingConnectionResource newConnection) {
        var policy = IgnitionGateway.get()
                .getGatewayNetworkManager()
                .getChannelMgr()
                .getSettings()
                .getPropertyValue(GatewayNetworkProperties.SecurityPolicy);
        if (policy != ConnectionSecurityPolicy.ApprovedOnly) {
            return;
        }
        if (newConnection.securityStatus() == SecurityStatus.PendingApproval) {
            context.getGatewayNetworkManager()
                    .getConnection(newConnection.getConnectionId())
                    .ifPresent(watcher ->
                            watcher.connectionChanged(ConnectionEvent.ConnectStatus.RequestRestart, "Connection is now denied, it must be restarted")
                    );
        } else if (newConnection.securityStatus() == SecurityStatus.Approved) {
            context.getGatewayNetworkManager()
                    .getConnection(newConnection.getConnectionId())
                    .ifPresent(watcher -> {
                        if (ConnectionEvent.ConnectStatus.AccessDenied == watcher.getStatus()) {
                            watcher.connectionChanged(ConnectionEvent.ConnectStatus.Running, "Connection is now approved");
                        }
                    });
        }
    }

    public void setConnectionRemovedListener(@Nullable ConnectionRemovedListener connectionRemovedListener) {
        this.connectionRemovedListener = connectionRemovedListener;
    }

    /**
     * Same effect as passing null to setConnectionRemovedListener.
     */
    public void removeIncomingConnectionListener() {
        this.connectionRemovedListener = null;
    }

    /**
     * Returns "SecurityOK", a "SecurityFail:" message, or null when no resource exists and none
     * was made (a non-master gateway) or when the policy is none of the three handled values.
     */
    public String checkConnection(RemoteSystemId connectionId, String remoteNetworkAddress) {
        String result = null;
        WSChannelSettingsResource generalSettingsResource = IgnitionGateway.get()
                .getGatewayNetworkManager()
                .getChannelMgr()
                .getSettings();

        boolean allowIncomingSetting = generalSettingsResource.getPropertyValue(GatewayNetworkProperties.AllowIncoming);
        ConnectionSecurityPolicy policy = generalSettingsResource.getPropertyValue(GatewayNetworkProperties.SecurityPolicy);

        // Checked before any resource lookup, so a disallowed attempt never creates or renames a
        // resource.
        if (!allowIncomingSetting) {
            result = "SecurityFail:" + String.format(INCOMING_INFO + "Gateway Network settings currently do not allow any incoming connection.", connectionId.getSystemName());
            return result;
        }

        List<IncomingConnectionResource> incomingConnections = incomingConnectionHandler.getResources()
                .stream()
                .map(DecodedResource::config)
                .toList();

        IncomingConnectionResource existingResource = null;
        boolean remoteUpgradeToUuid = false;
        // The first matching entry wins: an exact id match, or a legacy id whose id field equals
        // the remote network address while the incoming id is not legacy.
        for (IncomingConnectionResource theConnection : incomingConnections) {
            if (theConnection.getConnectionId().equals(connectionId)) {
                existingResource = theConnection;
                break;
            } else if (theConnection.getConnectionId().id.equals(remoteNetworkAddress) && theConnection.getConnectionId() instanceof RemoteSystemIdLegacy && !(connectionId instanceof RemoteSystemIdLegacy)) {
                // this is an old resource that was upgraded UUID style...
                // clear the connection from the gateway network manager and
                // see if we can rename the resource...
                context.getGatewayNetworkManager().unregisterConnection(theConnection.getConnectionId(), false, "Updating legacy RemoteSystemId");
                // remoteUpgradeToUuid forces the rename branch below even when the system names
                // agree.
                remoteUpgradeToUuid = true;
                existingResource = theConnection;
                break;
            }
        }

        if (existingResource == null) {
            // Only create resources if this Gateway is the redundancy master
            if (context.getRedundancyManager().isMaster()) {
                try {
                    // No resource found, and we're master, create a pending approval resource
                    existingResource = new IncomingConnectionResource(connectionId.toString(), SecurityStatus.PendingApproval);
                    // If create throws, the error is logged and existingResource still holds the
                    // new PendingApproval config, so the policy evaluation below still runs on it.
                    incomingConnectionHandler.create(connectionId.toResourceName(), existingResource);
                } catch (PushException e) {
                    logger.error("Error creating incoming connection resource '%s'.".formatted(connectionId.getSystemName()), e);
                }
            }
        } else  if (
                    existingResource.getConnectionId() instanceof RemoteSystemIdLegacy ||
                    remoteUpgradeToUuid ||
                    !existingResource.getConnectionId().getSystemName().equals(connectionId.getSystemName())) {
            // This is attempting to attach with a new name or on an upgraded UUID, rename the resource
            try {
                String oldName = existingResource.getConnectionId().toResourceName();
                // A rename keeps the stored security status. Example: an Approved resource stored
                // under old name A, seen now with system name B, is renamed from A to B's resource
                // name and stays Approved, and the map entry under the old id string is dropped
                // because the names differ.
                if (!connectionId.toResourceName().equals(oldName)) {
                    // the name is changing, and the name is the key for the connection in systemNameToRemoteId...
                    systemNameToRemoteId.remove(existingResource.getConnectionId().toString());
                }
                existingResource = new IncomingConnectionResource(connectionId.toString(), existingResource.securityStatus());
                incomingConnectionHandler.renameAndModify(oldName, connectionId.toResourceName(), existingResource);
            } catch (PushException e) {
                logger.error("Error renaming incoming connection resource '%s'.".formatted(connectionId.getSystemName()), e);
            }
        }

        if (existingResource != null) {
            SecurityStatus incomingStatus = existingResource.securityStatus();
            // Unrestricted accepts any status and promotes NotOnWhiteList to Approved;
            // ApprovedOnly accepts only Approved and moves NotOnWhiteList to PendingApproval;
            // SpecifiedList accepts only when the stored system name matches a whitelist entry
            // ignoring case, setting Approved or NotOnWhiteList. Example: under ApprovedOnly a
            // PendingApproval resource yields a SecurityFail reply and no write.
            if (policy == ConnectionSecurityPolicy.Unrestricted) {
                if (incomingStatus == SecurityStatus.NotOnWhiteList) {
                    incomingStatus = SecurityStatus.Approved;
                }
                result = "SecurityOK";
            } else if (policy == ConnectionSecurityPolicy.ApprovedOnly) {
                if (incomingStatus == SecurityStatus.Approved) {
                    result = "SecurityOK";
                } else {
                    if (incomingStatus == SecurityStatus.NotOnWhiteList) {
                        incomingStatus = SecurityStatus.PendingApproval;
                    }
                    result = "SecurityFail:" + String.format(INCOMING_INFO + "The connection must be manually approved before it can be registered", connectionId);
                }
            } else if (policy == ConnectionSecurityPolicy.SpecifiedList) {
                String incomingSystemName = existingResource.getConnectionId().getSystemName();
                List<String> whitelist = generalSettingsResource.getWhitelist()
                        .stream()
                        .filter(s -> s != null && s.equalsIgnoreCase(incomingSystemName))
                        .toList();
                if (!whitelist.isEmpty()) {
                    result = "SecurityOK";
                    incomingStatus = SecurityStatus.Approved;
                } else {
                    result = "SecurityFail:" + String.format(INCOMING_INFO + "This connection was not on the allowed connection list. The connection will not be registered", connectionId);
                    incomingStatus = SecurityStatus.NotOnWhiteList;
                }
            }
            // Only a changed status is written back, under the stored resource name and with the
            // incoming id string.
            if (incomingStatus != existingResource.securityStatus()) {
                try {
                    incomingConnectionHandler.modify(
                            existingResource.getConnectionId().toResourceName(),
                            new IncomingConnectionResource(connectionId.toString(), incomingStatus));
                } catch (PushException e) {
                    logger.error("Error updating incoming connection resource '%s' approval state to '%s'."
                            .formatted(connectionId.toResourceName(), incomingStatus), e);
                }
            }
            // Recorded even when the reply is a failure, so later updates or removals can notify
            // the listener for this id.
            systemNameToRemoteId.put(existingResource.getConnectionId().toString(), existingResource.getConnectionId());
        }

        return result;
    }

    private static String getMetricName(String name) {
        // For a resource named "site-a" the metric name is
        // "gateway-network-incoming.site-a.status".
        return "%s.%s.status".formatted("gateway-network-incoming", name);
    }

    private void addOrUpdateMetric(String name, RemoteSystemId connectionId, SecurityStatus securityStatus) {
        // Unregistering first lets the same name be registered again on an update, replacing the
        // previous health check.
        context.getHealthCheckRegistry().unregister(getMetricName(name));
        context.getHealthCheckRegistry().register(
                getMetricName(name),
                new ConnectionStatusHealthcheck(
                        connectionId,
                        context.getGatewayNetworkManager(),
                        securityStatus.toString()));
    }
}
