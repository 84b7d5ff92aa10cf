package com.garvozo.ignition.gateway.alarming.schedule;

import com.garvozo.ignition.common.resourcecollection.ResourceType;
import com.garvozo.ignition.common.user.schedule.AbstractScheduleModel;
import com.garvozo.ignition.gateway.config.AbstractExtensionPoint;
import com.garvozo.ignition.gateway.config.DecodedResource;
import com.garvozo.ignition.gateway.config.ExtensionPointConfig;
import com.garvozo.ignition.gateway.model.GatewayContext;

import org.jspecify.annotations.NonNull;

/**
 * @param <S> The "settings" object used to configure the scheduleModel implementation
 */
public abstract class ScheduleExtensionPoint<S> extends AbstractExtensionPoint<S> {

    protected ScheduleExtensionPoint(String typeId, String nameKey, String descriptionKey) {
        super(typeId, nameKey, descriptionKey);
    }

    /**
     * Final, so every schedule type is stored under the same schedule resource type that
     * ScheduleManager uses.
     */
    @Override
    public final ResourceType resourceType() {
        return ScheduleManager.SCHEDULE_RESOURCE_TYPE;
    }

    /**
     * Throws IllegalArgumentException when the resource has no settings, rather than passing null
     * on to the abstract overload.
     */
    public Schedule createSchedule(GatewayContext context, DecodedResource<@NonNull ExtensionPointConfig<ScheduleProfileConfig, ?>> resource) {
        return createSchedule(context, resource.name(),
            getSettings(resource.config()).orElseThrow(() -> new IllegalArgumentException("Settings must not be null")));
    }

    /**
     * @param context the gateway context
     * @param name    name of the schedule profile to use to create the ScheduleModel
     * @param settings the decoded settings for this profile
     * @return the schedule
     */
    public abstract Schedule createSchedule(GatewayContext context, String name, S settings);

    /**
     * @param context  the gateway context
     * @param resource the decoded schedule resource
     * @return a ScheduleModel from the given resource
     */
    public abstract AbstractScheduleModel createScheduleModel(
            GatewayContext context,
            DecodedResource<@NonNull ExtensionPointConfig<ScheduleProfileConfig, ?>> resource);

    /**
     * Converts a model back into settings, the reverse of createScheduleModel.
     */
    public abstract S createSettingsObject(@NonNull AbstractScheduleModel model);
}
