package com.garvozo.ignition.gateway.config;

import com.garvozo.ignition.common.ImmutableBytes;
import com.garvozo.ignition.common.JsonUtilities;
import com.garvozo.ignition.common.audit.AuditRecord;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.JsonIOException;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonParser;
import com.garvozo.ignition.common.gson.JsonSyntaxException;
import com.garvozo.ignition.common.resourcecollection.ChangeOperation;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceManifest;
import com.garvozo.ignition.common.resourcecollection.json.ConfigModeEncoder;
import com.garvozo.ignition.gateway.audit.AuditContext;

import java.util.HexFormat;
import java.util.Optional;
import java.util.Set;

import org.jspecify.annotations.NonNull;

/**
 * Handles auditing behavior for resources, usually for recording changes to resources.
 * Audits shouldn't include secret data.
 *
 */
public interface ResourceAuditDelegate {
    // the standard audit handler
    ResourceAuditDelegate DEFAULT = new ResourceAuditDelegate() {};

    // If a resource wants to exclude itself from the audit logs, use this.
    ResourceAuditDelegate DISABLED = new ResourceAuditDelegate() {
        // Disables auditing entirely: no record is produced for any operation.
        @Override
        public Optional<AuditRecord> auditChangeOp(ChangeOperation operation, Resource resource,
            @NonNull AuditContext auditContext) {
            return Optional.empty();
        }
    };

    /**
     * Set of keys to obfuscate from the audit record
     */
    Set<String> sensitiveKeys = Set.of(
        "ciphertext", "encrypted_key", "id", "password", "key", "license", "token"
    );

    /**
     * Returns an {@link AuditRecord} of the provided change operation, built from the resource's manifest and data
     * with sensitive values obfuscated.
     *
     * @param operation    the change operation
     * @param resource     the resource that was changed
     * @param auditContext a context containing information relevant to auditing
     * @return an AuditRecord, unless one should not be created
     */
    default Optional<AuditRecord> auditChangeOp(ChangeOperation operation, Resource resource,
        @NonNull AuditContext auditContext) {
        // Caps the data.bin hex dump at 1000 bytes, which is 2000 hex characters, so large
        // binaries do not flood the audit log.
        final int MAX_BIN = 1000;

        JsonObject result = new JsonObject();

        ResourceManifest manifest = ResourceManifest.newBuilder().copyFrom(resource).build();
        result.add("resource.json", ConfigModeEncoder.get().resourceManifestToGson(manifest));

        // Only include the config if the resource actually has one
        if (resource.getDataKeys().contains("config.json")) {
            try {
                ImmutableBytes bytes = resource.getData("config.json").orElse(null);
                if (bytes != null) {
                    // config.json must be a JSON object. A top-level array or primitive makes
                    // getAsJsonObject throw IllegalStateException, which this catch does not
                    // handle.
                    result.add("config.json", JsonParser.parseReader(bytes.getBytesAsReader()).getAsJsonObject());
                }
            } catch (JsonIOException | JsonSyntaxException e) {
                result.addProperty("config.json", "INVALID JSON");
            }
        }

        if (resource.getDataKeys().contains("data.bin")) {
            ImmutableBytes bytes = resource.getData("data.bin").orElse(null);

            if (bytes != null) {
                StringBuilder sb = new StringBuilder(
                    HexFormat.of().formatHex(bytes.getBytes(), 0, Math.min(bytes.length(), MAX_BIN)));
                if (bytes.length() > MAX_BIN) {
                    // Example: a 1500-byte data.bin shows 1000 bytes of hex followed by " [...500
                    // more bytes...]".
                    sb.append(" [...").append(bytes.length() - MAX_BIN).append(" more bytes...]");
                }
                result.addProperty("data.bin", sb.toString());
            }
        }

        JsonUtilities.obfuscateValuesByKey(result, sensitiveKeys::contains);

        // The action name is the lowercased operation type plus " resource". A plain Gson is used
        // here, so the record is compact rather than pretty printed.
        return Optional.of(
            auditContext.toRecordBuilder()
                .setAction(operation.getOperationType().name().toLowerCase() + " resource")
                .setActionTarget(resource.getResourcePath().toString())
                .setActionValue(new Gson().toJson(result))
                .setOriginatingContext(1)
                .build()
        );
    }
}
