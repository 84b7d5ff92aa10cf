/*
 * On cloud editions, finds the cloud platform the gateway runs on, builds a matching proxy off the
 * calling thread, verifies the license through it, and exposes the license, an entity and
 * environment details only after that check passes. Startup first moves the platform marker file
 * from the old local directory into the transient directory. It then reads any persisted platform
 * type and hands it to detection; with none, AWS is probed before Azure. Detection also replaces
 * cloudLicense, the completion stage stores cloudProxy, and a later stage verifies and persists
 * the platform type, so licenseValid stays false until that chain finishes.
 */
package com.garvozo.ignition.gateway.licensing;

import com.garvozo.ignition.common.licensing.License;
import com.garvozo.ignition.common.model.PlatformEdition;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.licensing.cloud.AwsProxy;
import com.garvozo.ignition.gateway.licensing.cloud.AzureProxy;
import com.garvozo.ignition.gateway.licensing.cloud.CloudLicense;
import com.garvozo.ignition.gateway.licensing.cloud.CloudLicenseUtils;
import com.garvozo.ignition.gateway.licensing.cloud.CloudPlatform;
import com.garvozo.ignition.gateway.licensing.cloud.CloudProxy;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.entity.Entity;
import com.garvozo.ignition.gateway.model.entity.EntityBuilder;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

import org.jspecify.annotations.Nullable;

/**
 * Cloud activation strategy. Relies on the detection of a cloud provider and acts as a fronting
 * proxy, supplying access to the necessary detail information through the platform specific
 * implementations.
 */
public class CloudActivationStrategy extends AbstractActivationStrategy {

    private static final LoggerEx log = new LoggerEx.Builder().build("gateway.LicenseManager");

    private @Nullable CloudProxy cloudProxy;

    private License cloudLicense;
    /**
     * Written by the asynchronous startup chain and read by the getters on other threads; volatile
     * makes the verification result visible to them.
     */
    private volatile boolean licenseValid;

    private final GatewayContext context;
    private final Path cloudPlatformFilePath;
    private final Path pathToPlatformTransientDir;

    /**
     * Package-private; the Builder checks that both arguments are non-null before calling this.
     */
    CloudActivationStrategy(GatewayContext context, Path pathToPlatformTransientDir) {
        this.context = context;
        cloudPlatformFilePath = pathToPlatformTransientDir.resolve(".cloud-platform");
        this.pathToPlatformTransientDir = pathToPlatformTransientDir;
    }

    protected void onStartup() {
        if (!PlatformEdition.isCloud()) {
            return; // not a cloud edition, nothing to do
        }

        final Path oldCloudPlatformFile = context.getSystemManager().getLocalDir().toPath().resolve(".cloud-platform");
        // Migration only happens when nothing exists at the new location yet, so an existing
        // marker there is never overwritten.
        if (Files.notExists(cloudPlatformFilePath) && Files.isRegularFile(oldCloudPlatformFile)) {
            // migrate file to new location
            try {
                // The transient directory may not exist yet, and the move would fail without its
                // parent.
                Files.createDirectories(cloudPlatformFilePath.getParent());
                Files.move(oldCloudPlatformFile, cloudPlatformFilePath);
            } catch (IOException e) {
                // The failure is only logged, and startup continues with the platform read and
                // detection.
                log.error("Failed to move the %s file to the new location".formatted(".cloud-platform"), e);
            }
        }

        // attempt to read cloud platform identifying info from disk
        Optional<CloudPlatform> cloudPlatform = CloudLicenseUtils.readCloudPlatformType(pathToPlatformTransientDir);

        // start up the cloud platform proxy either using identifying info from disk or through re-detection
        detectEnvironment(cloudPlatform.orElse(null))
            .whenComplete((proxy, e) -> {
                // A null exception only means detection did not throw; the proxy may still be null
                // if no environment matched.
                if (e == null) {
                    cloudProxy = proxy;

                    // The warning is limited to the case where no platform type was persisted and
                    // both probes found nothing.
                    if (proxy == null && cloudPlatform.isEmpty())
                        log.warn("Failed to detect an available cloud license handler");
                }
                else {
                    // The stage returned by whenComplete also completes exceptionally here, so the
                    // thenRun action below is skipped and licenseValid stays false.
                    log.error("Error detecting Cloud edition environment", e);
                }
            })
            .thenRun(() -> {
                // now that we have a potential cloud handler, we verify the license
                verify();

                // The platform type is persisted only after a successful check, so a later startup
                // takes the switch branch instead of probing.
                if (licenseValid) {
                    if (cloudProxy != null) {
                        CloudLicenseUtils.maybeWriteCloudPlatformType(pathToPlatformTransientDir, cloudProxy.getCloudPlatform());
                    }
                    else {
                        log.warn("No cloud proxy available to write platform type");
                    }
                }
            });
    }

    /**
     * supplyAsync with no executor runs on the common fork-join pool; the future holds null when
     * no proxy could be created.
     */
    private CompletableFuture<? extends CloudProxy> detectEnvironment(@Nullable CloudPlatform cloudPlatform) {
        return CompletableFuture.supplyAsync(() -> {
            CloudProxy proxy = null;

            // pre-create our license without a vendor id
            cloudLicense = new CloudLicense(null);

            if (cloudPlatform == null) {
                // platform detection has not run, we'll try to figure things out
                log.debug("No cloud platform identifier found, attempting environment detection...");

                // AWS is checked first; Azure is probed only when the AWS check returns null.
                proxy = attemptAwsEnvironmentDetection();

                if (proxy == null) {
                    proxy = attemptAzureEnvironmentDetection();
                }
            }
            else {
                // persisted cloud platform info was found, set up proxy accordingly
                switch (cloudPlatform) {
                    case AWS -> {
                        log.debug("Creating an AWS proxy based on specified cloud platform identifier");
                        proxy = setupAwsProxy();
                    }
                    // Any platform value without a case here leaves proxy null, which verify then
                    // treats as an invalid license.
                    case Azure -> {
                            log.debug("Creating an Azure proxy based on specified cloud platform identifier");
                            proxy = setupAzureProxy();
                        }

                }
            }

            return proxy;
        });
    }

    /**
     * Nothing is released, and a detection still running is not cancelled.
     */
    protected void onShutdown() {
        // no op
    }

    public Collection<License> getLicenses() {
        // The cached cloudLicense is returned only while the last verification succeeded;
        // otherwise the list is empty.
        return licenseValid ? List.of(cloudLicense) : List.of();
    }

    @Override
    public void contributeLicenseDetails(LicenseDetailCollection.Builder builder) {
        if (licenseValid) {
            builder.addLicense(cloudLicense);
        }
    }

    @Override
    public Stream<Entity> getEntities() {
        if (!licenseValid) {
            return Stream.empty();
        }

        // The enablement supplier rereads the volatile flag on each call instead of capturing its
        // current value.
        return Stream.of(
            new EntityBuilder("Cloud License")
                .enablement(() -> licenseValid)
                .build()
        );
    }

    private void verify() {
        // Short-circuit evaluation means a missing proxy counts as invalid without any call to
        // verifyLicense.
        licenseValid = cloudProxy != null && cloudProxy.verifyLicense();

        if (!licenseValid) {
            log.debug("Could not verify cloud license, unable to contribute license details");
        }
    }

    Map<String, String> getCloudEnvironmentDetails() {
        // LinkedHashMap keeps details in the order the proxy adds them; without a proxy the map
        // stays empty.
        Map<String, String> details = new LinkedHashMap<>(2);

        if (cloudProxy != null) {
            cloudProxy.contributeEnvironmentDetails(details);
        }

        return details;
    }

    private @Nullable AwsProxy attemptAwsEnvironmentDetection() {
        // check to see if we're an AWS instance
        if (AwsProxy.detectEc2Instance()) {
            return setupAwsProxy();
        }

        return null;
    }

    private AwsProxy setupAwsProxy() {
        // set up our AWS Proxy
        AwsProxy proxy = new AwsProxy();

        // The vendor id comes from the new proxy and replaces the license pre-created without one.
        cloudLicense = new CloudLicense(proxy.getVendorId());

        return proxy;
    }

    private @Nullable AzureProxy attemptAzureEnvironmentDetection () {
        if (AzureProxy.detectAzureInstance()) {
            return setupAzureProxy();
        }

        return null;
    }

    private AzureProxy setupAzureProxy () {
        AzureProxy proxy = new AzureProxy();

        // Same replacement as the AWS path, using the Azure proxy's vendor id.
        cloudLicense = new CloudLicense(proxy.getVendorId());

        return proxy;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private GatewayContext gatewayContext;
        private Path pathToPlatformTransientDir;

        public Builder setGatewayContext(GatewayContext gatewayContext) {
            this.gatewayContext = gatewayContext;
            return this;
        }

        public Builder setPathToPlatformTransientDir(Path pathToPlatformTransientDir) {
            this.pathToPlatformTransientDir = pathToPlatformTransientDir;
            return this;
        }

        /**
         * Each requireNonNull throws a NullPointerException with its message when the matching
         * setter was never called or was given null.
         */
        public CloudActivationStrategy build() {
            Objects.requireNonNull(gatewayContext, "gateway context is required");
            Objects.requireNonNull(pathToPlatformTransientDir, "path to local dir is required");
            return new CloudActivationStrategy(gatewayContext, pathToPlatformTransientDir);
        }
    }

}
