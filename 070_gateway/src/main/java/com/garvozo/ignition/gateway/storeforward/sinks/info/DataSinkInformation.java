/*
 * Read-only view of a data sink's state for display: its description, status, a meter of stored
 * records, messages for the user, the supported persistent flavor and its storage key.
 */
package com.garvozo.ignition.gateway.storeforward.sinks.info;

import com.codahale.metrics.Meter;
import com.garvozo.ignition.common.i18n.LocalizedString;
import com.garvozo.ignition.gateway.storeforward.StorageKey;
import com.garvozo.ignition.gateway.storeforward.flavor.PersistentFlavor;

import java.util.List;

public interface DataSinkInformation {

  LocalizedString description();

  SinkStatus status();

  Meter storeMetric();

  List<LocalizedString> messages();

  PersistentFlavor<?> supportedFlavor();

  StorageKey storageKey();
}
