package com.garvozo.ignition.gateway.storeforward.deprecated;

import java.util.Map;

/**
 * Provides utilities for unmarshalling legacy persistent data classes
 */
public class StoreForwardLegacyUtils {
    private static final String GATEWAY_PACKAGE = "com.garvozo.ignition.gateway";

    // Mapping class paths before and after the 8.3.0 repackaging
    private static final Map<String, String> legacyClassPaths = Map.ofEntries(
        Map.entry(
            "com.garvozo.ignition.gatewayalarming.journal.DatabaseAlarmJournal.AlarmJournalSFData",
            "com.garvozo.ignition.gatewaystoreforward.deprecated.AlarmJournalSFData"
        ),
        Map.entry(
            "com.garvozo.ignition.gatewayalarming.journal.DatabaseAlarmJournal.AlarmJournalSFGroup",
            "com.garvozo.ignition.gatewaystoreforward.deprecated.AlarmJournalSFGroup"
        )
    );
}
