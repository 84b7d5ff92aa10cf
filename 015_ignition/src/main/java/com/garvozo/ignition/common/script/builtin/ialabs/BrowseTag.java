/*
 * Holds one browsed tag's name, paths, object type, value source and data type, and answers
 * questions about its kind from those fields. The is-methods test type against TagObjectType
 * constants or compare valueSource with fixed strings, so a null valueSource makes every
 * value-source test false. GsonAdapter writes every field as a JSON string and reads them back,
 * using an empty dataType string to mean no data type.
 */
package com.garvozo.ignition.common.script.builtin.ialabs;

import com.garvozo.ignition.common.gson.JsonDeserializationContext;
import com.garvozo.ignition.common.gson.JsonDeserializer;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonParseException;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.common.tags.config.types.TagObjectType;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.List;

public class BrowseTag implements Serializable {

    /**
     * isDB accepts any of these three sources, so a tag for which isExpression, isQuery or
     * isMemory is true is also reported as a DB tag.
     */
    private static final List<String> LEGACY_DB_TAG_TYPES = Arrays.asList("memory", "db", "expr");

    public String name;

    public String path;

    public String fullPath;

    public TagObjectType type;

    public String valueSource;

    public DataType dataType;

    public BrowseTag(String name,
        String path,
        String fullPath,
        TagObjectType type,
        String valueSource,
        DataType dataType) {
        this.name = name;
        this.path = path;
        this.fullPath = fullPath;
        this.type = type;
        this.valueSource = valueSource;
        this.dataType = dataType;
    }

    public boolean isFolder() {
        // Only Folder counts here; UDT types and instances are reported by isUDT instead.
        return type == TagObjectType.Folder;
    }

    public boolean isUDT() {
        return (type == TagObjectType.UdtType) || (type == TagObjectType.UdtInstance);
    }

    public boolean isOPC() {
        return (valueSource != null) && "opc".equals(valueSource);
    }

    public boolean isDB() {
        return (valueSource != null) && LEGACY_DB_TAG_TYPES.contains(valueSource);
    }

    public boolean isExpression() {
        return (valueSource != null) && "expr".equals(valueSource);
    }

    public boolean isQuery() {
        return (valueSource != null) && "db".equals(valueSource);
    }

    public boolean isMemory() {
        return (valueSource != null) && "memory".equals(valueSource);
    }

    public String getDataType() {
        // A null data type becomes an empty string here, and deserialize relies on that to restore
        // null.
        return (dataType == null) ? "" : dataType.toString();
    }

    public String getTagType() {
        return type.toString();
    }

    public String getValueSource() {
        return valueSource;
    }

    public String getPath() {
        return path;
    }

    public String getFullPath() {
        return fullPath;
    }

    @Override
    public String toString() {
        return fullPath;
    }

    public static class GsonAdapter implements JsonSerializer<BrowseTag>,

                                               JsonDeserializer<BrowseTag> {

        @Override
        public BrowseTag deserialize(JsonElement jsonElement,
            Type type,
            JsonDeserializationContext ctx) throws JsonParseException {
            final JsonObject object = jsonElement.getAsJsonObject();

            // dataType, name, path and fullPath must be present, since get returns null for an
            // absent key and calling getAsString on it then throws.
            final String className = object.get("dataType").getAsString();
            final String name = object.get("name").getAsString();
            final String path = object.get("path").getAsString();
            final String fullPath = object.get("fullPath").getAsString();
            // type is read back through the context as a TagObjectType from the string that
            // serialize wrote with toString.
            final TagObjectType tagType = ctx.deserialize(object.get("type"), TagObjectType.class);
            final JsonElement elem = object.get("valueSource");
            // A JSON null from serialize arrives as a JsonNull, not null, so it is checked as
            // well as an absent key; either gives a null valueSource.
            final String valueSource = (elem == null || elem.isJsonNull()) ? null : elem.getAsString();

            // an empty string is what serialize writes for a missing data type
            final DataType dataType = className.isEmpty() ? null : DataType.valueOf(className);

            return new BrowseTag(name, path, fullPath, tagType, valueSource, dataType);
        }

        @Override
        public JsonElement serialize(BrowseTag browseTag,
            Type type,
            JsonSerializationContext ctx) {
            final JsonObject object = new JsonObject();

            object.addProperty("name", browseTag.name);
            object.addProperty("path", browseTag.getPath());
            object.addProperty("fullPath", browseTag.getFullPath());
            // getTagType calls toString on type with no check, so serialize requires a tag with a
            // non-null type.
            object.addProperty("type", browseTag.getTagType());
            // addProperty stores a null valueSource as a JSON null, which is why deserialize
            // checks isJsonNull.
            object.addProperty("valueSource", browseTag.getValueSource());
            object.addProperty("dataType", browseTag.getDataType());

            return object;
        }
    }
}
