/*
 * Extends sink information with store details: a take meter, a required pending summary, and
 * optional quarantine and dropped summaries.
 */
package com.garvozo.ignition.gateway.storeforward.stores.info;

import com.codahale.metrics.Meter;
import com.garvozo.ignition.gateway.storeforward.sinks.info.DataSinkInformation;

import java.util.Optional;

public interface DataStoreInformation extends DataSinkInformation {

  Meter takeMetric();

  DataSummary pendingSummary();

  Optional<DataSummary> quarantineSummary();

  Optional<DataSummary> droppedSummary();

}
