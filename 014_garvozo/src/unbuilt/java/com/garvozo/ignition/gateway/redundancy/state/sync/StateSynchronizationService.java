/*
 * Synchronizes from a ProviderManifest and pulls a named State in full or from a VersionToken.
 */
package com.garvozo.ignition.gateway.redundancy.state.sync;

import com.garvozo.ignition.gateway.redundancy.types.State;
import com.garvozo.ignition.gateway.redundancy.types.VersionToken;

public interface StateSynchronizationService {

    void synchronize(ProviderManifest manifest);
    State<?> pullFull(String name);
    State<?> pullPartial(String name, VersionToken token);
}
