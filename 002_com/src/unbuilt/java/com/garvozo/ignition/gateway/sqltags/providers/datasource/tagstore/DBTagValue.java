/*
 * Carries one value update for an entity: the target id, a multi-typed value, and its quality and
 * timestamp. It is turned into a TagValue on demand.
 */
package com.garvozo.ignition.gateway.sqltags.providers.datasource.tagstore;

import com.garvozo.ignition.common.model.values.Quality;
import com.garvozo.ignition.common.sqltags.BasicTagValue;
import com.garvozo.ignition.common.sqltags.model.MultiTypeValue;
import com.garvozo.ignition.common.sqltags.model.types.DataTypeClass;
import com.garvozo.ignition.common.sqltags.model.types.TagValue;
import com.garvozo.ignition.gateway.sqltags.model.tagstore.EntityId;

import java.util.Date;

/**
 * A class representing an update to a tag value. This is a thin wrapper that is basically a message.
 *
 */
public class DBTagValue {

    private EntityId target;
    private MultiTypeValue value;
    private Quality quality;
    private Date timestamp;


    public DBTagValue(EntityId target, MultiTypeValue value, Quality qual, Date timestamp) {
        this.target = target;
        this.value = value;
        this.quality = qual;
        this.timestamp = timestamp;
    }

    public EntityId getTarget() {
        return target;
    }

    public MultiTypeValue getValue() {
        return value;
    }

    /**
     * Reads the value in the requested type class and pairs it with the stored quality and
     * timestamp, building a new BasicTagValue on each call.
     */
    public TagValue getTagValue(DataTypeClass type) {
        return new BasicTagValue(value.getValue(type), quality, timestamp);
    }

}
