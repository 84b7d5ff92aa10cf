/*
 * Serves the gateway's OPC connections as JSON at the /opc route, limited to the status section.
 * The handler seeds an empty servers array, then appends one object per connection. Each object
 * holds the connection's name, a localized type name and its state, plus exception data when the
 * connection is faulted or a connection time when it is connected.
 */
package com.garvozo.ignition.gateway.web.pages.status.routes;

import com.google.common.collect.Lists;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.dataroutes.RequestContext;
import com.garvozo.ignition.gateway.dataroutes.RouteGroup;
import com.garvozo.ignition.gateway.dataroutes.WicketAccessControl;
import com.garvozo.ignition.gateway.model.ExtensionPointType;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.opc.OpcConnection;
import com.garvozo.ignition.gateway.web.components.react.ExceptionData;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class OpcRoutes {

    public void mount(RouteGroup routes) {
        routes.newRoute("/opc")
            .handler(this::getOpcConnections)
            .type("application/json")
            .restrict(WicketAccessControl.STATUS_SECTION)
            .mount();
    }

    private JSONObject getOpcConnections(RequestContext request, HttpServletResponse response)
        throws JSONException, IOException {

        JSONObject servers = new JSONObject();

        // Seeding an empty list keeps servers present as an array even when there are no
        // connections; append then adds each entry to that same array.
        servers.put("servers", Lists.newArrayList());

        // The connections come from the static gateway instance, while the type lookup in toJson
        // uses the request's context.
        for (OpcConnection connection : IgnitionGateway.get().getOpcManager().getConnections()) {
            servers.append("servers", toJson(request.getGatewayContext(), connection));
        }
        return servers;
    }

    private JSONObject toJson(GatewayContext context, OpcConnection connection)
        throws JSONException {
        JSONObject json = new JSONObject();

        OpcConnection.State state = connection.getState();
        // A connection type with no registered extension point is shown as N/A instead of a
        // localized bundle name.
        ExtensionPointType type = context.getOpcManager().getExtensionPoint(connection.getType());
        String typeName = type != null ? BundleUtil.get().getString(type.getName()) : "N/A";
        json.put("name", connection.getName())
            .put("type", typeName)
            .put("state", state);
        // Only one of the two optional keys can appear, because the state cannot be both FAULTED
        // and CONNECTED.
        if (OpcConnection.State.FAULTED.equals(state)) {
            json.put("exception", new ExceptionData(connection.getFault()));
        }
        if (OpcConnection.State.CONNECTED.equals(state)) {
            json.put("connectionTime", connection.getConnectionTimestamp());
        }
        return json;
    }

}
