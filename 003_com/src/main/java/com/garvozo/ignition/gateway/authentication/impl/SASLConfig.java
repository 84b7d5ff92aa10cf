/*
 * Holds an immutable set of optional SASL bind settings: mechanism, realm, quality of protection,
 * strength and mutual authentication. You create it with the fluent Builder returned by builder().
 * The constructor is private, so build() is the only way to make an instance. build() passes the
 * builder's current values into final fields, so later setter calls on the same builder do not
 * change a config that is already built. Any field may be null, and each getter wraps it in an
 * Optional so callers can skip unset values.
 */
package com.garvozo.ignition.gateway.authentication.impl;

import java.util.Optional;

public class SASLConfig {

    private final String mechanism;
    private final String realm;
    private final String qualityOfProtection;
    private final String protectionStrength;
    /**
     * Boxed so that null can mean unset, which applySaslSettings treats the same as false.
     */
    private final Boolean mutualAuthentication;

    private SASLConfig(
            String mechanism,
            String realm,
            String qualityOfProtection,
            String protectionStrength,
            Boolean mutualAuthentication) {
        this.mechanism = mechanism;
        this.realm = realm;
        this.qualityOfProtection = qualityOfProtection;
        this.protectionStrength = protectionStrength;
        this.mutualAuthentication = mutualAuthentication;
    }

    public Optional<String> getMechanism() {
        return Optional.ofNullable(mechanism);
    }

    public Optional<String> getRealm() {
        return Optional.ofNullable(realm);
    }

    public Optional<String> getQualityOfProtection() {
        return Optional.ofNullable(qualityOfProtection);
    }

    public Optional<String> getProtectionStrength() {
        return Optional.ofNullable(protectionStrength);
    }

    public Optional<Boolean> getMutualAuthentication() {
        return Optional.ofNullable(mutualAuthentication);
    }

    /**
     * A mutable, unsynchronized accumulator. Each setter returns this so calls chain, and any
     * field never set stays null in the built config.
     */
    public static class Builder {
        private String mechanism;
        private String realm;
        private String qualityOfProtection;
        private String protectionStrength;
        private Boolean mutualAuthentication;

        private Builder() {}

        public Builder setMechanism(String mechanism) {
            this.mechanism = mechanism;
            return this;
        }

        public Builder setRealm(String realm) {
            this.realm = realm;
            return this;
        }

        public Builder setQualityOfProtection(String qualityOfProtection) {
            this.qualityOfProtection = qualityOfProtection;
            return this;
        }

        public Builder setProtectionStrength(String protectionStrength) {
            this.protectionStrength = protectionStrength;
            return this;
        }

        public Builder setMutualAuthentication(Boolean mutualAuthentication) {
            this.mutualAuthentication = mutualAuthentication;
            return this;
        }

        public SASLConfig build() {
            return new SASLConfig(
                    mechanism,
                    realm,
                    qualityOfProtection,
                    protectionStrength,
                    mutualAuthentication);
        }
    }

    public static Builder builder() {
        return new Builder();
    }
}
