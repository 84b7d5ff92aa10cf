/*
 * Pairs a node's description with the full tag path where it sits, so browse results can be passed
 * around and turned into JSON. create works out the path from a parent path and the node's kind.
 * The property getters all forward to the held NodeDescription, so they pick up whatever
 * updateDescription last stored while the path stays fixed. GsonAdapter writes the path as a full
 * string plus the description fields. On reading it rebuilds the description with a builder and
 * takes the node name from the parsed path, not from a JSON field.
 */
package com.garvozo.ignition.common.tags.browsing;

import com.garvozo.ignition.common.JsonUtilities;
import com.garvozo.ignition.common.config.BasicProperty;
import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonDeserializationContext;
import com.garvozo.ignition.common.gson.JsonDeserializer;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonParseException;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.common.tags.config.types.TagObjectType;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.paths.BasicTagPath;
import com.garvozo.ignition.common.tags.paths.parser.TagPathParser;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.Optional;
import java.util.Set;

public class NodeBrowseInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Every delegating getter reads through this field, so it must be non-null for them to work;
     * updateDescription replaces it.
     */
    NodeDescription node;
    /**
     * Set in the constructor and left alone by this class's methods, even when the description is
     * replaced.
     */
    TagPath fullPath;

    public NodeBrowseInfo(TagPath path, NodeDescription node) {
        this.node = node;
        this.fullPath = path;
    }

    public NodeDescription getDescription() {
        return node;
    }

    /**
     * Swaps in new node data but keeps the same path; every getter returns the new data from then
     * on.
     */
    public void updateDescription(NodeDescription desc) {
        this.node = desc;
    }

    /**
     * Picks the path by node kind. A property becomes a child of parent, keyed by a BasicProperty
     * that carries its name and Java type. With no parent, a provider's name alone forms the path,
     * and any other node gets a two-argument path whose element list holds only its name.
     * Otherwise the name is added as an ordinary child of parent.
     */
    public static NodeBrowseInfo create(TagPath parent, NodeDescription node) {
        TagPath p;
        if (node.getObjectType() == TagObjectType.Property) {
            p = parent.getChildPath(
                new BasicProperty(node.getName(), node.getDataType() == null ? Object.class : node.getDataType().getJavaType()));

        } else if (parent == null) {
            if (node.getObjectType() == TagObjectType.Provider) {
                p = new BasicTagPath(node.getName());
            } else {
                p = new BasicTagPath("", Arrays.asList(node.getName()));
            }
        } else {
            p = parent.getChildPath(node.getName());
        }

        return new NodeBrowseInfo(p, node);
    }

    public TagPath getFullPath() {
        return fullPath;
    }

    public String getName() {
        return node.getName();
    }

    public DataType getDataType() {
        return node.getDataType();
    }

    public QualifiedValue getCurrentValue() {
        return node.getCurrentValue();
    }

    public String getDisplayFormat() {
        return node.getDisplayFormat();
    }

    public TagObjectType getObjectType() {
        return node.getObjectType();
    }

    public String getSubTypeId() {
        return node.getSubTypeId();
    }

    public Set<NodeAttribute> getAttributes() {
        return node.getAttributes();
    }

    public boolean hasChildren() {
        return node.hasChildren();
    }

    @Override
    public String toString() {
        return node.toString();
    }


    public static class GsonAdapter implements
        JsonSerializer<NodeBrowseInfo>,
        JsonDeserializer<NodeBrowseInfo>
    {
        @Override
        public NodeBrowseInfo deserialize(
            JsonElement json,
            Type typeOfT,
            JsonDeserializationContext context
        ) throws JsonParseException {
            // Reads each optional field into a builder; fields missing from the JSON keep the
            // builder's unset state, which NodeDescription's getters report as a String data type
            // and an empty attribute set.
            NodeDescription.NodeDescriptionBuilder builder = NodeDescription.newBuilder();
            TagPath path = null;

            // A missing tagPath leaves path null, which also leaves the description unnamed and
            // the result without a path.
            Optional<JsonElement> p = JsonUtilities.read(json, "tagPath");
            if (p.isPresent()) {
                path = TagPathParser.parseSafe(p.get().getAsString());
            }
            JsonUtilities.read(json, "objectType").ifPresent(typeString -> builder.objectType(TagObjectType.fromString(typeString.getAsString())));
            builder.subTypeId(JsonUtilities.readString(json, "subType", null));
            builder.hasChildren(JsonUtilities.readBoolean(json, "hasChildren", false));

            JsonUtilities.read(json, "dataType").ifPresent(dataType -> builder.dataType(DataType.valueOf(dataType.getAsString())));
            JsonUtilities.read(json, "displayFormat").ifPresent(displayFormat -> builder.displayFormat(displayFormat.getAsString()));

            // Each array entry becomes a new NodeAttribute built from its string; an empty array
            // still gives a non-null, empty set.
            JsonUtilities.read(json, "attributes").ifPresent(attributesJson -> {
                JsonArray attributes = attributesJson.getAsJsonArray();
                NodeAttribute[] array = new NodeAttribute[attributes.size()];
                for (int i = 0; i < attributes.size(); i++) {
                    array[i] = new NodeAttribute(attributes.get(i).getAsString());
                }
                builder.attributes(array);
            });
            // The name is not written by serialize, so it is taken from the parsed path's item
            // name instead.
            if (path != null) {
                builder.name(path.getItemName());
            }

            return new NodeBrowseInfo(path, builder.build());
        }

        /**
         * Expects a non-null path, which being null throws here; an unset object type is omitted.
         */
        @Override
        public JsonElement serialize(
            NodeBrowseInfo src,
            Type typeOfSrc,
            JsonSerializationContext context
        ) {
            JsonObject obj = new JsonObject();
            obj.addProperty("tagPath", src.getFullPath().toStringFull());
            if (src.getObjectType() != null) {
                obj.addProperty("objectType", src.getObjectType().name());
            }
            obj.addProperty("subType", src.getSubTypeId());
            obj.addProperty("hasChildren", src.hasChildren());
            // NodeDescription's getter falls back to String for an unset type, so with it a
            // dataType entry is always written.
            if (src.getDataType() != null) {
                obj.addProperty("dataType", src.getDataType().name());
            }
            if (src.getDisplayFormat() != null) {
                obj.addProperty("displayFormat", src.getDisplayFormat());
            }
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
