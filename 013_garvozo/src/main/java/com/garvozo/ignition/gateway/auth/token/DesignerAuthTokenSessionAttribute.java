package com.garvozo.ignition.gateway.auth.token;

import com.garvozo.ignition.gateway.IgnitionGateway;

/**
 * The auth token attribute of a Designer session, whose record the gateway's
 * {@link DesignerAuthTokenManager} keeps.
 */
public class DesignerAuthTokenSessionAttribute extends AuthTokenSessionAttribute<
    PlatformAuthTokenRecord,
    PlatformAuthTokenRecord.Builder,
    AuthTokenRecord.ChangeEvent.Context<PlatformAuthTokenRecord>,
    DesignerAuthTokenManager> {

    public DesignerAuthTokenSessionAttribute(AuthTokenRecord.Id authTokenRecordId) {
        super(authTokenRecordId);
    }

    @Override
    public DesignerAuthTokenManager getAuthTokenManager() {
        // Only the record id is kept in the attribute. The manager is fetched from the gateway
        // each time it is needed.
        return IgnitionGateway.get().getDesignerAuthTokenManager();
    }
}
