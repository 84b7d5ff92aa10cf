/*
 * Describes one browsable node (name, object type, sub-type id, data type, current value,
 * attributes, path, tooltip and free-form extended info) and exposes it two ways: plain getters,
 * and the PropertyValueSource lookup. In that lookup the static BUILT_IN table maps well-known
 * properties to getters, and any other property falls through to extendedInfo. Instances are
 * filled in through the nested builder, which writes straight into the fields; the property
 * factories use that builder to describe a single property as a leaf node. GsonAdapter writes and
 * reads a JSON form that carries only part of the fields.
 */
package com.garvozo.ignition.common.tags.browsing;

import com.google.common.base.Objects;
import com.garvozo.ignition.common.JsonUtilities;
import com.garvozo.ignition.common.browsing.BrowseFilter;
import com.garvozo.ignition.common.config.BasicPropertySet;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.config.PropertyValueSource;
import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonDeserializationContext;
import com.garvozo.ignition.common.gson.JsonDeserializer;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonParseException;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.common.tags.config.properties.RuntimeTagProps;
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps;
import com.garvozo.ignition.common.tags.config.types.TagObjectType;
import com.garvozo.ignition.common.tags.model.TagPath;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.Nullable;

/**
 * Fields have package access so the nested builder and adapter can set them directly.
 */
public class NodeDescription implements Serializable, PropertyValueSource {

    /**
     * get, contains and getProperties check this table before extendedInfo, so a built-in property
     * is always answered by its getter even if extendedInfo holds the same key.
     */
    static final Map<Property<?>, Function<NodeDescription, ?>> BUILT_IN;

    static {
        BUILT_IN = new HashMap<>();
        BUILT_IN.put(WellKnownTagProps.Name, NodeDescription::getName);
        // Goes through getDataType, so an unset data type reads here as DataType.String, never
        // null.
        BUILT_IN.put(WellKnownTagProps.DataType, NodeDescription::getDataType);
        BUILT_IN.put(WellKnownTagProps.TagType, NodeDescription::getObjectType);
        BUILT_IN.put(WellKnownTagProps.Value, NodeDescription::getCurrentValue);
        BUILT_IN.put(WellKnownTagProps.FormatString, NodeDescription::getDisplayFormat);
        BUILT_IN.put(WellKnownTagProps.Path, NodeDescription::getFullPath);
        // Goes through getAttributes, so an unset attribute set reads here as an empty set.
        BUILT_IN.put(RuntimeTagProps.Attributes, NodeDescription::getAttributes);

        // NodeDescription doesn't have a full point to the source config, so for the `ValueSource` and
        // `TypeId` functions below we need to look at the underlying tag object type/subtype id and determine which one
        // should get the info.
        BUILT_IN.put(WellKnownTagProps.ValueSource,
            d -> d.getObjectType() == TagObjectType.AtomicTag ? d.getSubTypeId() : null);

        // A description built without an object type has no TypeId.
        BUILT_IN.put(WellKnownTagProps.TypeId,
            d -> d.getObjectType() != null && d.getObjectType().isComplexTag() ? d.getSubTypeId() : null);
    }

    /**
     * The result is the key view of BUILT_IN itself, so it reflects the table directly rather than
     * a snapshot.
     */
    public static Set<Property<?>> getBuiltInProperties() {
        return BUILT_IN.keySet();
    }

    private static final long serialVersionUID = 1L;

    String name;
    TagObjectType objectType;
    String subTypeId;

    /**
     * Null means none were ever set; clearAttributes returns it to null, and equals treats null
     * and an empty set as different.
     */
    Set<NodeAttribute> attributes;

    boolean hasChildren = false;
    DataType dataType;
    /**
     * Null means the value is unknown; getCurrentValue substitutes a placeholder, getNullableValue
     * does not.
     */
    QualifiedValue currentValue;
    String displayFormat;
    String tooltip;
    TagPath fullPath;
    /**
     * Stays null until an extendedInfo builder call, and every lookup guards against that.
     */
    PropertySet extendedInfo = null;

    /**
     * Instances come from the builder or a subclass, never from outside callers directly.
     */
    protected NodeDescription() {
    }

    public String getName() {
        return name;
    }

    public DataType getDataType() {
        // The stored field stays null, so equals still tells an unset type apart from one set to
        // String.
        return dataType == null ? DataType.String : dataType;
    }

    /**
     * Returns the current TagValue. If current value is not known, an empty TagValue derived from
     * {@link QualifiedValue#UNKNOWN} is returned.
     * <p>
     * To check if the current value is <em>known</em> call {@link #getNullableValue()}
     *
     * @return the current TageValue or an empty TagValue is the current value is not known
     */
    public QualifiedValue getCurrentValue() {
        // The field itself is left null, so a later getNullableValue still reports the value as
        // unknown.
        return currentValue == null ? QualifiedValue.UNKNOWN.derive() : currentValue;
    }

    /**
     * Check for null to determine if a current value is present.
     */
    public @Nullable QualifiedValue getNullableValue() {
        return currentValue;
    }

    public String getDisplayFormat() {
        return displayFormat;
    }

    public String getTooltip() {
        return tooltip;
    }

    public TagPath getFullPath() {
        return fullPath;
    }

    public TagObjectType getObjectType() {
        return objectType;
    }

    public String getSubTypeId() {
        return subTypeId;
    }

    public Set<NodeAttribute> getAttributes() {
        // When set, the stored set itself is returned, not a copy.
        return attributes == null ? Collections.emptySet() : attributes;
    }

    public boolean hasChildren() {
        return hasChildren;
    }

    public static NodeDescriptionBuilder newBuilder(BrowseFilter.@Nullable Meta meta) {
        // The meta lives only on the builder and is not stored in the built description.
        BrowseFilter.Meta actualMeta = meta != null ? meta : BrowseFilter.Meta.DEFAULT;
        return new NodeDescriptionBuilder(actualMeta);
    }

    public static NodeDescriptionBuilder newBuilder() {
        return new NodeDescriptionBuilder(BrowseFilter.Meta.DEFAULT);
    }

    /**
     * Get any extended info as available.  Include adapters can use these extended
     * properties to convey useful data about the node object that may not actually
     * be derived from a configuration property of any type.
     */
    public PropertySet getExtendedInfo() {
        return extendedInfo;
    }

    @Override
    public Collection<Property<?>> getProperties() {
        // Starts from a fresh copy of the built-in keys, so adding extended keys leaves BUILT_IN
        // untouched; a key in both appears once.
        Set<Property<?>> ret = new HashSet<>(BUILT_IN.keySet());

        if (extendedInfo != null) {
            ret.addAll(extendedInfo.getProperties());
        }

        return ret;
    }

    @Override
    public boolean contains(Property<?> prop) {
        return BUILT_IN.containsKey(prop) || (extendedInfo != null && extendedInfo.contains(prop));
    }

    @Override
    public <T> @Nullable T getOrElse(Property<T> prop, T value) {
        // Returns the default only when the property is unknown: with Path in BUILT_IN and
        // fullPath unset, contains is true, so the result is null, not the default.
        return contains(prop) ? get(prop) : value;
    }

    @Override
    public <T> @Nullable T get(Property<T> prop) {
        if (BUILT_IN.containsKey(prop)) {
            // Unchecked cast; it relies on each BUILT_IN function returning the type its property
            // declares.
            return (T) BUILT_IN.get(prop).apply(this);
        }

        // With no extended info, any property outside BUILT_IN yields null.
        return (extendedInfo == null) ? null : extendedInfo.get(prop);
    }

    public static class NodeDescriptionBuilder {

        /**
         * Chosen once at construction; none of the shown builder methods read it.
         */
        public final BrowseFilter.Meta meta;

        /**
         * Every setter writes into this one instance, which build hands out as is.
         */
        NodeDescription info = new NodeDescription();

        public NodeDescriptionBuilder() {
            this.meta = BrowseFilter.Meta.DEFAULT;
        }

        private NodeDescriptionBuilder(BrowseFilter.Meta meta) {
            this.meta = meta;
        }

        /**
         * When other has null attributes or extendedInfo, whatever this builder already holds for
         * them is kept, not cleared.
         */
        public NodeDescriptionBuilder copy(NodeDescription other) {
            info.name = other.name;
            info.dataType = other.dataType;
            info.currentValue = other.currentValue;
            info.objectType = other.objectType;
            info.subTypeId = other.subTypeId;
            if (other.attributes != null) {
                // Attributes and extended info are copied into new containers, so later builder
                // additions do not change the source description; the remaining fields are shared
                // by reference.
                info.attributes = new HashSet<>(other.attributes);
            }
            info.hasChildren = other.hasChildren;
            info.displayFormat = other.displayFormat;
            info.tooltip = other.tooltip;
            info.fullPath = other.fullPath;
            if (other.extendedInfo != null) {
                info.extendedInfo = new BasicPropertySet(other.extendedInfo);
            }

            return this;
        }

        public NodeDescriptionBuilder name(String name) {
            info.name = name;
            return this;
        }

        public NodeDescriptionBuilder dataType(DataType type) {
            info.dataType = type;
            return this;
        }

        public NodeDescriptionBuilder dataType(Class<?> type) {
            // The DataType is derived from the Java class via DataType.getTypeForClass.
            info.dataType = DataType.getTypeForClass(type);
            return this;
        }

        public NodeDescriptionBuilder fullPath(TagPath path) {
            info.fullPath = path;
            return this;
        }

        public NodeDescriptionBuilder value(QualifiedValue value) {
            // Stores a new BasicQualifiedValue built from the argument rather than the argument
            // itself.
            info.currentValue = new BasicQualifiedValue(value);
            return this;
        }

        public NodeDescriptionBuilder objectType(TagObjectType type) {
            info.objectType = type;
            return this;
        }

        public NodeDescriptionBuilder subTypeId(String typeId) {
            info.subTypeId = typeId;
            return this;
        }

        public NodeDescriptionBuilder attributes(NodeAttribute... attr) {
            // Calls add to the set instead of replacing it; even a call with no arguments creates
            // an empty set, which is not equal to the null left by clearAttributes.
            if (info.attributes == null) {
                info.attributes = new HashSet<>();
            }
            if (attr != null) {
                info.attributes.addAll(Arrays.asList(attr));
            }
            return this;
        }

        public NodeDescriptionBuilder clearAttributes() {
            info.attributes = null;
            return this;
        }

        public <T> NodeDescriptionBuilder extendedInfo(Property<T> prop, T value) {
            if (info.extendedInfo == null) {
                // Created on first use; if a PropertySet was supplied through the other overload,
                // values are set into that same object.
                info.extendedInfo = new BasicPropertySet();
            }
            info.extendedInfo.set(prop, value);
            return this;
        }

        public NodeDescriptionBuilder extendedInfo(PropertySet propertySet) {
            // Replaces any earlier extended info wholesale and keeps the given reference.
            info.extendedInfo = propertySet;
            return this;
        }

        public NodeDescriptionBuilder hasChildren(boolean value) {
            info.hasChildren = value;
            return this;
        }

        public NodeDescriptionBuilder displayFormat(String format) {
            info.displayFormat = format;
            return this;
        }

        public NodeDescriptionBuilder tooltip(String tooltip) {
            info.tooltip = tooltip;
            return this;
        }

        public NodeDescription build() {
            // Returns the builder's own instance, not a copy, so setter calls after build also
            // change the returned description.
            return info;
        }

    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof NodeDescription that) {
            // Compares raw fields, not getter results, so a null dataType differs from
            // DataType.String and null attributes differ from an empty set.
            return (this.hasChildren == that.hasChildren)
                && Objects.equal(this.name, that.name)
                && Objects.equal(this.objectType, that.objectType)
                && Objects.equal(this.subTypeId, that.subTypeId)
                && Objects.equal(this.attributes, that.attributes)
                && Objects.equal(this.dataType, that.dataType)
                && Objects.equal(this.currentValue, that.currentValue)
                && Objects.equal(this.displayFormat, that.displayFormat)
                && Objects.equal(this.tooltip, that.tooltip)
                && Objects.equal(this.fullPath, that.fullPath)
                && Objects.equal(this.extendedInfo, that.extendedInfo);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Hashes the same fields equals compares, keeping the two consistent.
        return Objects.hashCode(name, objectType, subTypeId, attributes, hasChildren,
            dataType, currentValue, displayFormat, tooltip, fullPath, extendedInfo);
    }

    @Override
    public String toString() {
        // Omits fullPath and extendedInfo.
        return String.format(
            "TagDescription [name=%s, dataType=%s, currentValue=%s, objectType=%s, subTypeId=%s, " +
                "attributes=%s, hasChildren=%s, displayFormat=%s, tooltip=%s]",
            name, dataType, currentValue, objectType, subTypeId, attributes, hasChildren, displayFormat, tooltip
        );
    }

    public static NodeDescription property(Property<?> prop, QualifiedValue value) {
        // Uses a fresh builder with the default meta and builds it at once.
        return property(prop, value, newBuilder()).build();
    }

    public static NodeDescriptionBuilder property(Property<?> prop, QualifiedValue value,
                                                  NodeDescriptionBuilder builder) {
        // The name is capitalized unless the property type is Object: a property named "value" of
        // type Integer becomes "Value", while one of type Object keeps "value".
        return builder
            .name(prop.getType() == Object.class
                ? prop.getName()
                : StringUtils.capitalize(prop.getName()))
            .value(value)
            .hasChildren(false)
            .objectType(TagObjectType.Property)
            .dataType(DataType.getTypeForClass(prop.getType()));
    }

    public static class GsonAdapter implements JsonSerializer<NodeDescription>, JsonDeserializer<NodeDescription> {

        @Override
        public NodeDescription deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {

            // Keys missing from the JSON leave the matching field unset, except hasChildren, which
            // defaults to false.
            NodeDescriptionBuilder builder = newBuilder();
            JsonUtilities.read(json, "name").ifPresent(name -> builder.name(name.getAsString()));
            JsonUtilities.read(json,
                "objectType").ifPresent(typeString -> builder.objectType(TagObjectType.fromString(typeString.getAsString())));
            builder.subTypeId(JsonUtilities.readString(json, "subType", null));
            builder.hasChildren(JsonUtilities.readBoolean(json, "hasChildren", false));
            JsonUtilities.read(json, "dataType").ifPresent(dataType -> builder.dataType(DataType.valueOf(dataType.getAsString())));
            JsonUtilities.read(json, "displayFormat").ifPresent(displayFormat -> builder.displayFormat(displayFormat.getAsString()));
            JsonUtilities.read(json, "tooltip").ifPresent(tooltip -> builder.tooltip(tooltip.getAsString()));
            JsonUtilities.read(json, "attributes").ifPresent(attributesJson -> {
                JsonArray attributes = attributesJson.getAsJsonArray();
                NodeAttribute[] array = new NodeAttribute[attributes.size()];
                for (int i = 0; i < attributes.size(); i++) {
                    // Each array element becomes an attribute id; repeated ids collapse into one
                    // set entry.
                    array[i] = new NodeAttribute(attributes.get(i).getAsString());
                }
                builder.attributes(array);
            });

            return builder.build();
        }

        @Override
        public JsonElement serialize(NodeDescription src, Type typeOfSrc, JsonSerializationContext context) {
            JsonObject obj = new JsonObject();
            // Current value, full path and extended info are not written, so a round trip through
            // this adapter leaves them unset.
            obj.addProperty("name", src.getName());
            // objectType is omitted when unset, so it reads back as unset.
            if (src.getObjectType() != null) {
                obj.addProperty("objectType", src.getObjectType().name());
            }
            obj.addProperty("subType", src.getSubTypeId());
            obj.addProperty("hasChildren", src.hasChildren());
            // getDataType substitutes String for an unset type, so an unset data type is written
            // as "String" and reads back as DataType.String.
            if (src.getDataType() != null) {
                obj.addProperty("dataType", src.getDataType().name());
            }
            if (src.getDisplayFormat() != null) {
                obj.addProperty("displayFormat", src.getDisplayFormat());
            }
            if (src.getTooltip() != null) {
                obj.addProperty("tooltip", src.getTooltip());
            }
            // getAttributes returns an empty set for null, so attributes are always written, as an
            // empty array when none were set.
            if (src.getAttributes() != null) {
                Set<NodeAttribute> attributes = src.getAttributes();
                JsonArray a = new JsonArray();
                attributes.forEach(attr -> a.add(attr.getId()));
                obj.add("attributes", a);
            }
            return obj;
        }
    }
}
