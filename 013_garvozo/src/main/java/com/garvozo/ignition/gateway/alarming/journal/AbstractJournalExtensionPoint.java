/*
 * Base for alarm journal extension points: each one carries an optional settings class, reports
 * the shared alarm-journal resource type and builds journals from decoded config resources. The
 * public createJournal extracts the type-specific settings from the resource's config through
 * getSettings. It hands them, with the context and resource, to the subclass's abstract factory.
 * Absent settings fail with IllegalArgumentException before the subclass runs.
 */
package com.garvozo.ignition.gateway.alarming.journal;

import com.garvozo.ignition.common.resourcecollection.ResourceType;
import com.garvozo.ignition.gateway.config.AbstractExtensionPoint;
import com.garvozo.ignition.gateway.config.DecodedResource;
import com.garvozo.ignition.gateway.config.ExtensionPointConfig;
import com.garvozo.ignition.gateway.model.GatewayContext;

import java.util.Optional;

import org.jspecify.annotations.Nullable;

public abstract class AbstractJournalExtensionPoint<S> extends AbstractExtensionPoint<S> {
    /**
     * Built from the same two strings as AlarmJournalConfig.RESOURCE_TYPE.
     */
    public static final ResourceType ALARM_JOURNAL_RESOURCE_TYPE = new ResourceType("ignition", "alarm-journal");
    private final @Nullable Class<S> settingsType;

    protected AbstractJournalExtensionPoint(String typeId, String nameKey, String descriptionKey, @Nullable Class<S> settingsType) {
        super(typeId, nameKey, descriptionKey);
        this.settingsType = settingsType;
    }

    public Optional<Class<S>> settingsType() {
        return Optional.ofNullable(settingsType);
    }

    public final ResourceType resourceType() {
        return ALARM_JOURNAL_RESOURCE_TYPE;
    }

    public AlarmJournal createJournal(GatewayContext context, DecodedResource<ExtensionPointConfig<AlarmJournalConfig, ?>> resource) throws Exception {
        return createJournal(
            context,
            resource,
            getSettings(resource.config())
                .orElseThrow(() -> new IllegalArgumentException("Settings must not be null"))
        );
    }

    protected abstract AlarmJournal createJournal(GatewayContext context, DecodedResource<ExtensionPointConfig<AlarmJournalConfig, ?>> resource, S settings);
}
