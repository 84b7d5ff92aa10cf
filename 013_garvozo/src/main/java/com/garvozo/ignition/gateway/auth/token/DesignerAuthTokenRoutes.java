package com.garvozo.ignition.gateway.auth.token;

import com.garvozo.ignition.gateway.IgnitionGateway;

/**
 * The {@link AuthTokenRoutes} of the Designer's remembered logins, kept by the gateway's
 * {@link DesignerAuthTokenManager}. Mounted in the designer route group.
 */
public class DesignerAuthTokenRoutes extends PlatformAuthTokenRoutes {

    @Override
    protected AuthTokenManager<PlatformAuthTokenRecord, ?, ?> getAuthTokenManager() {
        // Fetched from the gateway on each call rather than held, so the routes use whatever
        // manager the gateway returns at that time.
        return IgnitionGateway.get().getDesignerAuthTokenManager();
    }
}
