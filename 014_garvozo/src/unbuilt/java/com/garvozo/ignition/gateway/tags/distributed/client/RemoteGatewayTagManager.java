/*
 * Singleton that keeps one RemoteGateway per remote server id, created on first use, and sends
 * provider creation to it; settings with a blank server all go to one shared gateway built with no
 * context or server id.
 */
package com.garvozo.ignition.gateway.tags.distributed.client;

import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.metro.api.ServerId;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class RemoteGatewayTagManager {
	private static final RemoteGatewayTagManager INSTANCE = new RemoteGatewayTagManager();

	private Map<ServerId, RemoteGateway> gateways = new HashMap<>();
	RemoteGateway erroredGateway = new RemoteGateway(null, null);

	public static RemoteGatewayTagManager get() {
		return INSTANCE;
	}

	public RemoteTagProvider create(GatewayContext context, String name, RemoteTagProviderSettings settings) {
		// A null, empty or whitespace-only server gives a null id. For example, a server of "  "
		// is blank, so the provider lands on erroredGateway.
		ServerId remoteId = StringUtils.isBlank(settings.getServer()) ? null : ServerId.fromString(settings.getServer());
		RemoteGateway gw = remoteId == null ?
			erroredGateway :
			gateways.computeIfAbsent(remoteId, id -> new RemoteGateway(context, id));

		return gw.create(name, settings);
	}
}
