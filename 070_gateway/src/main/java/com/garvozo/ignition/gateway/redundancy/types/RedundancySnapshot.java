package com.garvozo.ignition.gateway.redundancy.types;

import com.garvozo.ignition.common.util.DigestBuilder;
import com.garvozo.ignition.common.util.LoggerEx;

import java.util.HexFormat;
import java.util.Set;

import org.jspecify.annotations.NonNull;

/**
 * Represents a complete snapshot of the redundancy state for the entities managed
 * by a {@link com.garvozo.ignition.gateway.redundancy.RedundancyManager}.
 */
public abstract class RedundancySnapshot {

    private static final String FORMATTED = "%s=%s";

    private static final LoggerEx logger = LoggerEx.newBuilder()
        .build("Redundancy.State.RedundancySnapshot");


    /**
     * Fetch the collection of {@link RedundancySignature} signatures that define the
     * manifest of state for a comparison.
     *
     * @return a non-{@code null} set of signatures
     */
    @NonNull
    public abstract Set<RedundancySignature> getSignatures();

    /**
     * Calculates a new manifest digest based on the state of the snapshot.
     *
     * @param redundancyId an identifier used in trace logging
     * @return the digest as a hex string
     */
    public String calculateSnapshotDigest(String redundancyId) {

        Set<RedundancySignature> signatures = getSignatures();

        DigestBuilder digestBuilder = DigestBuilder.sha256();

        logger.tracef("[%s] Calculating snapshot digest...", redundancyId);

        // Sorting by id makes the digest independent of set iteration order, so equal sets always
        // hash the same. All ids must be mutually Comparable, or the raw cast throws
        // ClassCastException.
        signatures.stream()
            .sorted((sig1, sig2) -> ((Comparable) sig1.id()).compareTo(sig2.id()))
            .forEach(
                signature -> {
                    // Each entry is fed in as "id=hexdigest". For example, id 7 with bytes 0A 0B
                    // contributes "7=" followed by that hex text.
                    String valueString = String.format(FORMATTED, signature.id(), signature.digest().getAsHexString());
                    digestBuilder.update(valueString);
                    if (logger.isTraceEnabled()) {
                        logger.tracef("[%s] Snapshot digest updated with value '%s'", redundancyId, valueString);
                    }
                }
            );

        // An empty set still yields a valid SHA-256 result: 32 bytes, formatted as 64 lowercase
        // hex characters.
        byte[] digestBytes = digestBuilder.build();
        String calculated = HexFormat.of().formatHex(digestBytes);
        logger.tracef("[%s] ...snapshot digest finished. Calculated value=%s", redundancyId, calculated);
        return calculated;
    }
}
