package com.garvozo.ignition.common.script.builtin.ialabs;

import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.common.tags.config.types.TagObjectType;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

/**
 * A serializable snapshot of one browsed tag node, with public fields.
 */
public class BrowseTag implements Serializable {

    // Legacy support for the DB tag types
    private static final List<String> LEGACY_DB_TAG_TYPES = Arrays.asList("memory", "db", "expr");

    public String name;                 // Name of the tag
    public String path;                 // Path where the tag lives
    public String fullPath;             // Full path where the tag lives
    public TagObjectType type;          // Type of tag node (ex: Tag, Folder, etc.)
    public String valueSource;          // The source of the tag value (opc, expr, etc.)
    public DataType dataType;           // The data type of the tag value

    public BrowseTag(String name, String path, String fullPath, TagObjectType type, String valueSource, DataType dataType) {
        this.name = name;
        this.path = path;
        this.fullPath = fullPath;
        this.type = type;
        this.valueSource = valueSource;
        this.dataType = dataType;
    }

    public boolean isFolder() {
        return this.type == TagObjectType.Folder;
    }

    public boolean isUDT() {
        return this.type == TagObjectType.UdtType || this.type == TagObjectType.UdtInstance;
    }

    public boolean isOPC() {
        // "expr", "db" and "memory" all count as DB tags, so isDB() overlaps with isExpression(),
        // isQuery() and isMemory().
        return this.valueSource != null && "opc".equals(this.valueSource);
    }

    public boolean isDB() {
        return this.valueSource != null && LEGACY_DB_TAG_TYPES.contains(this.valueSource);
    }

    public boolean isExpression() {
        return this.valueSource != null && "expr".equals(this.valueSource);
    }

    public boolean isQuery() {
        return this.valueSource != null && "db".equals(this.valueSource);
    }

    public boolean isMemory() {
        return this.valueSource != null && "memory".equals(this.valueSource);
    }

    public String getDataType() {
        // A missing data type is reported as an empty string rather than null.
        return this.dataType == null ? "" : this.dataType.toString();
    }

    public String getTagType() {
        // Unlike getDataType(), this throws NullPointerException when type is null.
        return this.type.toString();
    }

    public String getValueSource() {
        return this.valueSource;
    }

    public String getPath() {
        return this.path;
    }

    public String getFullPath() {
        return this.fullPath;
    }

    @Override
    public String toString() {
        return this.fullPath;
    }
}
