package com.garvozo.ignition.gateway.sqltags.providers.datasource.tagstore;

import com.garvozo.ignition.common.sqltags.model.MultiTypeValue;
import com.garvozo.ignition.common.sqltags.model.TagProp;
import com.garvozo.ignition.common.sqltags.model.types.DataTypeClass;
import com.garvozo.ignition.gateway.sqltags.model.tagstore.EntityId;

/**
 * A pending request from an external source to set a value on some tag. The int ID of the request is used for callback
 * to identify returning results.
 * 
 */
public class DBWriteRequest {

    private final Integer opId;
    private final EntityId target;
    private final TagProp targetProp;
    /**
     * The type class that value is to be read as when the write is applied.
     */
    private final DataTypeClass requestedType;
    private final MultiTypeValue value;

    public DBWriteRequest(Integer opId, EntityId target, TagProp targetProp, DataTypeClass requestedType, MultiTypeValue value) {
        this.opId = opId;
        this.target = target;
        this.targetProp = targetProp;
        this.requestedType = requestedType;
        this.value = value;
    }
    
    public Integer getOpId() {
        return opId;
    }

    public EntityId getTarget() {
        return target;
    }

    public TagProp getProperty() {
        return targetProp;
    }

    public DataTypeClass getRequestedType() {
        return requestedType;
    }

    public MultiTypeValue getValue() {
        return value;
    }
}
