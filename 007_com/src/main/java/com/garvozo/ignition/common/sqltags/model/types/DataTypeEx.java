/*
 * Holds a tag's type as either a scalar DataType or the path of a UDT definition, never both at
 * once. The setters keep that rule by setting the flag and nulling the other field, and each
 * constructor routes through one of them.
 */
package com.garvozo.ignition.common.sqltags.model.types;

import com.garvozo.ignition.common.tags.browsing.NodeBrowseInfo;
import com.garvozo.ignition.common.tags.config.types.TagObjectType;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.paths.parser.TagPathParser;

public class DataTypeEx {
    boolean udtType;
    TagPath udtParentType;
    DataType scalarType;

    /**
     * UDT instances take their type path from the browse entry's subtype id, parsed with
     * parseSafe; every other object type uses its scalar data type.
     */
    public DataTypeEx(NodeBrowseInfo tag) {
        if (tag.getObjectType() == TagObjectType.UdtInstance) {
            setUDTParentType(TagPathParser.parseSafe(tag.getSubTypeId()));
        } else {
            setScalarType(tag.getDataType());
        }
    }

    public DataTypeEx(DataType scalarType) {
        setScalarType(scalarType);
    }

    public DataTypeEx(TagPath udtParentType) {
        setUDTParentType(udtParentType);
    }

    public boolean isUDTType() {
        return this.udtType;
    }

    public TagPath getUDTParentType() {
        return this.udtParentType;
    }

    public void setUDTParentType(TagPath udtParentType) {
        this.udtParentType = udtParentType;
        this.udtType = true;
        this.scalarType = null;
    }

    public DataType getScalarType() {
        return this.scalarType;
    }

    public void setScalarType(DataType scalarType) {
        this.scalarType = scalarType;
        this.udtType = false;
        this.udtParentType = null;
    }

    /**
     * Prints whichever of the two halves is active.
     */
    public String toString() {
        return isUDTType() ? this.udtParentType.toString() : this.scalarType.toString();
    }
}
