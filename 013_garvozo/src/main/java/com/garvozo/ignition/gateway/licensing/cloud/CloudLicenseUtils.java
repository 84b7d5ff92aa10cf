/*
 * Records the detected cloud platform in a ".cloud-platform" text file inside a transient
 * directory and reads it back. Writing happens at most once, because an existing file is never
 * replaced. Reading takes the first line, trims it and maps it to a CloudPlatform. Unrecognized
 * text becomes Unknown, while a missing, empty or unreadable file gives an empty Optional.
 */
package com.garvozo.ignition.gateway.licensing.cloud;

import com.garvozo.ignition.common.util.LoggerEx;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.stream.Stream;

public final class CloudLicenseUtils {

    private CloudLicenseUtils() {
        throw new IllegalStateException("Utility class");
    }

    private static final LoggerEx LOG = new LoggerEx.Builder()
        .build("gateway.CloudLicenseUtils");
    ;

    public static void maybeWriteCloudPlatformType(Path pathToPlatformTransientDir, CloudPlatform platform) {

        Path cloudPlatformFilePath = pathToPlatformTransientDir.resolve(".cloud-platform");
        // Because of this early return, the first platform stored stays in place, even if a later
        // call passes a different one.
        if (Files.isRegularFile(cloudPlatformFilePath)) {
            return; // no need to rewrite
        }

        // Null and Unknown are never written, so a later read of the missing file yields empty
        // rather than Unknown.
        if (platform != null && platform != CloudPlatform.Unknown) {
            try {
                // Creates the transient directory if it is missing; a failed write is only logged
                // and the caller carries on.
                Files.createDirectories(cloudPlatformFilePath.getParent());
                Files.writeString(cloudPlatformFilePath, platform.getPlatformType(), StandardCharsets.UTF_8);
            } catch (IOException e) {
                LOG.errorf("Could not create %s file", ".cloud-platform", e);
            }
        }
    }

    /**
     * Read the stored cloud platform type from the transient folder. Note: This will only be written on a
     * first time startup.
     *
     * @return the stored platform, {@link CloudPlatform#Unknown} for an unrecognized value, or empty if the file
     * is missing, empty or unreadable.
     */
    public static Optional<CloudPlatform> readCloudPlatformType(Path pathToPlatformTransientDir) {

        Path cloudPlatformFilePath = pathToPlatformTransientDir.resolve(".cloud-platform");
        CloudPlatform platform = null;

        if (Files.exists(cloudPlatformFilePath)) {
            String platformRaw = null;
            try (Stream<String> lines = Files.lines(cloudPlatformFilePath, StandardCharsets.UTF_8)) {
                // An empty file gives "", and valueOf rejects it, which leads to the empty-file
                // branch below.
                platformRaw = lines.findFirst().orElse("").trim();

                if (platformRaw.equalsIgnoreCase(CloudPlatform.None.getPlatformType())) {
                    platform = CloudPlatform.None;
                } else {
                    // The match is case-sensitive and uses the same name() text that the writer
                    // stores. For example, "AWS" maps to AWS, while "aws" throws and becomes
                    // Unknown. Only None is matched regardless of case.
                    platform = CloudPlatform.valueOf(platformRaw);
                }
            } catch (IllegalArgumentException e) {
                // This check separates text that was read but not recognized (Unknown) from an
                // empty first line (no value).
                if (platformRaw != null && !platformRaw.isEmpty()) {
                    LOG.warnf("Cloud platform file exists but contains unknown value: %s", platformRaw);
                    platform = CloudPlatform.Unknown;
                } else {
                    LOG.warn("Cloud platform file exists but is empty");
                }
            } catch (IOException e) {
                LOG.warn("Failed to read cloud platform file", e);
            }
        } else {
            LOG.debug("Cloud platform file not found, skipping read.");
        }

        return Optional.ofNullable(platform);
    }
}
