package com.garvozo.ignition.gateway.auth.token;

import com.garvozo.ignition.gateway.model.GatewaySystemProperties;
import com.garvozo.ignition.gateway.model.SystemPropertiesManager;

import java.util.Optional;

/**
 * Keeps the auth tokens of the Designer's identity provider logins, so that a Designer can log in
 * again with its token instead of going through the identity provider. A token expires after
 * {@link GatewaySystemProperties#DesignerAuthTokenInactivityTimeout} minutes without use and,
 * when {@link GatewaySystemProperties#DesignerAuthTokenTimeToLive} is above zero, that many
 * minutes after it was created.
 */
public class DesignerAuthTokenManager
    extends LocalAuthTokenManager<PlatformAuthTokenRecord, PlatformAuthTokenRecord.Builder> {

    /**
     * The label for this manager's token type in its metrics.
     */
    private static final String TYPE_METRIC_NAME = "designer";

    /**
     * Private, so instances are made only through builder().
     */
    private DesignerAuthTokenManager(
        AuthTokenManager.Context context,
        AuthTokenManager.Config config,
        AuthTokenRecordStore<PlatformAuthTokenRecord> authTokenRecordStore) {
        super(context, config, authTokenRecordStore);
    }

    @Override
    protected String getTypeMetricName() {
        return TYPE_METRIC_NAME;
    }

    @Override
    protected PlatformAuthTokenRecord.Builder builder(PlatformAuthTokenRecord authTokenRecord) {
        return PlatformAuthTokenRecord.builder(authTokenRecord);
    }

    /**
     * Read from the gateway's system properties on every call, so a changed setting applies to
     * the records already kept. A missing value counts as zero, which turns that timeout off.
     */
    @Override
    protected TimeoutSettings getTimeoutSettings(PlatformAuthTokenRecord authTokenRecord) {
        SystemPropertiesManager systemPropertiesManager = getContext().getGatewayContext().getSystemPropertiesManager();

        // The property value can be null. Unboxing it into a long without the default would throw
        // NullPointerException.
        long inactivityTimeout = Optional.ofNullable(
            systemPropertiesManager.getPropertyValue(GatewaySystemProperties.DesignerAuthTokenInactivityTimeout)
        ).orElse(0L);
        long timeToLive = Optional.ofNullable(
            systemPropertiesManager.getPropertyValue(GatewaySystemProperties.DesignerAuthTokenTimeToLive)
        ).orElse(0L);

        // The record argument is not read, so every Designer record gets the same settings. The
        // values are in minutes, per the class description.
        return new ImmutableTimeoutSettings(inactivityTimeout, timeToLive);
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder extends LocalAuthTokenManager.Builder<
        PlatformAuthTokenRecord,
        PlatformAuthTokenRecord.Builder,
        DesignerAuthTokenManager,
        Builder> {

        /**
         * Only reachable through DesignerAuthTokenManager.builder().
         */
        private Builder() {
        }

        @Override
        protected Builder doGetThis() {
            return this;
        }

        @Override
        protected DesignerAuthTokenManager build(
            AuthTokenManager.Context context,
            AuthTokenManager.Config config,
            AuthTokenRecordStore<PlatformAuthTokenRecord> authTokenRecordStore) {
            return new DesignerAuthTokenManager(context, config, authTokenRecordStore);
        }
    }
}
