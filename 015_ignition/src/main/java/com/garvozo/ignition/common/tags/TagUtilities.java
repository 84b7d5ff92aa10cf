package com.garvozo.ignition.common.tags;

import com.google.common.collect.Sets;
import com.garvozo.ignition.common.JsonUtilities;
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
import com.garvozo.ignition.common.tags.config.MemoryTagValuePersistence;
import com.garvozo.ignition.common.tags.config.TagConfiguration;
import com.garvozo.ignition.common.tags.config.TagConfigurationModel;
import com.garvozo.ignition.common.tags.config.TagGson;
import com.garvozo.ignition.common.tags.config.TagProviderValuePersistence;
import com.garvozo.ignition.common.tags.config.properties.EncodingProps;
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps;
import com.garvozo.ignition.common.tags.config.types.TagObjectType;
import com.garvozo.ignition.common.tags.model.TagConstants;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.paths.BasicTagPath;
import com.garvozo.ignition.common.util.CloneUtil;
import com.jidesoft.comparator.AlphanumComparator;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.python.core.PyObject;

/**
 * Static utilities.
 */
public class TagUtilities {

    public static final Gson TAG_GSON;

    public static final AlphanumComparator FOLDER_CHILD_COMPARATOR = new AlphanumComparator(false);

    /**
     * Orders configurations by name using the same alphanumeric comparator as folder children.
     */
    public static final Comparator<TagConfiguration> TAG_CONFIG_NAME_COMPARATOR =
        (o1, o2) -> FOLDER_CHILD_COMPARATOR.compare(o1.getName(), o2.getName());

    static {
        TAG_GSON = TagGson.create();
    }

    /**
     * The first character must be a letter, digit or underscore. Later characters may also be
     * space, parentheses, apostrophe, hyphen or colon. Dots and slashes never match.
     */
    private static final Pattern _validNamePattern = Pattern.compile("[\\p{L}\\d\\_][\\p{L}\\d_() '\\-:]*");

    public static boolean isValidName(String name) {
        if (name == null) {
            return false;
        }
        // Names over 255 characters are rejected before the regex is run.
        if (name.length() > 255) {
            return false;
        }
        Matcher m = _validNamePattern.matcher(name);
        return m.matches();
    }

    /**
     * If the provided name is legal, the name is returned as is. If the name is not legal, illegal characters
     * are replaced with underscores, and an underscore is prepended if the first character may not start a name.
     *
     * @param name the tag name to sanitize.
     * @return A legal name, or one that is cleaned up. Never null or empty. If the input is null, empty or longer
     * than 255 characters, an IllegalArgumentException is raised.
     */
    public static String sanitizeName(String name) throws IllegalArgumentException {
        if (name == null || name.isEmpty()) {
            throw new IllegalArgumentException("Cannot have an empty tag name.");
        }

        if (name.length() > 255) {
            throw new IllegalArgumentException("Cannot have a tag name greater than 255 characters.");
        }

        // Valid names are returned unchanged, so sanitizing a valid name is a no-op.
        if (isValidName(name)) {
            return name;
        }

        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);

            boolean legal =
                Character.isLetterOrDigit(c)
                    || c == '_'
                    || c == ' '
                    || c == '('
                    || c == ')'
                    || c == '\''
                    || c == '-'
                    || c == ':';

            // A first character that is legal elsewhere but may not start a name keeps its place,
            // and an underscore is put before it. An illegal first character is replaced instead.
            // For example, " ab" becomes "_ ab" and "a.b" becomes "a_b".
            boolean legalForFirstChar = Character.isLetter(c) || Character.isDigit(c) || c == '_';

            if (legal) {
                if (i == 0 && !legalForFirstChar) {
                    sb.append('_');
                }
                sb.append(c);
            } else {
                sb.append('_');
            }
        }

        return sb.toString();
    }

    @NoHint
    public static List<TagConfiguration> toTagConfiguration(Object o, TagPath basePath) throws Exception {
        List<TagConfiguration> userTagConfigs = new ArrayList<>();

        // A PyTagDictionary produces exactly one configuration, and basePath is not used for it.
        if (o instanceof PyTagDictionary pyTagDictionary) {
            userTagConfigs.add(pyTagDictionary.toTagConfiguration());
            return userTagConfigs;
        }

        BoundPropertySet jsonProps;
        if (o instanceof String s) {
            jsonProps = TAG_GSON.fromJson(s, BoundPropertySet.class);
        } else if (o instanceof PyObject pyObject) {
            JsonElement jsonElement = TypeUtilities.pyToGson(pyObject);
            jsonProps = TAG_GSON.fromJson(jsonElement, BoundPropertySet.class);
        } else if (o instanceof BoundPropertySet bps) {
            jsonProps = bps;
        } else if (o instanceof PropertySet ps) {
            jsonProps = new BasicBoundPropertySet(ps);
        } else {
            // A null o also ends here, with a NullPointerException from getClass() rather than
            // this exception.
            throw new IllegalArgumentException("Unable to handle unknown type '" + o.getClass().getSimpleName() + "'");
        }

        // A null basePath configures against the root path "".
        TagPath rootPath = basePath == null ? new BasicTagPath("") : basePath;
        configureEdit(userTagConfigs, rootPath, jsonProps);

        return userTagConfigs;
    }

    public static List<TagConfiguration> toTagConfiguration(TagPath path, BoundPropertySet config) {

        List<TagConfiguration> result = new ArrayList<>();
        configureEdit(result, path, config);
        return result;
    }


    /**
     * These carry structure (child tags, removals) or are set explicitly, so they are never copied
     * as plain properties of the configured tag.
     */
    private static final Set<Property<?>> jsonImportExclusions =
        Sets.newHashSet(EncodingProps.Tags, WellKnownTagProps.Path, WellKnownTagProps.TagType, EncodingProps.RemovedTags);

    /**
     * Configure `curPath` via `config`. The operation may create multiple configuration operations,
     * for tags added/changed, and tags deleted. To delete tags on the path, ensure that the config
     * specifies the "removedTags" property, with a list of sub-tag names that are to be removed.
     *
     * @param results    a list to populate with configuration operations
     * @param curPath    the base path to configure
     * @param config the config properties
     */
    protected static void configureEdit(List<TagConfiguration> results, TagPath curPath, BoundPropertySet config) {

        // Properties for the tag described by config, built separately so the source config is not modified.
        BoundPropertySet configProps = new BasicBoundPropertySet();
        List<String> removedTags = config.get(EncodingProps.RemovedTags);
        if (removedTags != null) {
            for (String n : removedTags) {
                // Deletes are child paths of curPath, not of the tag this config may create. They
                // are added to results before that tag's create operation.
                results.add(BasicTagConfiguration.createDelete(curPath.getChildPath(n)));
            }
        }

        // Copy the config properties and their bindings (a UDT member's value bound to a parameter),
        // but leave out the excluded ones (child tags, path, type, removed tags).
        for (PropertyValue prop : config.getValues()) {
            if (!jsonImportExclusions.contains(prop.getProperty())) {
                configProps.set(prop);
            }
        }
        config.getBoundProperties().forEach(p -> configProps.setBoundValue(p, config.getBoundValue(p)));

        TagPath thisPath = curPath;
        TagConfiguration thisCfg = null;
        // Name going to be used at thisPath
        String thisTagName = configProps.getOrDefault(WellKnownTagProps.Name);
        if (!StringUtils.isBlank(thisTagName)) {
            configProps.set(WellKnownTagProps.TagType, config.getOrDefault(WellKnownTagProps.TagType));
            // A "_types_" entry under a type path is not created as its own tag
            if (!(TagConstants.isTypePath(curPath) && "_types_".equalsIgnoreCase(thisTagName))) {
                // thisPath moves down only when a tag is created. For a blank name or a "_types_"
                // entry under a type path, children are configured relative to curPath itself.
                thisPath = curPath.getChildPath(configProps.getOrDefault(WellKnownTagProps.Name));
                thisCfg = BasicTagConfiguration.createNew(thisPath, configProps);
                results.add(thisCfg);
            }
        }

        List<BoundPropertySet> children = config.get(EncodingProps.Tags);

        if (children != null) {
            for (BoundPropertySet tc : children) {
                List<TagConfiguration> cCfg = new ArrayList<>();
                configureEdit(cCfg, thisPath, tc);

                // With no tag created at this level, the child operations are returned as siblings
                // in results rather than nested. With a tag created, they become children of
                // thisCfg and do not appear in results directly.
                if (thisCfg == null) {
                    results.addAll(cCfg);
                    continue;
                }

                // If thisCfg is not-null, add all sub-configurations to thisCfg
                for (TagConfiguration c : cCfg) {
                    thisCfg.addChild(c);
                }
            }
        }
    }

    /**
     * Convert an edit model into a JsonObject. Children are not filtered; all children of the model
     * are included in the JSON.
     *
     * @param editModel an edit model
     * @return a JsonObject (Gson Object)
     * @throws Exception for unforeseen, and unrecoverable errors
     */
    public static JsonObject toJsonObject(TagConfigurationModel editModel) throws Exception {
        // Only the model's local configuration is serialized. Name and tagType are then set from
        // the model, overwriting any values of the same name.
        JsonObject json = (JsonObject) TAG_GSON.toJsonTree(editModel.getLocalConfiguration(), PropertySet.class);
        json.addProperty(WellKnownTagProps.Name.getName(),editModel.getName());
        if (editModel.getType() != null) {
            json.addProperty(WellKnownTagProps.TagType.getName(), editModel.getType().name());
        }

        List<TagConfigurationModel> children = editModel.getChildren();


        // The tags key is omitted entirely for a model without children.
        if (!children.isEmpty()) {
            JsonArray childArray = new JsonArray();
            for (TagConfigurationModel childModel : children) {
                childArray.add(toJsonObject(childModel));
            }
            json.add(EncodingProps.Tags.getName(), childArray);
        }

        return json;
    }

    public static JsonObject toJsonObject(TagConfiguration config) {
        return toJsonObject(TAG_GSON, config);
    }

    public static JsonObject toJsonObject(Gson gson, TagConfiguration config) {
        JsonObject propsJson = (JsonObject) gson.toJsonTree(config, BoundPropertySet.class);
        propsJson.addProperty(WellKnownTagProps.Name.getName(),config.getName());
        if (config.getType() != null) {
            propsJson.addProperty(WellKnownTagProps.TagType.getName(), config.getType().name());
        }

        // The copy is made before children are added, so the child array is added to the copy and
        // does not pass through it.
        JsonObject json = (JsonObject) JsonUtilities.createDeterministicCopy(propsJson);

        List<? extends TagConfiguration> children = config.getChildren();


        if (!children.isEmpty()) {
            JsonArray childArray = new JsonArray();
            for (TagConfiguration childModel : children) {
                childArray.add(toJsonObject(gson, childModel));
            }
            json.add(EncodingProps.Tags.getName(), childArray);
        }

        return json;
    }

    public static String jsonToString(JsonElement json) {
        return jsonToString(TAG_GSON, json);
    }

    public static String jsonToString(Gson gson, JsonElement json) {
        return gson.toJson(json);
    }

    public static JsonElement stringToJson(String jsonStr) {
        return TAG_GSON.fromJson(jsonStr, JsonObject.class);
    }

    public static boolean checkTagFilter(BrowseFilter filter, TagPath tagPath, NodeDescription node) {
        // An empty filter accepts every node without looking at names, properties or quality.
        if (filter.isEmptyFilter()) {
            return true;
        }

        boolean match = filter.checkNameFilters(tagPath);

        if (!match) {
            return false;
        }

        // Only the tag type, plus the value source and data type for atomic tags or the type id
        // for UDTs, is available for property filtering. A filter on other properties is checked
        // against this reduced set.
        BoundPropertySet ps = new BasicBoundPropertySet();
        ps.set(WellKnownTagProps.TagType, node.getObjectType());

        if (TagObjectType.AtomicTag == node.getObjectType()) {
            ps.set(WellKnownTagProps.ValueSource, node.getSubTypeId());
            ps.set(WellKnownTagProps.DataType, node.getDataType());
        } else if (TagObjectType.UdtType == node.getObjectType() || TagObjectType.UdtInstance == node.getObjectType()) {
            ps.set(WellKnownTagProps.TypeId, node.getSubTypeId());
        }

        match = filter.checkProperties(ps);
        if (!match) {
            return false;
        }

        // Special Case, quality
        BrowseFilter.FilterPropertyValue qualityFilter = filter.getFilterProperty(WellKnownTagProps.Quality);
        if (qualityFilter != null) {
            // The quality filter applies only to atomic tags. Folders, UDTs and other types pass
            // it regardless of their value.
            if (TagObjectType.AtomicTag == node.getObjectType()) {
                // The filter value is cast without a check, so a quality filter must hold a
                // QualityCode.
                QualityCode filterQualityCode = (QualityCode) qualityFilter.value;
                // If the filter says to show only good quality tags and the value is not good then we do not show the tag
                // so match = false.
                if (filterQualityCode.isGood() && node.getCurrentValue().getQuality().isNotGood()) {
                    return false;
                }
                // If the filter says to show only bad quality tags and the value is good then we do not show the tag
                // so match = false.
                else if (filterQualityCode.isNotGood() && node.getCurrentValue().getQuality().isGood()) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Determines the type for a property of a tag config. For the 'Value' and 'DefaultValue' properties, the
     * config's data type is used if set; otherwise the class of `possibleVal` (unwrapped if it is a
     * QualifiedValue) is used, or String if it is null. For all other properties, prop.getType() is returned.
     *
     * @param config an instance of a tag config.
     * @param prop the config's property that we need a type for.
     * @param possibleVal existing value the user is trying to set on the property. This is not necessarily
     * the value of the prop in the config.
     * @return the class that represents the data type associated with this property.
     */
    public static Class<?> getTagPropertyType(PropertySet config, Property<?> prop, Object possibleVal) {

        if (WellKnownTagProps.Value.equals(prop) || WellKnownTagProps.DefaultValue.equals(prop)) {
            DataType t = (config == null) ? null : config.getOrDefault(WellKnownTagProps.DataType);
            if (t == null) {
                // A QualifiedValue is unwrapped so its contained value, not the wrapper, decides
                // the type. A null value falls back to String.
                if (possibleVal instanceof QualifiedValue) {
                    possibleVal = ((QualifiedValue) possibleVal).getValue();
                }
                return possibleVal == null ? String.class : possibleVal.getClass();
            } else {
                return t.getJavaType();
            }
        } else {
            return prop.getType();
        }
    }

    public static QualifiedValue cloneAndSetArrayValue(Object arrayValue, Object newVal, int pos)
        throws IllegalArgumentException {
        Object cloned = null;

        Object target = BasicQualifiedValue.unwrap(arrayValue);

        // The new element is written into the result of cloneArray, not into arrayValue.
        cloned = CloneUtil.cloneArray(target);
        // The quality returned by setArrayValue becomes the quality of the returned value.
        QualityCode result = TypeUtilities.setArrayValue(cloned, newVal, pos);
        return new BasicQualifiedValue(cloned, result);
    }


    public static MemoryTagValuePersistence mapToMemoryTagValuePersistence(TagProviderValuePersistence persistence) {
        MemoryTagValuePersistence memoryPersistence;
        // Any persistence other than Configuration and None maps to Database. A null argument
        // throws NullPointerException from the switch.
        switch (persistence) {
            case Configuration:
                memoryPersistence = MemoryTagValuePersistence.Configuration;
                break;
            case None:
                memoryPersistence = MemoryTagValuePersistence.None;
                break;
            default:
                memoryPersistence = MemoryTagValuePersistence.Database;
                break;
        }
        return memoryPersistence;
    }

}
