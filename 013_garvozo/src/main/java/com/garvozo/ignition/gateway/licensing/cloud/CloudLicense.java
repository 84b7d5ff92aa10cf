/*
 * Builds a fixed license that needs no key or system binding. The platform entry carries an
 * edition restriction plus the given cloud platform id, and every module entry is built with
 * Integer.MAX_VALUE, a few with extra restrictions. All entries are created once in the
 * constructor and held in immutable fields that the getters return as they are. The key, system
 * id, version and hash getters return fixed values, two of them null.
 */
package com.garvozo.ignition.gateway.licensing.cloud;

import com.garvozo.ignition.common.licensing.CDKey;
import com.garvozo.ignition.common.licensing.License;
import com.garvozo.ignition.common.licensing.LicenseDetails;
import com.garvozo.ignition.common.licensing.LicenseDetailsImpl;
import com.garvozo.ignition.common.licensing.LicenseRestriction;
import com.garvozo.ignition.common.licensing.hash.SystemHash;
import com.garvozo.ignition.common.model.PlatformEdition;

import java.util.List;

import org.jspecify.annotations.Nullable;

public class CloudLicense implements License {

    /**
     * Restriction key under which the constructor stores cloudPlatformId, next to the edition
     * restriction.
     */
    public static final String CLOUD_PLATFORM_KEY = "cloud-vendor";

    private final LicenseDetails platformDetails;
    private final List<LicenseDetails> moduleDetails;

    /**
     * cloudPlatformId is stored as given, and nothing here checks it for null or empty.
     */
    public CloudLicense(String cloudPlatformId) {
        // The platform entry uses an empty id and Integer.MAX_VALUE as its numeric argument, with
        // both restrictions in one immutable list.
        platformDetails =
            new LicenseDetailsImpl(
                "",
                Integer.MAX_VALUE,
                List.of(
                    new LicenseRestriction(
                        "edition",
                        PlatformEdition.CLOUD.toString()
                    ),
                    new LicenseRestriction(
                        CLOUD_PLATFORM_KEY,
                        cloudPlatformId
                    )
                )
            );
        // Eighteen entries, fifteen named through inductiveId and three through cirrusLink;
        // List.of makes the list unmodifiable and rejects null elements.
        moduleDetails =
            List.of(
                new LicenseDetailsImpl(
                    inductiveId("eam"),
                    Integer.MAX_VALUE
                ),
                new LicenseDetailsImpl(
                    inductiveId("connectors.mongodb"),
                    Integer.MAX_VALUE
                ),
                new LicenseDetailsImpl(
                    inductiveId("connectors.kafka"),
                    Integer.MAX_VALUE
                ),
                new LicenseDetailsImpl(
                    inductiveId("eventstream"),
                    Integer.MAX_VALUE
                ),
                new LicenseDetailsImpl(
                    inductiveId("perspective"),
                    Integer.MAX_VALUE,
                    List.of(
                        new LicenseRestriction("mobile", "true"),
                        new LicenseRestriction("browser", "true"),
                        new LicenseRestriction("workstation", "true")
                    )
                ),
                new LicenseDetailsImpl(
                    inductiveId("reporting"),
                    Integer.MAX_VALUE
                ),
                new LicenseDetailsImpl(
                    inductiveId("sfc"),
                    Integer.MAX_VALUE
                ),
                new LicenseDetailsImpl(
                    inductiveId("opcua"),
                    Integer.MAX_VALUE
                ),
                new LicenseDetailsImpl(
                    inductiveId("sqlbridge"),
                    Integer.MAX_VALUE
                ),
                new LicenseDetailsImpl(
                    inductiveId("historian"),
                    Integer.MAX_VALUE
                ),
                new LicenseDetailsImpl(
                    inductiveId("historian.sql"),
                    Integer.MAX_VALUE
                ),
                new LicenseDetailsImpl(
                    inductiveId("webdev"),
                    Integer.MAX_VALUE
                ),
                new LicenseDetailsImpl(
                    inductiveId("alarm-notification"),
                    Integer.MAX_VALUE
                ),
                new LicenseDetailsImpl(
                    inductiveId("twilio"),
                    Integer.MAX_VALUE
                ),
                new LicenseDetailsImpl(
                    inductiveId("symbol-factory"),
                    Integer.MAX_VALUE
                ),
                new LicenseDetailsImpl(
                    cirrusLink("mqtt.engine.gateway"),
                    Integer.MAX_VALUE
                ),
                new LicenseDetailsImpl(
                    cirrusLink("mqtt.distributor.gateway"),
                    Integer.MAX_VALUE,
                    List.of(
                        new LicenseRestriction("edition", "standard")
                    )
                ),
                new LicenseDetailsImpl(
                    cirrusLink("mqtt.transmission.gateway"),
                    Integer.MAX_VALUE
                )
            );
    }

    @Override
    public CDKey getCDKey() {
        // A fresh CDKey with the same fixed text is built on every call.
        return new CDKey("XXX-XXX");
    }

    @Override
    public String getSystemId() {
        // Always null, so callers must cope with a missing system id.
        return null;
    }

    @Override
    public int getVersion() {
        // Always 0 for this license.
        return 0;
    }

    @Override
    public SystemHash getSystemHash() {
        // Always null, like getSystemId.
        return null;
    }

    @Override
    public @Nullable LicenseDetails getPlatformLicense() {
        // Never null in practice despite the annotation, since the constructor always sets it.
        return platformDetails;
    }

    @Override
    public List<LicenseDetails> getModuleLicenses() {
        // Returns the shared unmodifiable list itself, so every caller sees the same entries and
        // none can change them.
        return moduleDetails;
    }

    private static String inductiveId(String id) {
        // Example: "eam" becomes "com.garvozo.eam".
        return "com.garvozo." + id;
    }

    /**
     * Same pattern as inductiveId with a different namespace prefix, e.g. mqtt.engine.gateway
     * gains the prefix shown below.
     */
    private static String cirrusLink(String id) {
        return "com.cirruslink." + id;
    }
}
