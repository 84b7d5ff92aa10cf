/*
 * Describes one browsable tag node: its name, object kind, sub-type id, attribute flags, whether
 * it has children, data type, current value, display format and full path. Instances are filled
 * field by field through NodeDescriptionBuilder. The property helpers use it to shape a property
 * into a childless Property node. The getters supply defaults for an unset data type, value and
 * attribute set. GsonAdapter maps the fields to JSON and leaves out the value and the full path.
 */
package com.garvozo.ignition.common.tags.browsing;

import com.garvozo.ignition.common.JsonUtilities;
import com.garvozo.ignition.common.config.Property;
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
import com.garvozo.ignition.common.tags.config.types.TagObjectType;
import com.garvozo.ignition.common.tags.model.TagPath;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class NodeDescription implements Serializable {
    private static final long serialVersionUID = 1L;

    String name;
    TagObjectType objectType;
    String subTypeId;
    /**
     * Stays null until the builder adds attributes; getAttributes hides that by returning an empty
     * set.
     */
    private Set<NodeAttribute> attributes;
    boolean hasChildren = false;

    DataType dataType;
    QualifiedValue currentValue;
    String displayFormat;

    /**
     * Set only through the builder's fullPath or copy; neither JSON adapter writes or reads it.
     */
    TagPath fullPath;

    protected NodeDescription() { }

    public String getName() {
        return name;
    }

    /**
     * An unset type reads as String, so callers never get null here.
     */
    public DataType getDataType() {
        return (dataType == null) ? DataType.String : dataType;
    }

    /**
     * An unset value reads as QualifiedValue.UNKNOWN.derive(), called anew on each read, instead
     * of null.
     */
    public QualifiedValue getCurrentValue() {
        return currentValue == null ? QualifiedValue.UNKNOWN.derive() : currentValue;
    }

    public String getDisplayFormat() {
        return displayFormat;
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

    /**
     * Returns the stored set itself when present, so changes to it alter this description.
     */
    public Set<NodeAttribute> getAttributes() {
        return (attributes == null) ? Collections.emptySet() : attributes;
    }

    public boolean hasChildren() {
        return hasChildren;
    }


    public static NodeDescriptionBuilder newBuilder() {
        return new NodeDescriptionBuilder();
    }

    public static class NodeDescriptionBuilder {
        /**
         * The one instance being filled: each setter writes straight into it and build hands it
         * out, so one builder yields one object.
         */
        NodeDescription info = new NodeDescription();

        /**
         * Copies every field but gives the attribute set a fresh HashSet, so later attributes
         * calls don't touch the source; the current value and path are shared by reference.
         */
        public NodeDescriptionBuilder copy(NodeDescription other) {
            info.name = other.name;
            info.dataType = other.dataType;
            info.currentValue = other.currentValue;
            info.objectType = other.objectType;
            info.subTypeId = other.subTypeId;

            if (other.attributes != null) {
                info.attributes = new HashSet<>(other.attributes);
            }

            info.hasChildren = other.hasChildren;
            info.displayFormat = other.displayFormat;

            info.fullPath = other.fullPath;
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
            info.dataType = DataType.getTypeForClass(type);
            return this;
        }

        public NodeDescriptionBuilder fullPath(TagPath path) {
            info.fullPath = path;
            return this;
        }

        /**
         * Stores a new BasicQualifiedValue built from the argument, not the given instance.
         */
        public NodeDescriptionBuilder value(QualifiedValue value) {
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

        /**
         * Adds to any set already present instead of replacing it. It creates the set even for a
         * null or empty argument, so calling it with nothing leaves an empty, non-null set.
         */
        public NodeDescriptionBuilder attributes(NodeAttribute... attr) {
            if (info.attributes == null) {
                info.attributes = new HashSet<>();
            }

            if (attr != null) {
                info.attributes.addAll(Arrays.asList(attr));
            }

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

        public NodeDescription build() {
            return info;
        }
    }

    @Override
    public String toString() {
        // Prints raw fields, so unset ones show as null instead of the getters' defaults.
        return String.format("TagDescription [name=%s, dataType=%s, currentValue=%s, " +
                "objectType=%s, subTypeId=%s, attributes=%s, hasChildren=%s, displayFormat=%s]",
            name,
            dataType,
            currentValue,
            objectType,
            subTypeId,
            attributes,
            hasChildren,
            displayFormat);
    }

    public static NodeDescription property(Property<?> prop, QualifiedValue value) {
        return NodeDescription.property(prop, value, NodeDescription.newBuilder()).build();
    }

    /**
     * Names the node after the property and capitalizes the first letter unless the property's
     * type is Object.class. For example, a property named speed of type Integer becomes Speed,
     * while one of type Object stays speed. The data type comes from the property's class.
     */
    public static NodeDescriptionBuilder property(Property<?> prop, QualifiedValue value, NodeDescriptionBuilder builder) {
        return builder.name(prop.getType() == Object.class ? prop.getName() : StringUtils.capitalize(prop.getName()))
                .value(value)
                .hasChildren(false)
                .objectType(TagObjectType.Property)
                .dataType(DataType.getTypeForClass(prop.getType()));
    }

    public static class GsonAdapter implements
        JsonSerializer<NodeDescription>,
        JsonDeserializer<NodeDescription>
    {
        @Override
        public NodeDescription deserialize(
            JsonElement json,
            Type typeOfT,
            JsonDeserializationContext context
        ) throws JsonParseException {
            // Each field is read only when present; hasChildren falls back to false and subType to
            // null when missing.
            NodeDescriptionBuilder builder = NodeDescription.newBuilder();

            JsonUtilities.read(json, "name").ifPresent(name -> builder.name(name.getAsString()));
            JsonUtilities.read(json, "objectType").ifPresent(typeString -> builder.objectType(TagObjectType.fromString(typeString.getAsString())));
            builder.subTypeId(JsonUtilities.readString(json, "subType", null));
            builder.hasChildren(JsonUtilities.readBoolean(json, "hasChildren", false));

            // Looks the type up by the same name that serialize writes with name().
            JsonUtilities.read(json, "dataType").ifPresent(dataType -> builder.dataType(DataType.valueOf(dataType.getAsString())));
            JsonUtilities.read(json, "displayFormat").ifPresent(displayFormat -> builder.displayFormat(displayFormat.getAsString()));

            // An empty array still gives a non-null, empty attribute set, because the builder
            // creates the set before adding.
            JsonUtilities.read(json, "attributes").ifPresent(attributesJson -> {
                JsonArray attributes = attributesJson.getAsJsonArray();
                NodeAttribute[] array = new NodeAttribute[attributes.size()];
                for (int i = 0; i < attributes.size(); i++) {
                    array[i] = new NodeAttribute(attributes.get(i).getAsString());
                }
                builder.attributes(array);
            });
            return builder.build();
        }

        @Override
        public JsonElement serialize(
            NodeDescription src,
            Type typeOfSrc,
            JsonSerializationContext context
        ) {
            // currentValue and fullPath are not written, so a round trip through JSON loses them.
            JsonObject obj = new JsonObject();
            obj.addProperty("name", src.getName());
            obj.addProperty("objectType", src.getObjectType().name());
            obj.addProperty("subType", src.getSubTypeId());
            obj.addProperty("hasChildren", src.hasChildren());
            // getDataType falls back to String, so an unset type is written as String and reads
            // back as an explicit String.
            if (src.getDataType() != null) {
                obj.addProperty("dataType", src.getDataType().name());
            }
            if (src.getDisplayFormat() != null) {
                obj.addProperty("displayFormat", src.getDisplayFormat());
            }
            // getAttributes returns an empty set instead of null, so an empty array is written
            // when none were set.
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
