package com.garvozo.ignition.common.tags;

import com.google.common.collect.Sets;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.browsing.BrowseFilter;
import com.garvozo.ignition.common.config.BasicBoundPropertySet;
import com.garvozo.ignition.common.config.BoundPropertySet;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.config.PropertyValue;
import com.garvozo.ignition.common.config.PyTagDictionary;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.script.hints.NoHint;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.common.tags.browsing.NodeDescription;
import com.garvozo.ignition.common.tags.config.BasicTagConfiguration;
import com.garvozo.ignition.common.tags.config.TagConfiguration;
import com.garvozo.ignition.common.tags.config.TagConfigurationModel;
import com.garvozo.ignition.common.tags.config.TagGson;
import com.garvozo.ignition.common.tags.config.properties.EncodingProps;
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps;
import com.garvozo.ignition.common.tags.config.types.TagObjectType;
import com.garvozo.ignition.common.tags.model.TagConstants;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.paths.BasicTagPath;
import com.garvozo.ignition.common.util.CloneUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.python.core.PyObject;

public class TagUtilities {

    /** JSON encoding/decoding with GSON */
    public static final Gson TAG_GSON = TagGson.create();

    /**
     * The first character must be a letter, digit or '_'; later characters may also be space,
     * parentheses, apostrophe, '-' or ':'.
     */
    private static final Pattern _validNamePattern = Pattern
            .compile("[\\p{L}\\d\\_][\\p{L}\\d_() '\\-:]*");

    /**
     * These describe structure (children, path, type, removed children) rather than a tag's own
     * settings, so configureEdit keeps them out of the copied properties.
     */
    private static final Set<Property<?>> jsonImportExclusions =
            Sets.newHashSet(EncodingProps.Tags, WellKnownTagProps.Path, WellKnownTagProps.TagType,
                    EncodingProps.RemovedTags);

    /**
     * Test if the provided name matches the regular expression for a valid tag name.
     * Valid names start with a letter, digit or '_', may contain any unicode letter, number, space or the characters "_()'-:",
     * and are at most 255 characters long.
     * @param name name to validate
     * @return if the name is considered to be valid
     */
    public static boolean isValidName(String name) {
        if (name == null)
            return false;

        // Checked before the regex so over-long names are rejected without matching.
        if (name.length() > 255)
            return false;

        Matcher m = _validNamePattern.matcher(name);
        return m.matches();
    }

    /**
     * Convert a tag name into one that is valid by replacing invalid characters with '_'. A legal character that may
     * not start a name gets a '_' prepended when it comes first.
     * A valid tag name starts with a letter, digit or '_', and may contain any unicode letter, number, space or the characters "_()'-:".
     * @param name name to sanitize
     * @return sanitized version of the name
     */
    public static String sanitizeName(String name) throws IllegalArgumentException {
        if (name == null || name.length() == 0)
            throw new IllegalArgumentException("Cannot have an empty tag name.");

        if (name.length() > 255)
            throw new IllegalArgumentException("Cannot have a tag name greater than 255 characters.");

        // Valid names come back unchanged, so sanitizing is idempotent.
        if (isValidName(name))
            return name;

        final StringBuilder sb = new StringBuilder();

        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            // Character.isLetterOrDigit is broader than the regex's \p{L} and \d, so a character
            // kept here may still fail isValidName.
            boolean legal = (Character.isLetterOrDigit(c) || c == '_' || c == ' ' || c == '(' || c == ')' || c == '\''
                    || c == '-' || c == ':');
            boolean legalForFirstChar = (Character.isLetter(c) || Character.isDigit(c) || c == '_');
            if (legal) {
                // A leading space, '(', ')', apostrophe, '-' or ':' is kept after a prepended '_',
                // e.g. "-x" becomes "_-x", one character longer; a name already 255 long can thus
                // come out at 256.
                if ((i == 0) && !legalForFirstChar) {
                    sb.append('_');
                }
                sb.append(c);
            } else {
                // One '_' replaces each illegal char, e.g. "a.b" becomes "a_b".
                sb.append('_');
            }
        }

        return sb.toString();
    }

    /**
     * Take a representation of a TagConfiguration (tag dictionary, JSON string, python object or property set) and
     * translate it to one or multiple real instances of {@link TagConfiguration}.
     * @param o tag configuration to translate
     * @param basePath base path to build on. If null, uses the empty tag path.
     * @return configuration list
     */
    @NoHint
    public static List<TagConfiguration> toTagConfiguration(Object o, TagPath basePath) throws Exception {

        List<TagConfiguration> userTagConfigs = new ArrayList<>();

        if (o instanceof PyTagDictionary) {
            // A tag dictionary converts itself directly; basePath is not used on this path.
            userTagConfigs.add(((PyTagDictionary) o).toTagConfiguration());
            return userTagConfigs;
        }

        BoundPropertySet jsonProps;
        if (o instanceof String) {
            jsonProps = TAG_GSON.fromJson(((String) o), BoundPropertySet.class);
        } else if (o instanceof PyObject) {
            JsonElement jsonElement = TypeUtilities.pyToGson((PyObject) o);
            jsonProps = TAG_GSON.fromJson(jsonElement, BoundPropertySet.class);
        } else if (o instanceof BoundPropertySet) {
            jsonProps = (BoundPropertySet) o;
        } else if (o instanceof PropertySet) {
            jsonProps = new BasicBoundPropertySet((PropertySet) o);
        } else {
            // A null argument reaches this line and throws NullPointerException on getClass
            // instead.
            throw new IllegalArgumentException("Unable to handle unknown type '" + o.getClass().getSimpleName() + "'");
        }

        TagPath rootPath = basePath == null ? new BasicTagPath("") : basePath;
        configureEdit(userTagConfigs, rootPath, jsonProps);

        return userTagConfigs;
    }

    /**
     * Take a {@link BoundPropertySet} representing a collection of changes to tags and translate it to one or more
     * {@link TagConfiguration} instances.
     * @param path TagPath to load it at
     * @param config configuration to translate
     * @return list of tag configurations representing the changes to tags
     */
    public static List<TagConfiguration> toTagConfiguration(TagPath path, BoundPropertySet config) {
        List<TagConfiguration> result = new ArrayList<>();
        configureEdit(result, path, config);
        return result;
    }

    /**
     * Appends to results in order: deletions for this level first, then this tag's new config,
     * then children.
     */
    protected static void configureEdit(List<TagConfiguration> results, TagPath path, BoundPropertySet config) {

        // Configuration set for the properties of the named tag; every property except the excluded
        // structural ones is copied over.
        BoundPropertySet configProps = new BasicBoundPropertySet();

        // accumulate removed tags; these are indicated as 'name' strings without properties within the parent group
        List<String> removedTags = config.get(EncodingProps.RemovedTags);
        if (removedTags != null) {
            for (String n : removedTags) {
                // Removed names are resolved against the incoming path, not against this tag's own
                // path.
                TagConfiguration tc =  BasicTagConfiguration.createDelete(path.getChildPath(n));
                results.add(tc);
            }
        }

        // copy the tag's own properties
        for (PropertyValue prop : config.getValues()) {
            if (!jsonImportExclusions.contains(prop.getProperty())) {
                configProps.set(prop);
            }
        }

        TagPath thisPath = path;
        TagConfiguration thisCfg = null;
        String thisTagName = configProps.getOrDefault(WellKnownTagProps.Name);
        // A config with no name only groups children or removals; no configuration is made for it,
        // and children stay on the parent path.
        if (!StringUtils.isBlank(thisTagName)) {
            // The type is read from the original config because jsonImportExclusions kept it out
            // of configProps.
            configProps.set(WellKnownTagProps.TagType, config.getOrDefault(WellKnownTagProps.TagType));

            // skip configuration of the _types_ folder itself
            if (!TagConstants.isTypePath(path) || !"_types_".equalsIgnoreCase(thisTagName)) {
                thisPath = path.getChildPath(configProps.getOrDefault(WellKnownTagProps.Name));
                thisCfg = BasicTagConfiguration.createNew(thisPath, configProps);
                results.add(thisCfg);
            }
        }

        // Step into children within the config property set; their paths are built on this tag's path
        List<BoundPropertySet> children = config.get(EncodingProps.Tags);
        if (children != null) {
            for (BoundPropertySet tc : children) {
                // if no configuration was created for this tag, the children go straight into the results,
                // otherwise they are added as children of this tag's configuration
                List<TagConfiguration> cCfg = new ArrayList<>();
                configureEdit(cCfg, thisPath, tc);
                // Without a config for this node, child configs become top-level results so
                // nothing is lost.
                if (thisCfg == null) {
                    results.addAll(cCfg);
                } else {
                    for (TagConfiguration c : cCfg) {
                        thisCfg.addChild(c);
                    }
                }
            }
        }
    }

    /**
     * Return the JsonObject that represents the editModel provided that recursively collects children
     * into sub-objects.
     * @param editModel to translate
     * @return json representation of the current editModel
     */
    public static JsonObject toJsonObject(TagConfigurationModel editModel) throws Exception {
        // Assumes the local configuration serializes to a JSON object; the cast fails otherwise.
        JsonObject json = (JsonObject)TAG_GSON.toJsonTree(editModel.getLocalConfiguration(), PropertySet.class);
        json.addProperty(WellKnownTagProps.Name.getName(), editModel.getName());
        if (editModel.getType() != null) {
            json.addProperty(WellKnownTagProps.TagType.getName(), editModel.getType().name());
        }

        List<TagConfigurationModel> children = editModel.getChildren();
        if (!children.isEmpty()) {
            JsonArray cA = new JsonArray();
            for (TagConfigurationModel childModel : children) {
                // Recurses once per nesting level, so very deep hierarchies add matching stack
                // depth.
                cA.add(toJsonObject(childModel));
            }

            json.add(EncodingProps.Tags.getName(), cA);
        }

        return json;
    }

    /**
     * Convert a JsonElement into a string representation using the tag GSON instance
     * @param json element to translate into a string
     * @return string representation of the JSON object
     */
    public static String jsonToString(JsonElement json) {
        return TAG_GSON.toJson(json);
    }

    public static JsonElement stringToJson(String jsonStr) {
        // Input that is valid JSON but not an object fails to parse as JsonObject.
        return TAG_GSON.fromJson(jsonStr, JsonObject.class);
    }

    /**
     * Check if the node description is represented by the provided filter.
     * Will check name, property and quality filters.
     *
     * @param filter filter to check against
     * @param tagPath tag path
     * @param node node description
     * @return true if the {@link com.garvozo.ignition.common.tags.model.TagPath} and/or {@link NodeDescription}
     *      match the filter.
     */
    public static boolean checkTagFilter(BrowseFilter filter, TagPath tagPath, NodeDescription node) {
        // An empty filter accepts every node without consulting the description.
        if (filter.isEmptyFilter()) {
            return true;
        }

        // apply name filter
        boolean match = filter.checkNameFilters(tagPath);
        if (!match) return false;

        // apply type filter
        BoundPropertySet ps = new BasicBoundPropertySet();
        ps.set(WellKnownTagProps.TagType, node.getObjectType());
        // Only atomic tags have value source and data type; UDT types and instances are matched by
        // their type id.
        if (TagObjectType.AtomicTag == node.getObjectType()) {
            ps.set(WellKnownTagProps.ValueSource, node.getSubTypeId());
            ps.set(WellKnownTagProps.DataType, node.getDataType());
        } else if (TagObjectType.UdtType == node.getObjectType() || TagObjectType.UdtInstance == node.getObjectType()) {
            ps.set(WellKnownTagProps.TypeId, node.getSubTypeId());
        }

        match = filter.checkProperties(ps);
        if (!match) return false;

        // apply quality filter
        BrowseFilter.FilterPropertyValue qualityFilter = filter.getFilterProperty(WellKnownTagProps.Quality);
        // Quality is only tested on atomic tags; other node kinds pass the quality filter
        // untouched.
        if (qualityFilter != null && TagObjectType.AtomicTag == node.getObjectType()) {
            QualityCode filterQualityCode = (QualityCode) qualityFilter.value;
            // Only good versus not-good is compared, not the exact quality code.
            if (filterQualityCode.isGood() && node.getCurrentValue().getQuality().isNotGood()) return false;
            if (filterQualityCode.isNotGood() && node.getCurrentValue().getQuality().isGood()) return false;
        }

        // passes all filters
        return true;
    }

    /**
     * Return the java type for the specified property.  If the property is {@link WellKnownTagProps#Value} then
     * we use the configured {@link DataType}, or else the type of the possible value.
     * @param config configuration to inspect for data-type when we're requesting the value
     * @param prop property to inspect
     * @param possibleVal possible value (if we have to dig) to inspect against
     * @return java class of the specified property.
     */
    public static Class<?> getTagPropertyType(PropertySet config, Property<?> prop, Object possibleVal) {
        if (WellKnownTagProps.Value.equals(prop)) {
            DataType t = config == null ? null : config.getOrDefault(WellKnownTagProps.DataType);
            if (t == null) {
                if (possibleVal != null && possibleVal instanceof QualifiedValue) {
                    possibleVal = ((QualifiedValue)possibleVal).getValue();
                }

                // With no data type and no value, the property is treated as text.
                return possibleVal == null ? String.class : possibleVal.getClass();
            } else {
                return t.getJavaType();
            }
        } else {
            return prop.getType();
        }
    }

    /**
     * This will clone the current array of primitives and set the new value provided in the location
     * specified.  This will result in a naive coercion.
     *
     * @param arrayValue current array of objects (primitives)
     * @param newVal new value to set into the index location
     * @param pos new value location
     */
    public static QualifiedValue cloneAndSetArrayValue(Object arrayValue, Object newVal, int pos) throws IllegalArgumentException {
        Object cloned = null;
        Object target = BasicQualifiedValue.unwrap(arrayValue);
        // The copy is modified, so the caller's array is left as it was.
        cloned = CloneUtil.cloneArray(target);
        QualityCode result = TypeUtilities.setArrayValue(cloned, newVal, pos);
        // The quality reports how setting the element went.
        return new BasicQualifiedValue(cloned, result);
    }

}
