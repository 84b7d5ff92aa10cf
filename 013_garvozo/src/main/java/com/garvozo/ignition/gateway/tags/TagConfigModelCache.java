/*
 * Keeps a merged tag property model and rebuilds it only when its inputs change. A rebuild copies
 * the base model from `TagConfigurationManager`, then sets the allowed type ids (when UDT types
 * are allowed), then the tag group values, then runs each registered decorator. The base model and
 * the type and group lists used are recorded so that `shouldRebuild` can compare them with the
 * next call's inputs.
 */
package com.garvozo.ignition.gateway.tags;

import com.garvozo.ignition.common.config.BasicMutableConfigurationPropertyModel;
import com.garvozo.ignition.common.config.ConfigurationPropertyModel;
import com.garvozo.ignition.common.config.MutableConfigurationPropertyModel;
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps;
import com.garvozo.ignition.gateway.tags.config.TagConfigurationManager;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public class TagConfigModelCache {

    private final TagConfigurationManager tagConfigManager;
    private final boolean allowUdtTypes;

    private ConfigurationPropertyModel cachedModel;
    private ConfigurationPropertyModel cachedTagConfigModel;
    private List<String> currentRegisteredTypes;
    private List<String> currentTagGroupNames;

    private final List<Consumer<MutableConfigurationPropertyModel>> externalDecorators = new ArrayList<>();

    public TagConfigModelCache(TagConfigurationManager tagConfigManager, boolean allowUdtTypes) {
        this.tagConfigManager = tagConfigManager;
        this.allowUdtTypes = allowUdtTypes;
    }

    public ConfigurationPropertyModel getConfigPropertyModel(
        List<String> udtTypes,
        List<String> tagGroups
    ) {

        ConfigurationPropertyModel tagPropModel = tagConfigManager.getTagPropertyModel();

        // The base model is fetched on every call, even when the cached result is returned.
        if (shouldRebuild(udtTypes, tagGroups, tagPropModel)) {
            BasicMutableConfigurationPropertyModel mutableModel =
                new BasicMutableConfigurationPropertyModel();

            tagPropModel.mergeTo(mutableModel);

            if (allowUdtTypes) {
                updateUdtTypes(udtTypes, mutableModel);
            }

            updateTagGroups(tagGroups, mutableModel);
            // Decorators run only during a rebuild. One added after a model is cached takes effect
            // at the next rebuild, since adding it does not mark the cache stale.
            externalDecorators.forEach(decorator -> decorator.accept(mutableModel));

            cachedModel = mutableModel.getModelSnapshot();
            cachedTagConfigModel = tagPropModel;
        }

        return cachedModel;
    }

    private boolean shouldRebuild(
        List<String> registeredTypes,
        List<String> tagGroups,
        ConfigurationPropertyModel tagConfig
    ) {

        if (cachedModel == null || cachedTagConfigModel == null) {
            return true;
        } else {
            // A rebuild is triggered when the current base model lacks something the cached base
            // model had.
            boolean tagModelChanges = !tagConfig.containsAll(cachedTagConfigModel);
            // When UDT types are not allowed, `currentRegisteredTypes` stays null and this is
            // always false, so type lists never force a rebuild.
            boolean typesChanged = allowUdtTypes && (currentRegisteredTypes == null ||
                !currentRegisteredTypes.equals(registeredTypes)
            );

            // `List.equals` is order-sensitive, so the same group names in a different order also
            // cause a rebuild.
            boolean groupsChanged = currentTagGroupNames == null || !currentTagGroupNames.equals(tagGroups);

            return typesChanged || groupsChanged || tagModelChanges;
        }
    }

    public void addTagConfigModelDecorator(Consumer<MutableConfigurationPropertyModel> decorator) {
        externalDecorators.add(decorator);
    }

    private void updateUdtTypes(List<String> udtTypes, MutableConfigurationPropertyModel m) {
        // An empty list leaves `TypeId` with whatever allowed values came from the base model. It
        // is still recorded, so a later call with an empty list does not rebuild.
        if (!udtTypes.isEmpty()) {
            m.setAllowedValues(WellKnownTagProps.TypeId, udtTypes);
        }

        currentRegisteredTypes = udtTypes;
    }

    protected void updateTagGroups(List<String> tagGroups, MutableConfigurationPropertyModel m) {
        if (!tagGroups.isEmpty()) {
            m.setResourceValues("taggroups", tagGroups);
        }

        currentTagGroupNames = tagGroups;
    }

}
