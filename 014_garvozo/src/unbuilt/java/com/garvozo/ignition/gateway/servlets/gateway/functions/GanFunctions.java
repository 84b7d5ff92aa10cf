/*
 * Lists the servers known to the gateway area network manager as strings. Callers can choose to
 * keep only the servers whose current state is Connected.
 */
package com.garvozo.ignition.gateway.servlets.gateway.functions;

import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.servlets.gateway.AbstractGatewayFunction;
import com.garvozo.ignition.gateway.servlets.gateway.GatewayFunction;
import com.garvozo.metro.api.ServerId;
import com.garvozo.metro.api.ServerState;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpSession;

public class GanFunctions extends AbstractGatewayFunction {

    @GatewayFunction
    public List<String> getRemoteServers(GatewayContext context, HttpSession session, String projectName, boolean getRunningOnly) {
        List<ServerId> allServers = context.getGatewayAreaNetworkManager().getKnownServers();
        // The list is presized to the full server count, even when filtering keeps fewer.
        List<String> stringServers = new ArrayList<>(allServers.size());

        if (getRunningOnly) {
            for (ServerId server : allServers) {
                // Each server is looked up again by id to read its current state, and any state
                // other than Connected leaves it out.
                ServerState state = context.getGatewayAreaNetworkManager().getServer(server).getState();
                if (ServerState.Connected == state) {
                    stringServers.add(server.toString());
                }
            }
        } else {
            allServers.forEach(serverId -> stringServers.add(serverId.toString()));
        }
        return stringServers;
    }
}
