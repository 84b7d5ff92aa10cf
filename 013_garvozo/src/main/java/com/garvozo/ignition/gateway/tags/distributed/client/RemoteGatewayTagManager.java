package com.garvozo.ignition.gateway.tags.distributed.client;

import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.tags.api.TagProviderProfileConfig;
import com.garvozo.metro.api.ServerId;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Manages the remote gateway tag providers, each registered gateway has its own {@link RemoteGateway} object to manage
 * its sub-tag providers. {@link RemoteTagProvider} instances are created through the {@link RemoteGateway} of their
 * target server.
 */
public class RemoteGatewayTagManager {
    /**
     * The instance is created lazily under the class lock, so concurrent first calls share a
     * single manager.
     */
    private static class InstanceHolder {
        private static RemoteGatewayTagManager INSTANCE; // will be assigned null

        private static synchronized RemoteGatewayTagManager getOrCreate() {
            if (INSTANCE == null) {
                INSTANCE = new RemoteGatewayTagManager();
            }
            return INSTANCE;
        }
    }

    /**
     * Settings with a blank server name all share this gateway; it has no server or context, so
     * its providers can never start remote services.
     */
    private final static RemoteGateway ERRORED_GATEWAY = new RemoteGateway(null, null);
    private final Map<ServerId, RemoteGateway> serverIdToGateways = Collections.synchronizedMap(new HashMap<>());

    public static RemoteGatewayTagManager get() {
        return InstanceHolder.getOrCreate();
    }


    private RemoteGatewayTagManager() {
    }

    public RemoteTagProvider create(GatewayContext context, String name, RemoteTagProviderSettings settings, TagProviderProfileConfig config) {
        RemoteGateway gw;
        if(StringUtils.isBlank(settings.serverName())) {
            gw= ERRORED_GATEWAY;
        }
        else {
            ServerId remoteServerId = ServerId.fromString(settings.serverName());
            // One RemoteGateway per server id, shared by every provider that targets that server.
            gw = serverIdToGateways.computeIfAbsent(remoteServerId, (serverId) -> new RemoteGateway(context, serverId));
        }
        return gw.create(name, settings, config);
    }
}
