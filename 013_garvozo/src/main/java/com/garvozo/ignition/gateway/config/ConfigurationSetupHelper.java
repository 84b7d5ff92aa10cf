/*
 * Ensures four tiers of resource collections exist with fixed manifest settings, chained by
 * parent: "external" under "system", "core" under "external", each found mode collection under
 * "core", and "local" under the active mode or "core". verifyConfigurationSetup runs the tiers in
 * that order, so each parent named in a manifest has already been found or created before its
 * child is checked. An existing collection keeps its other settings; only enabled, inheritable and
 * parent are forced, and a change is pushed only when its rebuilt manifest differs. A missing
 * collection is created empty, with a title and description as well. A push, I/O or name-in-use
 * failure is logged and rethrown as ConfigurationSetupException, which ends the remaining steps.
 */
package com.garvozo.ignition.gateway.config;

import com.garvozo.ignition.common.resourcecollection.ChangeOperation;
import com.garvozo.ignition.common.resourcecollection.NameInUseException;
import com.garvozo.ignition.common.resourcecollection.PushException;
import com.garvozo.ignition.common.resourcecollection.ResourceCollectionManifest;
import com.garvozo.ignition.common.resourcecollection.RuntimeResourceCollection;
import com.garvozo.ignition.common.util.LoggerEx;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

/**
 * Implements functionality for ensuring that the default configuration collections are created and configured correctly.
 */
class ConfigurationSetupHelper {

    /**
     * Each failure is logged through this logger before it is wrapped, so it is recorded even if
     * the caller only reports the exception.
     */
    private static final LoggerEx LOG = LoggerEx.newBuilder().build("gateway.ConfigurationSetup");

    /**
     * Supplies collection lookup, the mode list, the active mode, and the push and create calls
     * used by every step.
     */
    private final ConfigurationManager manager;

    ConfigurationSetupHelper(ConfigurationManager manager) {
        this.manager = manager;
    }

    /**
     * Ensures that the required resource collections are created, and their manifest configuration is correct.
     *
     * @return true if the core collection had to be created
     */
    boolean verifyConfigurationSetup() throws ConfigurationSetupException {
        // Only the creation of "core" sets this. Creating "external" or "local" leaves it false,
        // so a true result means exactly that core was absent.
        boolean newConfig = false;
        var external = manager.find("external");
        if (external.isPresent()) {
            verifyExternalConfiguration(external.get());
        } else {
            createExternalConfiguration();
        }

        var core = manager.find("core");
        if (core.isPresent()) {
            verifyCoreConfiguration(core.get());
        } else {
            createCoreConfiguration();
            newConfig = true;
        }

        // Modes are visited after core is in place because they name it as parent. A mode name
        // with no matching collection is skipped, not created.
        for (var modeName : manager.getModes()) {
            verifyModeConfiguration(modeName);
        }

        // Local is handled last because its parent is the active mode, whose collection has just
        // been verified.
        var local = manager.find("local");
        if (local.isPresent()) {
            verifyLocalConfiguration(local.get());
        } else {
            createLocalConfiguration();
        }

        return newConfig;
    }

    private void verifyExternalConfiguration(RuntimeResourceCollection collection)
        throws ConfigurationSetupException {
        var manifest = collection.getManifest();
        // Rebuilds from the existing manifest, so the title, description and any other settings
        // survive. Only the three fields forced here can differ.
        var newManifest = manifest.toBuilder()
            .setEnabled(true)
            .setInheritable(true)
            .setParent("system")
            .build();
        // Equal manifests mean the settings are already right, so rerunning setup on a correct
        // collection pushes nothing.
        if (!manifest.equals(newManifest)) {
            try {
                // The change operation carries the collection name, the rebuilt manifest and the
                // hash code of the manifest it replaces.
                manager.push(List.of(
                    ChangeOperation.newManifestChangeOp(collection.getName(), newManifest, manifest.hashCode())
                ));
            } catch (PushException e) {
                LOG.error("Unable to configure 'external'.", e);
                throw new ConfigurationSetupException(
                    "Unable to configure 'external'",
                    e
                );
            }
        }
    }

    private void createExternalConfiguration() throws ConfigurationSetupException {
        try {
            // Created with no resources; external itself inherits from "system".
            manager.create(
                "external",
                ResourceCollectionManifest.newBuilder()
                    .setTitle("External")
                    .setDescription("Externally managed configuration")
                    .setEnabled(true)
                    .setInheritable(true)
                    .setParent("system")
                    .build(),
                Collections.emptyList()
            );
        } catch (IOException | NameInUseException e) {
            LOG.error("Unable to create 'external' resource collection", e);
            throw new ConfigurationSetupException(
                "Unable to create 'external' resource collection",
                e
            );
        }
    }

    private void verifyCoreConfiguration(RuntimeResourceCollection collection) throws ConfigurationSetupException {
        var manifest = collection.getManifest();
        // Same forced settings as external, but the parent is "external", which the earlier step
        // guarantees is present.
        var newManifest = manifest.toBuilder()
            .setEnabled(true)
            .setInheritable(true)
            .setParent("external")
            .build();
        if (!manifest.equals(newManifest)) {
            try {
                manager.push(List.of(
                    ChangeOperation.newManifestChangeOp(collection.getName(), newManifest, manifest.hashCode())
                ));
            } catch (PushException e) {
                LOG.error("Unable to configure 'core'.", e);
                throw new ConfigurationSetupException(
                    "Unable to configure 'core'", e);
            }
        }
    }

    private void createCoreConfiguration() throws ConfigurationSetupException {
        try {
            manager.create(
                "core",
                ResourceCollectionManifest.newBuilder()
                    .setTitle("Core")
                    .setDescription(
                        "Core collection of locally managed Gateway configuration resources")
                    .setEnabled(true)
                    .setInheritable(true)
                    .setParent("external")
                    .build(),
                Collections.emptyList()
            );
        } catch (IOException | NameInUseException e) {
            LOG.error("Unable to create 'core' resource collection", e);
            throw new ConfigurationSetupException(
                "Unable to create 'core' resource collection",
                e
            );
        }
    }

    private void verifyModeConfiguration(String modeName) throws ConfigurationSetupException {
        var mode = manager.find(modeName);
        if (mode.isPresent()) {
            var manifest = mode.get().getManifest();
            // Modes get the same forced settings as core, with "core" as their parent.
            var newManifest = manifest.toBuilder()
                .setInheritable(true)
                .setEnabled(true)
                .setParent("core")
                .build();
            if (!manifest.equals(newManifest)) {
                try {
                    manager.push(List.of(
                        ChangeOperation.newManifestChangeOp(mode.get().getName(), newManifest, manifest.hashCode())
                    ));
                } catch (PushException e) {
                    LOG.error("Unable to configure mode '%s'".formatted(modeName), e);
                    throw new ConfigurationSetupException("Unable to configure mode '%s'".formatted(modeName), e);
                }
            }
        }
    }

    private void verifyLocalConfiguration(RuntimeResourceCollection collection) throws ConfigurationSetupException {
        // With no active mode the parent is "core". With an active mode named "m", the parent is
        // "m", so local inherits from that mode. Local is the only tier here marked
        // non-inheritable.
        var localParent = manager.getActiveMode().orElse("core");

        var manifest = collection.getManifest();
        var newManifest = manifest.toBuilder()
            .setEnabled(true)
            .setInheritable(false)
            .setParent(localParent)
            .build();
        if (!manifest.equals(newManifest)) {
            try {
                manager.push(List.of(
                    ChangeOperation.newManifestChangeOp(collection.getName(), newManifest, manifest.hashCode())
                ));
            } catch (PushException e) {
                LOG.error("Unable to configure 'local'.", e);
                throw new ConfigurationSetupException(
                    "Unable to configure 'local'", e);
            }
        }
    }

    private void createLocalConfiguration() throws ConfigurationSetupException {
        try {
            // The parent is computed the same way as in verifyLocalConfiguration, so a created
            // collection and a verified one end up with the same manifest fields.
            var localParent = manager.getActiveMode().orElse("core");
            manager.create(
                "local",
                ResourceCollectionManifest.newBuilder()
                    .setTitle("Local")
                    .setDescription("Gateway configuration resources that are unique to"
                        + " the local instance, and will not be synchronized with a redundant pair, if any.")
                    .setEnabled(true)
                    .setInheritable(false)
                    .setParent(localParent)
                    .build(),
                Collections.emptyList()
            );
        } catch (IOException | NameInUseException e) {
            LOG.error("Unable to create 'local' resource collection", e);
            throw new ConfigurationSetupException(
                "Unable to create 'local' resource collection",
                e
            );
        }
    }
}
