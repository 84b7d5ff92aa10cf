/*
 * Manages alarm journals by name for the gateway: it offers local, remote and database journal
 * types, describes the alarm journal resource for configuration routes and turns each decoded
 * resource into a running journal. Every access to the name map holds the map's own monitor.
 * Creating a journal first removes and shuts down any journal already under that name, so a
 * reconfigured resource replaces its predecessor. A disabled resource is stored as a
 * DisabledAlarmJournal placeholder, which the profile list skips.
 */
package com.garvozo.ignition.gateway.alarming.journal;

import com.garvozo.ignition.common.alarming.AlarmLoggers;
import com.garvozo.ignition.gateway.config.DecodedResource;
import com.garvozo.ignition.gateway.config.DefaultResourceEntityDelegate;
import com.garvozo.ignition.gateway.config.ExtensionPointCollection;
import com.garvozo.ignition.gateway.config.ExtensionPointConfig;
import com.garvozo.ignition.gateway.config.ImmutableExtensionPointCollection;
import com.garvozo.ignition.gateway.config.ResourceTypeMeta;
import com.garvozo.ignition.gateway.model.GatewayContext;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public class AlarmJournalManagerImpl extends AbstractAlarmJournalManager<AbstractJournalExtensionPoint<?>> {
    /**
     * A plain HashMap; every read and write in this class synchronizes on the map itself.
     */
    private final Map<String, AlarmJournal> journalByName;

    public AlarmJournalManagerImpl(GatewayContext context) {
        super(context, AlarmLoggers.JournalManager);
        journalByName = new HashMap<>();
    }

    @Override
    protected ExtensionPointCollection<AbstractJournalExtensionPoint<?>> createJournalExtensionPointCollection() {
        return ImmutableExtensionPointCollection.build(
            AlarmJournalConfig.RESOURCE_TYPE,
            context.getModuleManager(),
            new LocalAlarmJournal.LocalAlarmJournalExtensionPoint(),
            new RemoteAlarmJournalExtensionPoint(),
            new DatabaseAlarmJournal.DatabaseAlarmJournalExtensionPoint()
        );
    }

    @Override
    protected ResourceTypeMeta<ExtensionPointConfig<AlarmJournalConfig, ?>> createJournalExtensionPointMeta(
        ExtensionPointCollection<AbstractJournalExtensionPoint<?>> extensionPoints
    ) {
        return ResourceTypeMeta.newExtensionPointBuilder(AlarmJournalConfig.class)
            .resourceType(AlarmJournalConfig.RESOURCE_TYPE)
            .extensionPointCollection(extensionPoints)
            .categoryName("Alarm Journal Settings")
            .buildRouteDelegate(routes -> routes
                .openApiGroupName("Ignition Platform")
                .openApiTagName("alarm-journal-resources")
                .profileSchema(AlarmJournalConfig.class)
            )
            .withEntityDelegate(new DefaultResourceEntityDelegate(false, false))
            .build();
    }

    @Override
    protected void onShutdown() {
        log.debug("Shutting down alarm journal manager...");
        // The map is emptied after the base shutdown runs, so later lookups return null and the
        // profile list is empty.
        super.onShutdown();
        synchronized (journalByName) {
            journalByName.clear();
        }
    }

    @Override
    public @NonNull List<String> getAvailableJournalProfiles() {
        synchronized (journalByName) {
            // Returns an unmodifiable snapshot of names whose entry is not a disabled placeholder;
            // the order follows the HashMap and is unspecified.
            return journalByName.entrySet().stream()
                .filter(e -> !(e.getValue() instanceof DisabledAlarmJournal))
                .map(Map.Entry::getKey)
                .toList();
        }
    }

    @Override
    protected @Nullable AlarmJournal getAlarmJournal(String journal) {
        synchronized (journalByName) {
            return journalByName.get(journal);
        }
    }

    @Override
    protected List<AlarmJournal> getAlarmJournals() {
        synchronized (journalByName) {
            // A snapshot copy, so callers can iterate without holding the lock while journals are
            // added or removed.
            return List.copyOf(journalByName.values());
        }
    }

    @Override
    protected void createJournal(DecodedResource<ExtensionPointConfig<AlarmJournalConfig, ?>> resource) {
        var journalTypeOpt = getExtensionPointCollection().getType(resource.config().type());

        // An unknown type is logged and skipped, leaving any journal already registered under the
        // resource name in place.
        if (journalTypeOpt.isEmpty()) {
            log.warn("Unknown journal type: " + resource.config().type());
            return;
        }

        if (!resource.enabled()) {
            synchronized (journalByName) {
                // removeJournal re-enters the same monitor, which Java allows, and shuts down the
                // previous journal before the placeholder goes in.
                removeJournal(resource.name());
                journalByName.put(resource.name(), new DisabledAlarmJournal(resource.name()));
            }
            return;
        }

        try {
            var newJournal = journalTypeOpt.get().createJournal(context, resource);
            // The map key is taken from the built journal through getNameSafe, not from
            // resource.name(), which keys disabled placeholders and appears in the error log.
            var journalName = getNameSafe(newJournal);

            log.debugf("Registering journal '%s'", journalName);

            synchronized (journalByName) {
                removeJournal(journalName);
                journalByName.put(journalName, newJournal);

                // Startup runs while the lock is held, so other map access waits until it returns;
                // if it throws, the new journal stays registered and the error is logged below.
                newJournal.startup();
            }
        } catch (Exception e) {
            // A failure in the extension point's createJournal, such as absent settings, happens
            // before removal and leaves the previous journal under that name untouched.
            log.errorf("Error creating/starting alarm journal '%s'.", resource.name(), e);
        }
    }

    @Override
    protected @Nullable AlarmJournal removeJournal(String name) {
        log.debugf("Shutting down journal '%s'", name);
        AlarmJournal journal;
        synchronized (journalByName) {
            // Only the map removal is locked here and shutdown runs outside this block, though
            // when called from createJournal the caller still holds the monitor.
            journal = journalByName.remove(name);
        }

        if (journal != null) {
            journal.shutdown();
        }

        return journal;
    }
}
