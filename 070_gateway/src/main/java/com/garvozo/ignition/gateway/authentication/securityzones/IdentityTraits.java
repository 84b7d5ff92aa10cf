/*
 * Holds the traits that describe one incoming connection as a property set keyed by the
 * CommonIdentityTraits descriptors, so zone predicates can be checked against its values. Values
 * are filled through the fluent Builder. Its scope methods OR bits into a single SCOPE integer
 * instead of replacing it.
 */
package com.garvozo.ignition.gateway.authentication.securityzones;

import com.garvozo.ignition.common.config.BasicPropertySet;

import org.jspecify.annotations.Nullable;

public class IdentityTraits extends BasicPropertySet {

    public @Nullable String getIpAddress() {
        // Null when no IP address was set.
        return get(CommonIdentityTraits.IP_ADDR);
    }

    public boolean isSecure() {
        // An unset IS_SECURE reads as false.
        return getNonNull(CommonIdentityTraits.IS_SECURE, false);
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        /**
         * build hands out this same instance rather than a copy, so calls made on the builder
         * afterwards still change the returned traits.
         */
        private IdentityTraits ret;

        private Builder() {
            ret = new IdentityTraits();
        }

        public Builder ipAddress(final String value) {
            ret.set(CommonIdentityTraits.IP_ADDR, value);
            return this;
        }

        public Builder gatewayName(final String value) {
            ret.set(CommonIdentityTraits.GW_NAME, value);
            return this;
        }

        public Builder hostName(final String value) {
            ret.set(CommonIdentityTraits.HOST_NAME, value);
            return this;
        }

        public Builder isSecure(final boolean value) {
            ret.set(CommonIdentityTraits.IS_SECURE, value);
            return this;
        }

        public Builder sourceMethod(final String value) {
            ret.set(CommonIdentityTraits.METHOD_ID, value);
            return this;
        }

        protected Integer newScope(final int scope) {
            // Starts from 0 when no scope is set yet. Calling gatewayScope then clientScope gives
            // 0|1 = 1, then 1|4 = 5, and repeating a scope leaves the value unchanged.
            return ret.getOrElse(CommonIdentityTraits.SCOPE, 0) | scope;
        }

        public Builder gatewayScope() {
            ret.set(CommonIdentityTraits.SCOPE, newScope(1));
            return this;
        }

        public Builder clientScope() {
            ret.set(CommonIdentityTraits.SCOPE, newScope(4));
            return this;
        }

        public Builder designerScope() {
            ret.set(CommonIdentityTraits.SCOPE, newScope(2));
            return this;
        }

        public Builder isDirect(final boolean value) {
            ret.set(CommonIdentityTraits.DIRECT_CONNECTION, value);
            return this;
        }

        public IdentityTraits build() {
            return ret;
        }
    }

}
