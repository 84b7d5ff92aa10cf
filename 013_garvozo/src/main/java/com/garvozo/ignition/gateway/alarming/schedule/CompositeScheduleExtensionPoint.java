/*
 * Defines the composite schedule type, whose config holds two schedule names registered as
 * reference properties. A config becomes either a runtime CompositeSchedule or a
 * CompositeScheduleModel built from the schedule manager's models. A model becomes a config again
 * by reading its children's names in order. Blank names are dropped on both build paths, so a
 * model can hold fewer than two children, and createSettingsObject maps the missing ones to null.
 */
package com.garvozo.ignition.gateway.alarming.schedule;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.user.schedule.AbstractScheduleModel;
import com.garvozo.ignition.common.user.schedule.CompositeScheduleModel;
import com.garvozo.ignition.gateway.config.DecodedResource;
import com.garvozo.ignition.gateway.config.ExtensionPoint;
import com.garvozo.ignition.gateway.config.ExtensionPointConfig;
import com.garvozo.ignition.gateway.config.ValidationErrors;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.web.nav.ReactComponentInfo;
import com.garvozo.ignition.gateway.web.nav.WebUiComponent;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

// This schedule type has two reference properties, schedule1 and schedule2 each of which points to a concrete schedule.
public class CompositeScheduleExtensionPoint extends ScheduleExtensionPoint<CompositeScheduleConfig> {
  /**
   * Both names are null, so a freshly created composite has no children and fails validate until
   * both names are filled in.
   */
  private static final CompositeScheduleConfig DEFAULT_SETTINGS = new CompositeScheduleConfig(null, null);

  protected CompositeScheduleExtensionPoint() {
    super(
      "composite schedule",
      "ScheduleTypes.CompositeScheduleType.Display",
      "ScheduleTypes.CompositeScheduleType.Description"
    );

    // Include CompositeScheduleConfig in BundleUtil
    BundleUtil.get().addBundle(CompositeScheduleConfig.class);

    // Register the two child schedule names as references so renames of the targets are tracked
    this.<String>addReferenceProperty("schedule1",
      ref ->
        ref
        .targetType(ScheduleManager.SCHEDULE_RESOURCE_TYPE)
        .value(CompositeScheduleConfig::schedule1)
        .caseSensitive(true)
        .onUpdate((config, newName) -> new CompositeScheduleConfig(newName, config.schedule2()))
    );
    // onUpdate keeps schedule1 and swaps in only the renamed schedule2, so renaming one target
    // leaves the other reference intact.
    this.<String>addReferenceProperty("schedule2",
      ref ->
        ref
        .targetType(ScheduleManager.SCHEDULE_RESOURCE_TYPE)
        .value(CompositeScheduleConfig::schedule2)
        .caseSensitive(true)
        .onUpdate((config, newName) -> new CompositeScheduleConfig(config.schedule1(), newName))
    );

  }

  @Override
  public Optional<Class<CompositeScheduleConfig>> settingsType() {
    return Optional.of(CompositeScheduleConfig.class);
  }

  @Override
  public Optional<CompositeScheduleConfig> defaultSettings() {
    // Default settings have both schedule1 and schedule2 set to null.
    return Optional.of(DEFAULT_SETTINGS);
  }

  /**
   * The same React form is returned whatever component type is asked for.
   */
  @Override
  public Optional<WebUiComponent> getWebUiComponent(ExtensionPoint.ComponentType type) {
    return Optional.of(new ReactComponentInfo("CompositeForm"));
  }

  @Override
  public Schedule createSchedule(GatewayContext context, String name, CompositeScheduleConfig config) {
    // Names are added schedule1 first, then schedule2, skipping blanks; for example schedule1 ""
    // and schedule2 "B" gives the list ["B"].
    List<String> scheduleNames = new ArrayList<>();
    if (StringUtils.isNotBlank(config.schedule1())) {
      scheduleNames.add(config.schedule1());
    }
    if (StringUtils.isNotBlank(config.schedule2())) {
      scheduleNames.add(config.schedule2());
    }
    return new CompositeSchedule(context, name, scheduleNames);
  }

  @Override
  public AbstractScheduleModel createScheduleModel(
    GatewayContext context,
    DecodedResource<ExtensionPointConfig<ScheduleProfileConfig, ?>> resource) {

    // An absent settings object is rejected here, before any schedule lookup.
    CompositeScheduleConfig settings =
      this.getSettings(resource.config())
      .orElseThrow(() -> new IllegalArgumentException("Settings must not be null"));

    // In here we use the settings ref to the sub schedule, which is the name of it so we get it out of the schedule manager to return it.
    List<AbstractScheduleModel> childModels = new ArrayList<>();
    // Each non-blank name is resolved through the schedule manager. Position is kept only when
    // schedule1 is set: with schedule1 blank and schedule2 "B", B's model lands at index 0, which
    // createSettingsObject later reads as schedule1.
    if (StringUtils.isNotBlank(settings.schedule1())) {
      AbstractScheduleModel model1 = context.getScheduleManager().getScheduleModel(settings.schedule1());
      childModels.add(model1);
    }
    if (StringUtils.isNotBlank(settings.schedule2())) {
      AbstractScheduleModel model2 = context.getScheduleManager().getScheduleModel(settings.schedule2());
      childModels.add(model2);
    }
    // Name and description come from the resource itself, not from the composite settings.
    CompositeScheduleModel model = new CompositeScheduleModel(childModels);
    model.setName(resource.name());
    model.setDescription(resource.description());

    return model;
  }

  @Override
  public CompositeScheduleConfig createSettingsObject(@NonNull AbstractScheduleModel scheduleModel) {
    // The config is rebuilt from child model names by position, index 0 to schedule1 and index 1
    // to schedule2; any other model type is rejected.
    if (scheduleModel instanceof CompositeScheduleModel compositeScheduleModel) {
      // A model built from a config with a blank name has fewer than two children; a missing
      // child maps to a null name.
      List<AbstractScheduleModel> models = compositeScheduleModel.getModels();
      AbstractScheduleModel modelOne = models.size() > 0 ? models.get(0) : null;
      AbstractScheduleModel modelTwo = models.size() > 1 ? models.get(1) : null;
      return new CompositeScheduleConfig(
        modelOne == null ? null : modelOne.getName(),
        modelTwo == null ? null : modelTwo.getName());
    } else {
      throw new IllegalArgumentException("Model must be a CompositeScheduleModel");
    }
  }

  @Override
  protected void validate(@Nullable CompositeScheduleConfig settings, ValidationErrors.Builder errors) {
    if (settings == null) {
      errors.addMessage("Settings must not be null");
      return;
    }
    errors.requireNotBlank("schedule1", settings.schedule1());
    errors.requireNotBlank("schedule2", settings.schedule2());
    // The check passes when schedule1 is null, since requireNotBlank has already flagged that
    // case. The comparison uses String.equals, so it is case-sensitive like the reference
    // properties: "A" and "a" are accepted as different schedules.
    errors.checkFields(settings.schedule1() == null || !settings.schedule1().equals(settings.schedule2()),
      "Schedule 1 and Schedule 2 cannot be the same",
      "schedule1",
      "schedule2");
  }
}
