/*
 * Holds one store-and-forward flavor container for alarm journal events under the alarming
 * subsystem. It registers both the default and the remote journal event flavors and takes its
 * signature and description from the default flavor. The private constructor keeps the class from
 * being instantiated.
 */
package com.garvozo.ignition.gateway.alarming.journal;

import com.garvozo.ignition.gateway.storeforward.SubSystemIdentifiers;
import com.garvozo.ignition.gateway.storeforward.flavor.DefaultFlavorContainer;
import com.garvozo.ignition.gateway.storeforward.flavor.FlavorContainer;
import com.garvozo.ignition.gateway.storeforward.flavor.PersistentFlavor;

/**
 * Store and forward flavors for alarm journal events
 */
public final class AlarmJournalFlavors {
    public static final FlavorContainer<DefaultJournalEvent> ALARM_JOURNAL_EVENT = DefaultFlavorContainer.createWithFlavors(
        DefaultJournalEvent.FLAVOR.signature(),
        DefaultJournalEvent.FLAVOR.description(),
        SubSystemIdentifiers.ALARMING,
        DefaultJournalEvent.class,
        new PersistentFlavor[]{DefaultJournalEvent.FLAVOR, RemoteJournalEvent.FLAVOR}
    );

    private AlarmJournalFlavors() {
    }
}
