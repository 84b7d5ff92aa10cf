/*
 * Holds one stored value for a tag entity, made of a multi-type value, a quality code and a
 * timestamp, and turns it into a qualified value on request.
 */
package com.garvozo.ignition.gateway.sqltags.providers.datasource.tagstore;

import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.sqltags.model.MultiTypeValue;
import com.garvozo.ignition.common.sqltags.model.types.DataTypeClass;
import com.garvozo.ignition.gateway.sqltags.model.tagstore.EntityId;

import java.util.Date;

public class DBTagValue {

    private EntityId target;
    private MultiTypeValue value;
    private QualityCode quality;
    private Date timestamp;

    public DBTagValue(EntityId target, MultiTypeValue val, QualityCode qual, Date time) {
        this.target = target;
        this.value = val;
        this.quality = qual;
        this.timestamp = time;
    }

    public EntityId getTarget() {
        return target;
    }

    public MultiTypeValue getValue() {
        return value;
    }

    /**
     * Picks the value matching the given data type class from the multi-type holder and pairs it
     * with the stored quality and timestamp in a new object on each call.
     */
    public QualifiedValue getTagValue(DataTypeClass typeClass) {
        return new BasicQualifiedValue(value.getValue(typeClass), quality, timestamp);
    }
}
