package com.garvozo.ignition.gateway.redundancy.state.sync;

import com.garvozo.ignition.gateway.redundancy.types.RedundancySnapshot;
import com.garvozo.ignition.gateway.redundancy.types.RedundancySyncException;
import com.garvozo.ignition.gateway.redundancy.types.State;
import com.garvozo.ignition.gateway.redundancy.types.VersionToken;
import com.garvozo.metro.api.services.ServiceDescription;

/**
 * The service through which redundant nodes synchronize state with their peer.
 */
public interface StateSynchronizationService {

    /**
     * Triggers a redundant node to check if it needs to pull data from the peer node.
     * @param manifest a manifest describing the states of the peer node's providers
     */
    @ServiceDescription(description = "Triggers a redundant node to check if it needs to pull data from the peer node")
    void synchronize(ProviderManifest manifest, String gatewayId);

    /**
     * The snapshot lets the serving node compute what to send; a sync failure surfaces as
     * RedundancySyncException.
     */
    @ServiceDescription(description = "Returns all data for a redundant provider")
    State<?> pullFull(String id, RedundancySnapshot snapshotDigest, String gatewayId) throws RedundancySyncException;

    /**
     * Returns only changes after the given version token, which is cheaper than a full pull when
     * the tokens are close.
     */
    @ServiceDescription(description = "Returns a subset of data for a redundant provider")
    State<?> pullPartial(String id, VersionToken versionToken, RedundancySnapshot snapshot, String gatewayId) throws RedundancySyncException;
}
