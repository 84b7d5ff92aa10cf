/*
 * Registers the basic schedule type with the gateway config system: it supplies default settings,
 * builds BasicSchedule instances from settings, and copies between stored settings and the
 * BasicScheduleModel field by field in both directions. validate parses each enabled per-day time
 * string with a time-of-day parser and records a field error for each one that fails.
 */
package com.garvozo.ignition.gateway.alarming.schedule;

import com.garvozo.ignition.common.user.schedule.AbstractScheduleModel;
import com.garvozo.ignition.common.user.schedule.BasicScheduleModel;
import com.garvozo.ignition.common.user.schedule.BasicScheduleModelBuilder;
import com.garvozo.ignition.common.util.Timeline;
import com.garvozo.ignition.gateway.config.DecodedResource;
import com.garvozo.ignition.gateway.config.ExtensionPoint;
import com.garvozo.ignition.gateway.config.ExtensionPointConfig;
import com.garvozo.ignition.gateway.config.ValidationErrors;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.web.nav.ReactComponentInfo;
import com.garvozo.ignition.gateway.web.nav.WebUiComponent;

import java.util.Optional;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public class BasicScheduleExtensionPoint extends ScheduleExtensionPoint<BasicScheduleConfig> {

    /**
     * A single instance is shared and returned by every defaultSettings call.
     */
    private static final BasicScheduleConfig DEFAULT_SETTINGS = new BasicScheduleConfig();

    protected BasicScheduleExtensionPoint() {
        super("basic schedule", "ScheduleTypes.BasicScheduleType.Display",
            "ScheduleTypes.BasicScheduleType.Description");
    }

    public Optional<WebUiComponent> getWebUiComponent(ExtensionPoint.ComponentType type) {
        // The same form component is returned whatever component type is asked for.
        return Optional.of(new ReactComponentInfo("StandardForm"));
    }

    public Optional<BasicScheduleConfig> defaultSettings() {
        return Optional.of(DEFAULT_SETTINGS);
    }

    @Override
    public Schedule createSchedule(GatewayContext context, String name, BasicScheduleConfig settings) {
        return new BasicSchedule(name, settings);
    }

    @Override
    public AbstractScheduleModel createScheduleModel(GatewayContext context,
                                                     DecodedResource<ExtensionPointConfig<ScheduleProfileConfig, ?>> resource) {
        // Fails with IllegalStateException when the resource config holds no basic schedule
        // settings.
        var settings =
            getSettings(resource.config()).orElseThrow(() -> new IllegalStateException("Basic schedule settings missing"));

        return new BasicScheduleModelBuilder().setName(resource.name())
            .setDescription(resource.description())
            .setObserveHolidays(settings.getObserveHolidays())
            .setAllDays(settings.getAllDays())
            .setAllDayTime(settings.getAllDayTime())
            .setWeekDays(settings.getWeekDays())
            .setWeekDayTime(settings.getWeekDayTime())
            .setMonday(settings.getMonday())
            .setMondayTime(settings.getMondayTime())
            .setTuesday(settings.getTuesday())
            .setTuesdayTime(settings.getTuesdayTime())
            .setWednesday(settings.getWednesday())
            .setWednesdayTime(settings.getWednesdayTime())
            .setThursday(settings.getThursday())
            .setThursdayTime(settings.getThursdayTime())
            .setFriday(settings.getFriday())
            .setFridayTime(settings.getFridayTime())
            .setSaturday(settings.getSaturday())
            .setSaturdayTime(settings.getSaturdayTime())
            .setSunday(settings.getSunday())
            .setSundayTime(settings.getSundayTime())
            .setRepeat(settings.getRepeatMode())
            .setRepeatOn(settings.getRepeatOn())
            .setRepeatOff(settings.getRepeatOff())
            .setStartingAt(settings.getStartingAt())
            .build();
    }

    @Override
    public BasicScheduleConfig createSettingsObject(@NonNull AbstractScheduleModel model) {
        if (model instanceof BasicScheduleModel scheduleModel) {
            // The constructor is positional, and its order differs from the builder above: all
            // seven day flags come first, then the seven day times. Swapping two arguments of the
            // same type would still compile, so keep this order in step with BasicScheduleConfig.
            return new BasicScheduleConfig(scheduleModel.isObserveHolidays(),
                scheduleModel.isAllDays(),
                scheduleModel.getAllDayTime(),
                scheduleModel.isWeekDays(),
                scheduleModel.getWeekDayTime(),
                scheduleModel.isMonday(),
                scheduleModel.isTuesday(),
                scheduleModel.isWednesday(),
                scheduleModel.isThursday(),
                scheduleModel.isFriday(),
                scheduleModel.isSaturday(),
                scheduleModel.isSunday(),
                scheduleModel.getMondayTime(),
                scheduleModel.getTuesdayTime(),
                scheduleModel.getWednesdayTime(),
                scheduleModel.getThursdayTime(),
                scheduleModel.getFridayTime(),
                scheduleModel.getSaturdayTime(),
                scheduleModel.getSundayTime(),
                scheduleModel.getRepeat(),
                scheduleModel.getRepeatOn(),
                scheduleModel.getRepeatOff(),
                scheduleModel.getStartingAt());
        } else {throw new IllegalArgumentException("Model is not a BasicScheduleModel");}
    }

    /**
     * Any exception from parse counts as an invalid field and adds one message for that field, so
     * every bad day is reported, not just the first.
     */
    private void checkTimeline(final ValidationErrors.@NonNull Builder errors,
                               final Timeline.@NonNull TimelineParser parser,
                               final @NonNull String fieldName,
                               final @NonNull String fieldValue) {

        try {
            parser.parse(fieldValue);
        } catch (Exception ignored) {
            errors.addFieldMessage(fieldName,
                "must be a valid time range, ie: \"10:15\", \"9am-11am,3pm-5pm\", \"9am-11am,12:15,3pm-5pm\"");
        }
    }

    @Override
    protected void validate(final @Nullable BasicScheduleConfig config, final ValidationErrors.Builder errors) {

        if (config == null) {
            errors.addMessage("Settings must not be null");
            // Returning here stops the checks below from dereferencing a null config.
            return;
        }

        // Only the seven per-day times are checked, and only for days whose flag is set; one
        // parser is reused for all of them.
        Timeline.TimelineParser parser = Timeline.createParser(Timeline.TimelineStyle.TimeOfDay);

        if (config.getMonday()) {
            checkTimeline(errors, parser, "mondayTime", config.getMondayTime());
        }
        if (config.getTuesday()) {
            checkTimeline(errors, parser, "tuesdayTime", config.getTuesdayTime());
        }
        if (config.getWednesday()) {
            checkTimeline(errors, parser, "wednesdayTime", config.getWednesdayTime());
        }
        if (config.getThursday()) {
            checkTimeline(errors, parser, "thursdayTime", config.getThursdayTime());
        }
        if (config.getFriday()) {
            checkTimeline(errors, parser, "fridayTime", config.getFridayTime());
        }
        if (config.getSaturday()) {
            checkTimeline(errors, parser, "saturdayTime", config.getSaturdayTime());
        }
        if (config.getSunday()) {
            checkTimeline(errors, parser, "sundayTime", config.getSundayTime());
        }
    }
}
