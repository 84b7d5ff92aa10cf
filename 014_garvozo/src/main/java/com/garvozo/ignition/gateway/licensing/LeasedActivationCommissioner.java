/*
 * Supplies the collaborators that the leased-activation config and protocol code read through the
 * two context interfaces, for use while commissioning. Instances come only from the nested
 * Builder. Its chained setters collect values, and build() rejects any null before it calls the
 * private constructor. After that, the instance just hands the stored values back. getSid always
 * returns empty, and getSystemDetails builds fresh telemetry on each call.
 */
package com.garvozo.ignition.gateway.licensing;

import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.TelemetryCore;
import com.garvozo.ignition.gateway.commissioning.CommissioningContext;
import com.garvozo.ignition.gateway.licensing.activation.leased.protocol.api.LeasedActivation;
import com.garvozo.ignition.gateway.model.TelemetryManager;

import java.nio.file.Path;
import java.time.Clock;
import java.util.Objects;
import java.util.Optional;
import java.util.Random;

import org.jose4j.jwk.PublicJsonWebKey;

/**
 * One object serves both contexts. The config interface's default methods locate, read and write
 * config.json through getPathToDataDir, getGson and getLog, so those three values must be set
 * here.
 */
public class LeasedActivationCommissioner implements LeasedActivationConfigContext, LeasedActivationProtocolContext {
    /**
     * Every field is final and is assigned once in the constructor. Because build() checks them
     * all, none of them is ever null.
     */
    private final String licenseKey;
    private final PublicJsonWebKey authKey;
    private final PublicJsonWebKey authorityVerificationKey;
    private final Random random;
    private final LeasedActivation leasedActivation;
    private final Clock clock;
    private final LoggerEx log;
    private final Gson gson;
    private final Path pathToDataDir;

    /**
     * Private, so Builder.build() is the only way to create an instance and its null checks cannot
     * be bypassed.
     */
    private LeasedActivationCommissioner(
        String licenseKey,
        PublicJsonWebKey authKey,
        PublicJsonWebKey authorityVerificationKey,
        Random random,
        LeasedActivation leasedActivation,
        Clock clock,
        LoggerEx log,
        Gson gson,
        Path pathToDataDir
    ) {
        this.licenseKey = licenseKey;
        this.authKey = authKey;
        this.authorityVerificationKey = authorityVerificationKey;
        this.random = random;
        this.leasedActivation = leasedActivation;
        this.clock = clock;
        this.log = log;
        this.gson = gson;
        this.pathToDataDir = pathToDataDir;
    }

    @Override
    public String getLicenseKey() {
        return licenseKey;
    }

    @Override
    public PublicJsonWebKey getAuthKey() {
        return authKey;
    }

    @Override
    public PublicJsonWebKey getAuthorityVerificationKey() {
        return authorityVerificationKey;
    }

    @Override
    public Random getRandom() {
        return random;
    }

    @Override
    public LeasedActivation getLeasedActivation() {
        return leasedActivation;
    }

    @Override
    public Optional<String> getSid() {
        // Commissioning doesn't provide an SID.
        return Optional.empty();
    }

    @Override
    public Clock getClock() {
        return clock;
    }

    @Override
    public JsonObject getSystemDetails() {
        // A new TelemetryCore is created on each call, so contributors from earlier calls are not
        // carried over.
        TelemetryManager telemetry = new TelemetryCore();

        // If the commissioning context reports no version, no contributor is added and the data
        // comes from a bare TelemetryCore.
        CommissioningContext
            .get()
            .getIgnitionVersion()
            .ifPresent((version) -> {
                telemetry.addTelemetryContributor(
                    TelemetryManager
                        .newBuilder()
                        .path("ignition")
                        .add("version", version::toParseableString)
                        .build()
                );
            });

        return telemetry.getTelemetryData();
    }

    @Override
    public LoggerEx getLog() {
        return log;
    }

    @Override
    public Gson getGson() {
        return gson;
    }

    @Override
    public Path getPathToDataDir() {
        return pathToDataDir;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private String licenseKey;
        private PublicJsonWebKey authKey;
        private PublicJsonWebKey authorityVerificationKey;
        private Random random;
        private LeasedActivation leasedActivation;
        private Clock clock;
        private LoggerEx log;
        private Gson gson;
        private Path pathToDataDir;

        /**
         * Private, so callers must start from LeasedActivationCommissioner.builder().
         */
        private Builder() {}

        /**
         * Overwrites both the license key and the auth key, so call order matters. A later
         * setLicenseKey or setAuthKey wins over this call, and this call wipes out earlier ones. A
         * null config clears both, which makes build() fail unless they are set again.
         */
        public Builder setConfig(LeasedActivationStrategyConfig.LeasedLicenseConfig config) {
            String licenseKey;
            PublicJsonWebKey authKey;
            if (config == null) {
                licenseKey = null;
                authKey = null;
            } else {
                licenseKey = config.getLicenseKey();
                // The config's activation token becomes the auth key.
                authKey = config.getActivationToken();
            }

            return setLicenseKey(licenseKey)
                .setAuthKey(authKey);
        }

        public Builder setLicenseKey(String licenseKey) {
            this.licenseKey = licenseKey;
            return this;
        }

        public Builder setAuthKey(PublicJsonWebKey authKey) {
            this.authKey = authKey;
            return this;
        }

        public Builder setAuthorityVerificationKey(PublicJsonWebKey authorityVerificationKey) {
            this.authorityVerificationKey = authorityVerificationKey;
            return this;
        }

        public Builder setRandom(Random random) {
            this.random = random;
            return this;
        }

        public Builder setLeasedActivation(LeasedActivation leasedActivation) {
            this.leasedActivation = leasedActivation;
            return this;
        }

        public Builder setClock(Clock clock) {
            this.clock = clock;
            return this;
        }

        public Builder setLog(LoggerEx log) {
            this.log = log;
            return this;
        }

        public Builder setGson(Gson gson) {
            this.gson = gson;
            return this;
        }

        public Builder setPathToDataDir(Path pathToDataDir) {
            this.pathToDataDir = pathToDataDir;
            return this;
        }

        /**
         * Checks run in this order, and the first null throws NullPointerException with its
         * message. For example, if only the clock is missing, build() throws "Clock must be set".
         * The builder keeps its values, so build() can be called again.
         */
        public LeasedActivationCommissioner build() {
            Objects.requireNonNull(licenseKey, "License key must be set");
            Objects.requireNonNull(authKey, "Auth key must be set");
            Objects.requireNonNull(authorityVerificationKey, "Authority verification key must be set");
            Objects.requireNonNull(random, "Random must be set");
            Objects.requireNonNull(leasedActivation, "LeasedActivation must be set");
            Objects.requireNonNull(clock, "Clock must be set");
            Objects.requireNonNull(log, "Log must be set");
            Objects.requireNonNull(gson, "Gson must be set");
            Objects.requireNonNull(pathToDataDir, "Path to data directory must be set");

            return new LeasedActivationCommissioner(
                licenseKey,
                authKey,
                authorityVerificationKey,
                random,
                leasedActivation,
                clock,
                log,
                gson,
                pathToDataDir
            );
        }
    }
}
