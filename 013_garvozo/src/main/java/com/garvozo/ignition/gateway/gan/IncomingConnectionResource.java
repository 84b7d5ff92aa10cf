/*
 * Describes a gateway-network incoming connection as a config resource made of an id string and a
 * security status, registered with the config system through META. Listing does not read from the
 * configuration manager. ListIncomingConnections pulls the decoded resources from the gateway
 * network manager's incoming connections handler. It drops the entry for the local gateway and any
 * entry whose id cannot be parsed. The route delegate removes the create, rename and modify
 * capabilities, so the API offers none of those three operations for this type.
 */
package com.garvozo.ignition.gateway.gan;

import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceType;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.config.ConfigurationManager;
import com.garvozo.ignition.gateway.config.DecodedResource;
import com.garvozo.ignition.gateway.config.ResourceRouteDelegate;
import com.garvozo.ignition.gateway.config.ResourceTypeMeta;
import com.garvozo.ignition.gateway.config.actions.ResourceAction;
import com.garvozo.metro.api.RemoteSystemId;

import java.util.List;

import org.jspecify.annotations.NonNull;

public record IncomingConnectionResource(String connectionId, SecurityStatus securityStatus) {

    /**
     * Used both as the resource type id and as the prefix of the status health-check key in META.
     */
    public static final String INCOMING_CONNECTIONS = "gateway-network-incoming";

    public enum SecurityStatus {
        PendingApproval,
        Approved,
        NotOnWhiteList
    }

    /**
     * A null connectionId is rejected, and a null status is replaced with PendingApproval, so
     * securityStatus() never returns null.
     */
    public IncomingConnectionResource {
        if (connectionId == null) {
            throw new IllegalArgumentException("ConnectionID cannot be null");
        }

        if (securityStatus == null) {
            securityStatus = SecurityStatus.PendingApproval;
        }
    }

    /**
     * Parses the stored string again on every call, and isConnectionToSelf catches any exception
     * this parse throws.
     */
    public RemoteSystemId getConnectionId() {
        return RemoteSystemId.parse(connectionId());
    }

    /**
     * Must stay above META, because static fields initialize in textual order and META reads this
     * value while it is built.
     */
    public static final ResourceType RESOURCE_TYPE = new ResourceType("ignition", INCOMING_CONNECTIONS);
    
    public static final ResourceTypeMeta<IncomingConnectionResource> META =
            ResourceTypeMeta.newBuilder(IncomingConnectionResource.class)
                    .resourceType(RESOURCE_TYPE)
                    .buildActionSet(actions -> {
                        actions.listResources(new ListIncomingConnections());
                    })
                    .buildRouteDelegate(routes -> routes
                            .buildCapabilitySet(caps -> {
                                // With these three capabilities removed, the API cannot create,
                                // rename or modify incoming connections of this type.
                                caps.remove(ResourceRouteDelegate.ApiCapability.Create_Resource);
                                caps.remove(ResourceRouteDelegate.ApiCapability.Rename_Resource);
                                caps.remove(ResourceRouteDelegate.ApiCapability.Modify_Resource);
                            })
                            .configSchema(IncomingConnectionResource.class)
                            .openApiGroupName("Ignition Platform")
                            .openApiTagName("config-gateway-network"))
                    .buildStatusDelegate(statuses -> statuses
                            .instanceHealthCheck("status", INCOMING_CONNECTIONS + ".%s.status")
                    )
                    .categoryNameKey("Resources.IncomingConnections")
                    .buildEntityDelegate(b -> b
                            .includeInSectionOverview(true)
                            .includeInDiagnosticsOverview(true)
                    )
                    .iconPath("/res/sys/icons/gw-network.svg")
                    .allowRestoreDisable(false)
                    .build();

    private static class ListIncomingConnections implements ResourceAction.ListResources {
        @Override
        public @NonNull List<Resource> getResourcesOfType(ConfigurationManager manager, ResourceType type) {
            // The manager and type arguments are unused, and the list comes from the live incoming
            // connections handler instead.
            return IgnitionGateway.get().getGatewayNetworkManager().getIncomingConnectionsHandler().getResources()
                                  .stream()
                                  .filter(this::isConnectionToSelf)
                                  .map(DecodedResource::resource)
                                  .toList();
        }

        private boolean isConnectionToSelf(DecodedResource<IncomingConnectionResource> deserializedResource) {
            // Getting the uuid from the connectionId can throw!  Filter them out - and pray they're not me!
            try {
                // Returns true, and so keeps the entry, only when the parsed id differs from the
                // local GAN UUID; any exception returns false and drops the entry.
                return !deserializedResource.config().getConnectionId().id.equals(WSChannelManager.getLocalGanUuid());
            } catch (Exception ex) {
                return false;
            }
        }
    }

}
