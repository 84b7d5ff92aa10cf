/*
 * Connects tag configuration to the gateway search-and-replace feature. retrieveSearchableObjects
 * asks each provider named in the filter for the configs under the filter's base path.
 * processTagModel then walks each tree and emits one TagSearchResult per local property, expanding
 * alarms, permissions and event scripts into results whose sub-property id has the form
 * prefix[index]. processReplacement later takes one such result and either renames the tag or
 * re-reads it, checks that the stored value still equals the searched value, and saves a
 * one-property edit. Each asynchronous call waits up to 60 seconds, and errors it catches are
 * logged and returned as QualityCode values.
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
import com.garvozo.ignition.common.search.SearchReplacement;
import com.garvozo.ignition.common.search.SearchResult;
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
import com.garvozo.ignition.gateway.search.GatewaySearchProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;

/**
 * Tag search provider implementation.
 *
 */
public class TagSearchProvider implements GatewaySearchProvider {

    /**
     * These properties hold structured objects rather than plain values, so processTagModel hands
     * each one to a dedicated method instead of emitting it as a single result.
     */
    private static final List<Property<?>> ComplexProps = Arrays.asList(
            WellKnownTagProps.Alarms, WellKnownTagProps.PermissionModel, WellKnownTagProps.EventScripts);

    // These get rendered disabled for replacement
    public static final Set<Property<?>> ImmutableProps = ImmutableSet.<Property<?>>of(WellKnownTagProps.ValueSource);


    public static final String PROVIDER_NAME = "Tags";

    private GatewayContext context;
    private final LoggerEx logger = LoggerEx.newBuilder().build("tags.search.provider");

    public TagSearchProvider(GatewayContext context) {
        this.context = context;
    }

    @Override
    public String getName() {
        return PROVIDER_NAME;
    }

    /**
     * Results from all providers are collected into one list. A provider that is missing, or whose
     * fetch fails or runs past 60 seconds, is logged and skipped, so the list can cover only some
     * of the requested providers.
     */
    @Override
    public List<SearchResult> retrieveSearchableObjects(Filter<?> filter, boolean includeImmutableItems, TaskProgressListener progress) {
        TagSearchFilter tagFilter = (TagSearchFilter) filter;
        TagPath basePath = ((TagSearchFilter) filter).getBaseTagPath();

        List<SearchResult> results = new ArrayList<SearchResult>();

        for (String providerName : tagFilter.getTagProviders()) {
            // Cancellation is checked once per provider here and once per tag inside
            // processTagModel. Here it discards anything already gathered and returns an empty
            // list.
            if (progress.isCanceled()) {
                return Collections.emptyList();
            }

            TagProvider provider = context.getTagManager().getTagProvider(providerName);
            if (provider == null) {
                logger.errorf("Tag provider '%s' was not found", providerName);
                continue;
            }

            List<TagConfigurationModel> allTags;
            try {
                // Both flags are true for the search fetch, while updateTag passes false for the
                // first. The call blocks for at most 60 seconds, and a timeout lands in the catch
                // below.
                allTags = provider.getTagConfigsAsync(Arrays.asList(basePath), true, true).get(60, TimeUnit.SECONDS);
            } catch (Exception e) {
                logger.error("Error when retrieving tags", e);
                continue;
            }

            // Top-level models get a null parent path, so their own path starts each full path.
            for (TagConfigurationModel tag : allTags) {
                processTagModel(tag, tagFilter, includeImmutableItems, results, progress, null);
            }
        }

        return results;
    }

    @Override
    public QualityCode processReplacement(SearchReplacement replacement) {
        TagSearchResult searchResult = (TagSearchResult) replacement.getSearchResult();
        TagPath tagPath = searchResult.getTagPath();
        Property<?> prop = searchResult.getProperty();
        String propName = prop.getName();

        // The mutable flag was fixed at search time by processTagModel or the process helper
        // methods.
        if (!searchResult.isMutable()) {
            return QualityCode.Error.derive(String.format("Search result '%s.%s' is read-only", tagPath.toStringFull(), propName));
        }

        // Null and non-String values are refused because updateTag both compares and writes the
        // value as text.
        if (searchResult.getValue() == null || !String.class.equals(searchResult.getValue().getClass())) {
            return QualityCode.Error.derive(String.format("Search result '%s.%s' is not a String", tagPath.toStringFull(), propName));
        }

        // Only updateTag uses this provider; renameTag goes through the tag manager instead.
        TagProvider tagProvider = context.getTagManager().getTagProvider(tagPath.getSource());
        QualityCode result;
        // Only the tag's own Name property, which has no sub-property id, is a rename. A Name
        // property inside an alarm definition carries an id such as prefix[alarm] and goes through
        // updateTag instead.
        if (WellKnownTagProps.Name.getName().equals(propName) && StringUtils.isBlank(searchResult.getSubPropId())) {
            result = renameTag(searchResult, replacement);
        } else {
            result = updateTag(tagProvider, searchResult, replacement);
        }

        return result;
    }

    /**
     * Renames through the tag manager with CollisionPolicy.Abort and returns the code for the
     * single renamed tag. The replacement text is taken as the new name without checking the
     * searched value, which differs from updateTag.
     */
    protected QualityCode renameTag(TagSearchResult searchResult, SearchReplacement replacement) {
        String newTagName = replacement.getReplacementText();
        TagPath tagPath = searchResult.getTagPath();

        try {
            List<QualityCode> moveResults =
                    context.getTagManager().renameTag(tagPath, newTagName, CollisionPolicy.Abort).get(60, TimeUnit.SECONDS);
            return moveResults.get(0);
        } catch (Exception e) {
            logger.error(String.format("Tag rename failed for tag '%s'", tagPath.toStringFull()), e);
            return QualityCode.Error_Exception.derive(String.format("Tag rename failed: %s", e.getMessage()));
        }
    }


    /**
     * Uses an optimistic check. It re-fetches the tag and compares the stored value with the value
     * seen during the search, returning reportDirtyTag's Bad code if they differ. Otherwise it
     * builds a BoundPropertySetDiff holding only the changed property and saves it as an edit with
     * CollisionPolicy.Overwrite.
     */
    protected QualityCode updateTag(TagProvider tagProvider, TagSearchResult searchResult, SearchReplacement replacement) {
        TagPath tagPath = searchResult.getTagPath();
        String subPropId = searchResult.getSubPropId();
        Property<?> prop = searchResult.getProperty();
        String replacementText = replacement.getReplacementText();

        // Fetch the most current tag config
        TagConfigurationModel editModel;
        try {
            List<TagConfigurationModel> models = tagProvider.getTagConfigsAsync(Arrays.asList(tagPath), false, true).get(60, TimeUnit.SECONDS);
            // A single path was requested, so the first model belongs to this tag.
            editModel = models.get(0);
            // if the editModel is new, then this tag has probably been deleted
            if (editModel.isNew()) {
                // Throwing into the local catch makes the missing-tag case logged and returned the
                // same way as a failed fetch.
                throw new Exception("Tag is not editable, it may have been removed");
            }
        } catch (Exception e) {
            logger.error(String.format("Could not retrieve tag '%s' for editing", tagPath.toStringFull()), e);
            return QualityCode.Error_Exception.derive(String.format("Tag rename failed: %s", e.getMessage()));
        }

        // This is the same local configuration the search read its values from, so the comparisons
        // below match what the search showed.
        PropertySet localConfig = editModel.getLocalConfiguration();

        // collects the changed properties for the edit
        BoundPropertySetDiff diff = new BoundPropertySetDiff();

        if (!StringUtils.isBlank(subPropId)) {
            // The id must contain '[' and then ']', which is the shape the process helper methods
            // build. For example, an id of P[High] gives subPropName P and propIndex High.
            String subPropName = subPropId.substring(0, subPropId.indexOf('['));
            String propIndex = subPropId.substring(subPropId.indexOf('[') + 1, subPropId.indexOf(']'));

            if (WellKnownTagProps.Alarms.getName().equals(subPropName)) {
                AlarmConfiguration alarmConfig = (AlarmConfiguration) localConfig.get(WellKnownTagProps.Alarms);

                if (alarmConfig == null) {
                    return QualityCode.Bad_NotFound.derive("Alarm configuration not found");
                }

                // Definitions are looked up by name, matching the alarm.getName() that
                // processAlarms placed between the brackets.
                AlarmDefinition def = alarmConfig.get(propIndex);
                if (def == null) {
                    return QualityCode.Bad_NotFound.derive(String.format("Alarm definition '%s' not found", propIndex));
                }

                String oldVal = (String) def.get(prop);

                // make sure the old property value hasn't changed
                if (!searchResult.getValue().equals(oldVal)) {
                    return reportDirtyTag(tagPath);
                }

                // change the value on the alarm definition and mark the PropertySetDiff as dirty
                localConfig.remove(WellKnownTagProps.Alarms);
                // The definition is edited in place, and the whole alarm configuration goes into
                // the diff, so the edit replaces the alarms property as a unit.
                def.set(prop, replacementText);
                diff.set(WellKnownTagProps.Alarms, alarmConfig);
            } else if (WellKnownTagProps.PermissionModel.getName().equals(subPropName)) {
                TagPermissionsModel permissions = (TagPermissionsModel) localConfig.get(WellKnownTagProps.PermissionModel);

                // the index holds "zone|role"
                TagPermissionsModel.ZoneRole zoneRole = new TagPermissionsModel.ZoneRole();
                // The index holds zone|role; for example, Z1|Operator splits into zone Z1 and role
                // Operator. Only the first two parts are used.
                String[] elements = propIndex.split("\\|");
                zoneRole.setZone(elements[0]);
                zoneRole.setRole(elements[1]);

                // An absent pair means the permissions changed after the search, so it is treated
                // as a dirty tag.
                if (!permissions.getAccessMap().containsKey(zoneRole)) {
                    return reportDirtyTag(tagPath);
                } else {
                    // The entry is taken out before its key is changed and then put back under the
                    // edited key with the same Boolean permission.
                    Boolean permission = permissions.getAccessMap().remove(zoneRole);
                    // The synthetic property name set by processTagPermissions chooses which half
                    // to replace; any name other than zone replaces the role.
                    if (prop.getName().equals("zone")) {
                        zoneRole.setZone(replacementText);
                    } else {
                        zoneRole.setRole(replacementText);
                    }

                    permissions.getAccessMap().put(zoneRole, permission);
                    localConfig.remove(WellKnownTagProps.PermissionModel);
                    diff.set(WellKnownTagProps.PermissionModel, permissions);
                }
            } else if (WellKnownTagProps.EventScripts.getName().equals(subPropName)) {
                TagEventScripts scripts = (TagEventScripts) localConfig.get(WellKnownTagProps.EventScripts);
                // Scripts are keyed by the event id placed between the brackets. The whole script
                // text is compared, so any change to the script since the search rejects the edit.
                String theScript = scripts.get(propIndex);

                if (!searchResult.getValue().equals(theScript)) {
                    return reportDirtyTag(tagPath);
                } else {
                    localConfig.remove(WellKnownTagProps.EventScripts);
                    scripts.set(propIndex, replacementText);
                    diff.set(WellKnownTagProps.EventScripts, scripts);
                }
            }
        } else {
            // Plain properties are compared and replaced directly, and the diff carries just this
            // one property holding the full replacement text.
            String oldVal = (String) localConfig.get(prop);

            // make sure the old property value hasn't changed
            if (!searchResult.getValue().equals(oldVal)) {
                return reportDirtyTag(tagPath);
            }

            localConfig.remove(prop);
            diff.set(prop, replacementText);
        }

        TagConfiguration tagEdit = BasicTagConfiguration.createEdit(tagPath, diff);

        // save the tag edit
        try {
            // One edit is saved, so the first code in the list is this tag's result.
            List<QualityCode> editResults = tagProvider.saveTagConfigsAsync(Arrays.asList(tagEdit), CollisionPolicy.Overwrite).get(60, TimeUnit.SECONDS);
            QualityCode result = editResults.get(0);
            return result;
        } catch (Exception e) {
            logger.error(String.format("Tag edit failed for tag '%s'", tagPath.toStringFull()), e);
            return QualityCode.Error_Exception.derive(String.format("Tag edit failed: %s", e.getMessage()));
        }
    }

    /**
     * Used wherever the stored value no longer matches what the search returned; it is logged as a
     * warning and returned as Bad rather than as an exception code.
     */
    private QualityCode reportDirtyTag(TagPath tagPath) {
        logger.warn(String.format("Tag configuration has been modified since search was performed, replacement operation has " +
                "been rejected for tag '%s'", tagPath.toStringFull()));
        return QualityCode.Bad.derive("Tag configuration has been modified since search was performed");
    }

    /**
     * Walks the tree depth-first. It builds this tag's full path from the parent's, emits results
     * when the filter passes the local configuration, and then recurses into the children. The
     * filter only decides this tag's own results, so children are visited even when their parent
     * fails it, while a non-editable child is skipped together with its whole subtree.
     */
    protected void processTagModel(
            TagConfigurationModel tag,
            TagSearchFilter tagFilter,
            boolean includeImmutableItems,
            List<SearchResult> results,
            TaskProgressListener progress,
            @Nullable TagPath parentPath) {

        // can bail if cancelled
        if (progress.isCanceled()) {
            return;
        }

        // Each level appends its own path to the parent's full path, so nested results carry the
        // complete path.
        TagPath fullTagPath = BasicTagPath.append(parentPath, tag.getPath());

        if (tagFilter.passes(tag.getLocalConfiguration())) {
            PropertySet localProps = tag.getLocalConfiguration();

            for (PropertyValue pv : localProps.getValues()) {
                // Complex properties are matched by Property identity and then dispatched by name
                // to the helper that expands them.
                if (ComplexProps.contains(pv.getProperty())) {
                    String propName = pv.getProperty().getName();

                    // check all the alarms
                    if (WellKnownTagProps.Alarms.getName().equals(propName)) {
                        // process each alarm configuration and add results, not filter qualified yet
                        AlarmConfiguration alarmConfig = (AlarmConfiguration) pv.getValue();
                        processAlarms(results, alarmConfig, fullTagPath, includeImmutableItems);
                    } else if (WellKnownTagProps.PermissionModel.getName().equals(propName)) {
                        TagPermissionsModel permissions = (TagPermissionsModel) pv.getValue();
                        processTagPermissions(results, permissions, fullTagPath);
                    } else if (WellKnownTagProps.EventScripts.getName().equals(propName)) {
                        TagEventScripts scripts = (TagEventScripts) pv.getValue();
                        processTagEventScripts(results, scripts, fullTagPath);
                    }
                    // if there's some other complex prop we want to process, put it here
                } else {
                    // add the simple string properties
                    boolean mutable = !ImmutableProps.contains(pv.getProperty()) &&
                                String.class.equals(pv.getProperty().getType());
                    // A property is mutable only when it is absent from ImmutableProps and its
                    // declared type is String, so ValueSource is never mutable. Immutable
                    // properties are kept only when includeImmutableItems is set, and the empty
                    // sub-property id marks a top-level property.
                    if (!mutable && !includeImmutableItems) {
                        continue;
                    }
                    TagSearchResult result = new TagSearchResult(fullTagPath, "", pv.getProperty(), pv.getValue(), mutable);
                    results.add(result);
                }
            }
        }

        // process children recursively, can bail here if canceled
        for (TagConfigurationModel childTag : tag.getChildren()) {
            // only descend into editable tags
            if (childTag.isEditable()) {
                processTagModel(childTag, tagFilter, includeImmutableItems, results, progress, fullTagPath);
            }
        }
    }

    /**
     * Emits one result per property of every alarm definition, using the alarm name as the bracket
     * index. String-typed properties are replaceable, and other types are added as read-only only
     * when includeImmutableItems is set; ImmutableProps is not consulted here.
     */
    protected void processAlarms(List<SearchResult> results, AlarmConfiguration alarmConfig, TagPath tagPath, boolean includeImmutableItems) {
        List<AlarmDefinition> alarms = alarmConfig.getDefinitions();

        String subPropId = WellKnownTagProps.Alarms.getName() + "[%s]";

        for (AlarmDefinition alarm : alarms) {
            for (PropertyValue pv : alarm.getValues()) {
                // only String properties are replaceable
                if (String.class.equals(pv.getProperty().getType())) {
                    TagSearchResult result =
                            new TagSearchResult(tagPath, String.format(subPropId, alarm.getName()), pv.getProperty(), pv.getValue(), true);
                    results.add(result);
                } else if (includeImmutableItems) {
                    TagSearchResult result =
                            new TagSearchResult(tagPath, String.format(subPropId, alarm.getName()), pv.getProperty(), pv.getValue(), false);
                    results.add(result);
                }
            }
        }
    }

    /**
     * Emits two replaceable results for each zone and role key, one holding the zone and one the
     * role. Both share the id with zone|role inside the brackets, and updateTag tells them apart
     * by the synthetic property name. The Boolean permission values are not emitted.
     */
    protected void processTagPermissions(List<SearchResult> results, TagPermissionsModel permissions, TagPath tagPath) {
        String propPath = WellKnownTagProps.PermissionModel + "[%s|%s]";

        // The keys of the access map are zone/role pairs
        Set<TagPermissionsModel.ZoneRole> zones = permissions.getAccessMap().keySet();

        for (TagPermissionsModel.ZoneRole zone : zones) {
            TagSearchResult zoneResult =
                    new TagSearchResult(tagPath, String.format(propPath, zone.getZone(), zone.getRole()),
                            new BasicProperty("zone", String.class), zone.getZone(), true);
            TagSearchResult roleResult =
                    new TagSearchResult(tagPath, String.format(propPath, zone.getZone(), zone.getRole()),
                            new BasicProperty("role", String.class), zone.getRole(), true);
            results.add(zoneResult);
            results.add(roleResult);
        }
    }

    /**
     * Emits one replaceable result per defined event id. Each result carries the full script text
     * under a synthetic script property, with the event id as the bracket index that updateTag
     * looks up.
     */
    protected void processTagEventScripts(List<SearchResult> results, TagEventScripts scripts, TagPath tagPath) {
        String propPath = WellKnownTagProps.EventScripts.getName() + "[%s]";
        Set<String> eventIds = scripts.getDefinedEvents();

        for (String eventId : eventIds) {
            TagSearchResult result =
                    new TagSearchResult(tagPath, String.format(propPath, eventId), new BasicProperty("script", String.class), scripts.get(eventId), true);
            results.add(result);
        }
    }
}
