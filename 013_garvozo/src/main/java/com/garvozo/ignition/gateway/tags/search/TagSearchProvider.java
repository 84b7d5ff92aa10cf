/*
 * Collects the string-valued parts of tag configurations as search results and later writes a
 * replacement text back into one of those parts. retrieveSearchableObjects asks each named
 * provider for its tag tree and hands every model to processTagModel. processTagModel walks the
 * tree recursively and turns plain properties into results directly. Alarms, permissions and event
 * scripts go to helper methods, which tag each result with a sub-property id such as
 * "Alarms[HighAlarm]". processReplacement takes one such result and either renames the tag or
 * re-reads its configuration, checks the value is unchanged since the search, and saves a
 * one-property edit.
 */
package com.garvozo.ignition.gateway.tags.search;

import com.google.common.collect.ImmutableSet;
import com.garvozo.ignition.common.alarming.config.AlarmConfiguration;
import com.garvozo.ignition.common.alarming.config.AlarmDefinition;
import com.garvozo.ignition.common.config.BasicProperty;
import com.garvozo.ignition.common.config.BoundPropertySetDiff;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.config.PropertyValue;
import com.garvozo.ignition.common.gui.progress.TaskProgressListener;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.search.Filter;
import com.garvozo.ignition.common.search.TagReplacementOp;
import com.garvozo.ignition.common.sqltags.model.TagPermissionsModel;
import com.garvozo.ignition.common.sqltags.model.scripts.TagEventScripts;
import com.garvozo.ignition.common.tags.config.BasicTagConfiguration;
import com.garvozo.ignition.common.tags.config.CollisionPolicy;
import com.garvozo.ignition.common.tags.config.TagConfiguration;
import com.garvozo.ignition.common.tags.config.TagConfigurationModel;
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.model.TagProvider;
import com.garvozo.ignition.common.tags.paths.BasicTagPath;
import com.garvozo.ignition.common.tags.search.TagSearchFilter;
import com.garvozo.ignition.common.tags.search.TagSearchResult;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.model.GatewayContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.Nullable;

public class TagSearchProvider {

    /**
     * Structured properties that are never reported whole; processTagModel expands each of them
     * into one result per alarm property, zone/role pair or event script.
     */
    private static final List<Property<?>> ComplexProps = Arrays.asList(WellKnownTagProps.Alarms, WellKnownTagProps.PermissionModel, WellKnownTagProps.EventScripts);

    /**
     * String properties in this set are still reported as non-mutable, so processReplacement
     * refuses to rewrite them.
     */
    public final static Set<Property<?>> ImmutableProps =
        ImmutableSet.<Property<?>>of(WellKnownTagProps.ValueSource);

    private final GatewayContext context;

    private final LoggerEx logger = LoggerEx.newBuilder().build("tags.search.provider");

    public TagSearchProvider(GatewayContext context) {
        this.context = context;
    }

    /**
     * The filter must be a TagSearchFilter or the cast throws. Cancellation is checked once per
     * provider and returns an empty list, dropping results gathered from earlier providers. A
     * provider that is unknown, fails or takes longer than 60 seconds is logged and skipped, so
     * the other providers are still searched.
     */
    public List<TagSearchResult> retrieveSearchableObjects(Filter<?> filter, boolean includeImmutableItems, TaskProgressListener progress) {
        TagSearchFilter tagFilter = (TagSearchFilter)filter;
        TagPath basePath = ((TagSearchFilter)filter).getBaseTagPath();
        List<TagSearchResult> results = new ArrayList<>();
        for (String providerName : tagFilter.getTagProviders()) {
            if (progress.isCanceled())
                return Collections.emptyList();

            TagProvider provider = context.getTagManager().getTagProvider(providerName);
            if (provider == null) {
                logger.errorf("Tag provider '%s' was not found", providerName);
                continue;
            }

            List<TagConfigurationModel> allTags;
            try {
                allTags=provider.getTagConfigsAsync(Arrays.asList(basePath), true, true).get(60, TimeUnit.SECONDS);
            } catch (Exception e) {
                logger.error("Error when retrieving tags", e);
                continue;
            }
            // Top-level models get a null parent path, so their own path starts the full path that
            // processTagModel builds for descendants.
            for (TagConfigurationModel tag : allTags) {
                processTagModel(tag, tagFilter, includeImmutableItems, results, progress, null);
            }
        }
        return results;
    }

    /**
     * The read-only and non-String checks run before any provider is touched, so a result the
     * search marked immutable can never reach renameTag or updateTag. The provider is looked up
     * from the tag path's source, the same provider the search read from.
     */
    public QualityCode processReplacement(TagReplacementOp replacement) {
        TagSearchResult searchResult = replacement.getSearchResult();
        TagPath tagPath = searchResult.getTagPath();

        Property<?> prop = searchResult.getProperty();
        String propName = prop.getName();
        if (!searchResult.isMutable())
            return QualityCode.Error.derive(String.format("Search result '%s.%s' is read-only", tagPath.toStringFull(), propName));
        if (searchResult.getValue() == null || !String.class.equals(searchResult.getValue().getClass()))
            return QualityCode.Error.derive(String.format("Search result '%s.%s' is not a String", tagPath.toStringFull(), propName));
        TagProvider tagProvider = context.getTagManager().getTagProvider(tagPath.getSource());
        QualityCode result;
        // Only the tag's own Name property renames the tag; a result for an alarm's name carries a
        // sub-property id such as "Alarms[HighAlarm]" and goes to updateTag instead.
        if (WellKnownTagProps.Name.getName().equals(propName) && StringUtils.isBlank(searchResult.getSubPropId())) {
            // tag rename
            result = renameTag(searchResult, replacement);
        }
        else {
            result = updateTag(tagProvider, searchResult, replacement);
        }
        return result;
    }

    /**
     * With CollisionPolicy.Abort the rename is not forced over an existing tag of that name. The
     * first code in the returned list is the result for the single tag. A timeout after 60 seconds
     * or any other exception becomes an Error_Exception code carrying the exception message.
     */
    protected QualityCode renameTag(TagSearchResult searchResult, TagReplacementOp replacement) {
        String newTagName = replacement.getReplacementText();
        TagPath tagPath = searchResult.getTagPath();

        // tag rename
        try {
            List<QualityCode> moveResults = context.getTagManager().renameTag(tagPath, newTagName, CollisionPolicy.Abort).get(60, TimeUnit.SECONDS);
            return moveResults.get(0);
        }
        catch (Exception e) {
            logger.error(String.format("Tag rename failed for tag '%s'", tagPath.toStringFull()), e);
            return QualityCode.Error_Exception.derive(String.format("Tag rename failed: %s", e.getMessage()));
        }
    }

    /**
     * Re-reads the tag's current configuration and, for the one searched value, checks it still
     * equals what the search captured before building a diff with only that property. Stale values
     * end in reportDirtyTag without saving anything. The search result's value is known to be a
     * non-null String because processReplacement checked it.
     */
    protected QualityCode updateTag(TagProvider tagProvider, TagSearchResult searchResult, TagReplacementOp replacement) {
        TagPath tagPath = searchResult.getTagPath();
        String subPropId = searchResult.getSubPropId();
        Property<?> prop = searchResult.getProperty();
        String replacementText = replacement.getReplacementText();
        TagConfigurationModel editModel;
        try {
            List<TagConfigurationModel> models = tagProvider.getTagConfigsAsync(Arrays.asList(tagPath), false, true).get(60, TimeUnit.SECONDS);
            // One path was requested, so the first model is that tag.
            editModel = models.get(0);
            // a new model means the tag no longer exists in the provider
            if (editModel.isNew())
                throw new Exception("Tag is not editable, it may have been removed");
        }
        catch (Exception e) {
            logger.error(String.format("Could not retrieve tag '%s' for editing", tagPath.toStringFull()), e);
            return QualityCode.Error_Exception.derive(String.format("Tag rename failed: %s", e.getMessage()));
        }

        PropertySet localConfig = editModel.getLocalConfiguration();
        BoundPropertySetDiff diff = new BoundPropertySetDiff();
        if (!StringUtils.isBlank(subPropId)){
            // The sub-property id must have the form name[index]; for "Alarms[HighAlarm]"
            // subPropName is "Alarms" and propIndex is "HighAlarm". For permissions,
            // "PermissionModel[Default|Operator]" gives the index "Default|Operator".
            String subPropName = subPropId.substring(0, subPropId.indexOf('['));
            String propIndex = subPropId.substring( subPropId.indexOf('[') + 1, subPropId.indexOf(']'));
            if (WellKnownTagProps.Alarms.getName().equals(subPropName)) {
                // Handling an alarm property
                AlarmConfiguration alarmConfig = localConfig.get(WellKnownTagProps.Alarms);
                if (alarmConfig == null)
                    return QualityCode.Bad_NotFound.derive("Alarm configuration not found");
                AlarmDefinition def = alarmConfig.get(propIndex);
                if (def == null)
                    return QualityCode.Bad_NotFound.derive(String.format("Alarm definition '%s' not found", propIndex));
                // Make sure the alarm prop has not been modified since the search
                String oldVal = (String)def.get(prop);
                if (!searchResult.getValue().equals(oldVal)) {
                    return reportDirtyTag(tagPath);
                }
                localConfig.remove(WellKnownTagProps.Alarms);
                // The definition is changed in place inside alarmConfig, and the whole alarm
                // configuration is then put into the diff as the new value of the Alarms property.
                def.set(new PropertyValue(prop, replacementText));
                diff.set(WellKnownTagProps.Alarms, alarmConfig);
            }
            else if (WellKnownTagProps.PermissionModel.getName().equals(subPropName)) {
                // Handling a tag permission model property
                TagPermissionsModel permissions = localConfig.get(WellKnownTagProps.PermissionModel);
                TagPermissionsModel.ZoneRole zoneRole = new TagPermissionsModel.ZoneRole();
                // split takes a regular expression, so the pipe is escaped; "Default|Operator"
                // gives zone "Default" and role "Operator", matching the id format written by
                // processTagPermissions.
                String[] elements = propIndex.split("\\|");
                zoneRole.setZone(elements[0]);
                zoneRole.setRole(elements[1]);
                if (!permissions.getAccessMap().containsKey(zoneRole))
                    // permission has probably been removed and re-added since search
                    return reportDirtyTag(tagPath);
                else {
                    // The entry is removed under its old key before the key is changed, then put
                    // back with the same Boolean, so the access flag moves to the edited zone or
                    // role.
                    Boolean permission = permissions.getAccessMap().remove(zoneRole);
                    // processTagPermissions creates only the properties "zone" and "role", so any
                    // name other than "zone" is handled as the role.
                    if (prop.getName().equals("zone"))
                        zoneRole.setZone(replacementText);
                    else
                        zoneRole.setRole(replacementText);
                    permissions.getAccessMap().put(zoneRole, permission);
                    localConfig.remove(WellKnownTagProps.PermissionModel);
                    diff.set(WellKnownTagProps.PermissionModel, permissions);
                }
            }
            else if (WellKnownTagProps.EventScripts.getName().equals(subPropName)) {
                // Handling tag event script property
                TagEventScripts scripts = localConfig.get(WellKnownTagProps.EventScripts);
                // propIndex is the event id written by processTagEventScripts; the change is
                // rejected if the stored script text no longer equals the searched text.
                String theScript = scripts.get(propIndex);
                if (!searchResult.getValue().equals(theScript)) {
                    // the script has been changed since the search
                    return reportDirtyTag(tagPath);
                }
                else {
                    localConfig.remove(WellKnownTagProps.EventScripts);
                    scripts.set(propIndex, replacementText);
                    diff.set(WellKnownTagProps.EventScripts, scripts);
                }
            }
        }
        else {
            // Top-level property, not a sub property
            String oldVal = (String)localConfig.get(prop);
            // Make sure the prop has not been modified since the search
            if (!searchResult.getValue().equals(oldVal)) {
                return reportDirtyTag(tagPath);
            }
            localConfig.remove(prop);
            diff.set(new PropertyValue(prop, replacementText));
        }

        // The edit carries only the diff, so the other properties of the tag are left as they are.
        // CollisionPolicy.Overwrite lets the edit replace the existing tag's values, and the first
        // returned code is the result for this one tag.
        TagConfiguration tagEdit = BasicTagConfiguration.createEdit(tagPath, diff);
        try {
            List<QualityCode> editResults = tagProvider.saveTagConfigsAsync(Arrays.asList(tagEdit), CollisionPolicy.Overwrite).get(60, TimeUnit.SECONDS);
            QualityCode result = editResults.get(0);
            return result;
        }
        catch (Exception e) {
            logger.error(String.format("Tag edit failed for tag '%s'", tagPath.toStringFull()), e);
            return QualityCode.Error_Exception.derive(String.format("Tag edit failed: %s", e.getMessage()));
        }
    }

    /**
     * Shared outcome of every stale-value check in updateTag: a warning in the log and a Bad code
     * for the caller.
     */
    private QualityCode reportDirtyTag(TagPath tagPath) {
        logger.warn(String.format("Tag configuration has been modified since search was performed, replacement operation has been rejected for tag '%s'" , tagPath.toStringFull()));
        return QualityCode.Bad.derive("Tag configuration has been modified since search was performed");
    }

    /**
     * The full path passed down lets each result carry the tag's complete path for
     * processReplacement. The filter applies only to this node's own properties, so children are
     * visited even when the parent fails the filter. A child that is not editable is skipped
     * together with its whole subtree. Cancellation is checked at every node.
     */
    protected void processTagModel(TagConfigurationModel tag, TagSearchFilter tagFilter, boolean includeImmutableItems, List<TagSearchResult> results, TaskProgressListener progress, @Nullable TagPath parentPath) {
        if (progress.isCanceled())
            return;

        TagPath fullTagPath = BasicTagPath.append(parentPath, tag.getPath());
        if (tagFilter.passes(tag.getLocalConfiguration()))
        {
            // Tag passes filters, process its properties
            PropertySet localProps = tag.getLocalConfiguration();
            for (PropertyValue pv : localProps.getValues()) {
                if (ComplexProps.contains(pv.getProperty())) {
                    // sub prop
                    String propName = pv.getProperty().getName();
                    if (WellKnownTagProps.Alarms.getName().equals(propName)) {
                        // process alarms
                        AlarmConfiguration alarmConfig = (AlarmConfiguration)pv.getValue();
                        processAlarms(results, alarmConfig, fullTagPath, includeImmutableItems);
                    }
                    else if (WellKnownTagProps.PermissionModel.getName().equals(propName)) {
                        // process tag permissions
                        TagPermissionsModel permissions = (TagPermissionsModel)pv.getValue();
                        processTagPermissions(results, permissions, fullTagPath);
                    }
                    else if (WellKnownTagProps.EventScripts.getName().equals(propName)) {
                        // process tag event scripts
                        TagEventScripts scripts = (TagEventScripts)pv.getValue();
                        processTagEventScripts(results, scripts, fullTagPath);
                    }
                } else {
                    // A property is mutable only if it is String-typed and not in ImmutableProps.
                    // ValueSource is therefore reported immutable, and so is any numeric property.
                    // Immutable properties are added only when includeImmutableItems is true, and
                    // the empty sub-property id marks them as top-level.
                    boolean mutable = !ImmutableProps.contains(pv.getProperty()) && String.class.equals(pv.getProperty().getType());
                    if (!mutable && !includeImmutableItems)
                        continue;
                    TagSearchResult result = new TagSearchResult(fullTagPath, "", pv.getProperty(), pv.getValue(), mutable);
                    results.add(result);
                }
            }
        }

        // process children
        for (TagConfigurationModel childTag : tag.getChildren()) {
            // skip tags that can't be edited
            if (!childTag.isEditable())
                continue;
            processTagModel(childTag, tagFilter, includeImmutableItems, results, progress, fullTagPath);
        }

    }

    /**
     * Adds one result per property of every alarm definition, with id "Alarms[<alarm name>]" so
     * updateTag can find the definition by name. String-typed values are mutable; other types are
     * added, as read-only, only when includeImmutableItems is set. ImmutableProps is not checked
     * here.
     */
    protected void processAlarms(List<TagSearchResult> results, AlarmConfiguration alarmConfig, TagPath tagPath, boolean includeImmutableItems) {
        List<AlarmDefinition> alarms = alarmConfig.getDefinitions();
        String subPropId = WellKnownTagProps.Alarms.getName() + "[%s]";
        for(AlarmDefinition alarm : alarms) {
            for (PropertyValue pv : alarm.getValues()) {
                if (String.class.equals(pv.getProperty().getType())) {
                    TagSearchResult result = new TagSearchResult(tagPath, String.format(subPropId, alarm.getName()), pv.getProperty(), pv.getValue(), true);
                    results.add(result);
                }
                else
                {
                    if (!includeImmutableItems)
                        continue;
                    TagSearchResult result = new TagSearchResult(tagPath, String.format(subPropId, alarm.getName()), pv.getProperty(), pv.getValue(), false);
                    results.add(result);
                }
            }
        }
    }

    /**
     * Adds two mutable results for each zone/role key, using the synthetic String properties
     * "zone" and "role" and a shared id holding both parts joined by a pipe. updateTag splits that
     * id to rebuild the key, so a zone or role that itself contains a pipe would be parsed into
     * the wrong parts. includeImmutableItems has no effect here.
     */
    protected void processTagPermissions(List<TagSearchResult> results, TagPermissionsModel permissions, TagPath tagPath) {
        String propPath = WellKnownTagProps.PermissionModel + "[%s|%s]";
        Set<TagPermissionsModel.ZoneRole> zones = permissions.getAccessMap().keySet();
        for (TagPermissionsModel.ZoneRole zone : zones) {
            TagSearchResult zoneResult = new TagSearchResult(tagPath, String.format(propPath, zone.getZone(), zone.getRole()), new BasicProperty("zone", String.class), zone.getZone(), true);
            TagSearchResult roleResult = new TagSearchResult(tagPath, String.format(propPath, zone.getZone(), zone.getRole()), new BasicProperty("role", String.class), zone.getRole(), true);
            results.add(zoneResult);
            results.add(roleResult);
        }
    }

    /**
     * Adds one mutable result per defined event, with a synthetic "script" property whose value is
     * that event's script text. updateTag compares this text with the stored script before
     * overwriting it.
     */
    protected void processTagEventScripts(List<TagSearchResult> results, TagEventScripts scripts, TagPath tagPath) {
        String propPath = WellKnownTagProps.EventScripts.getName() + "[%s]";
        Set<String> eventIds = scripts.getDefinedEvents();
        for (String eventId : eventIds) {
            TagSearchResult result = new TagSearchResult(tagPath, String.format(propPath, eventId), new BasicProperty("script", String.class), scripts.get(eventId), true);
            results.add(result);
        }
    }
}
