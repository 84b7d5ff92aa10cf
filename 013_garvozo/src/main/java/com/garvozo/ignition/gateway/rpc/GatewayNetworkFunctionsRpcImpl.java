/*
 * Lists the names of servers known to the gateway network manager, optionally only those currently
 * connected.
 */
package com.garvozo.ignition.gateway.rpc;

import com.garvozo.ignition.common.rpc.impl.GatewayNetworkFunctionsRpc;
import com.garvozo.ignition.gateway.gan.GatewayNetworkManager;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.rpc.RpcDelegate.RunsOnClient;
import com.garvozo.metro.api.ServerId;
import com.garvozo.metro.api.ServerState;

import java.util.List;

@RunsOnClient(clientPermissionId = "unrestricted")
public class GatewayNetworkFunctionsRpcImpl implements GatewayNetworkFunctionsRpc {

  private final GatewayContext context;

  public GatewayNetworkFunctionsRpcImpl(GatewayContext context) {
    this.context = context;
  }


  /**
   * With getRunningOnly false every known server is returned; with true only those whose state is
   * Connected, so three known servers with one connected yield one name or three.
   */
  public List<String> getRemoteServers(boolean getRunningOnly) {
    List<ServerId> allServers = context.getGatewayNetworkManager().getKnownServers();
    // Held in a local so the filter lambda can look up each server's state.
    GatewayNetworkManager networkManager = context.getGatewayNetworkManager();
    return allServers.stream()
        .filter(s -> (!getRunningOnly || networkManager.getServer(s).getState() == ServerState.Connected))
        .map(ServerId::toString)
        .toList();
  }

}
