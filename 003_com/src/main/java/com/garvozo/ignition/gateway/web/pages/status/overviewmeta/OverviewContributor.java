/*
 * Lets a contributor supply critical problem detectors, systems entries and connections entries
 * for the status overview; every method defaults to an empty list, so an implementer overrides
 * only what it provides.
 */
package com.garvozo.ignition.gateway.web.pages.status.overviewmeta;

import com.garvozo.ignition.gateway.model.GatewayContext;

import java.util.Collections;

public interface OverviewContributor {

    default Iterable<CriticalProblemDetector> getCriticalProblemDetectors() {
        return Collections.emptyList();
    }

    default Iterable<SystemsEntry> getSystemsEntries(GatewayContext context) {
        return Collections.emptyList();
    }

    default Iterable<ConnectionsEntry> getConnectionsEntries(GatewayContext context) {
        return Collections.emptyList();
    }
}
