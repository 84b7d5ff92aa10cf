/*
 * Lets provider code drive its tags by string path: it pushes values with a quality and timestamp,
 * defines or removes tags, and attaches write handlers per path plus a single deletion handler.
 */
package com.garvozo.ignition.gateway.tags.managed;

import com.garvozo.ignition.common.config.BasicBoundPropertySet;
import com.garvozo.ignition.common.config.BoundPropertySet;
import com.garvozo.ignition.common.config.PropertyValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps;

import java.util.Date;

public interface ManagedTagProvider {

    /**
     * Stamps the value with the current time at the moment of the call.
     */
    public default void updateValue(String path, Object value, QualityCode quality) {
        updateValue(path, value, quality, new Date());
    }
    public void updateValue(String path, Object value, QualityCode quality, Date timestamp);

    public void configureTag(String path, BoundPropertySet properties);

    public default void configureTag(String path, DataType type) {
        // Builds a property set that holds only the DataType property.
        configureTag(path, new BasicBoundPropertySet(new PropertyValue<DataType>(WellKnownTagProps.DataType, type)));
    }

    public void removeTag(String path);

    public void registerWriteHandler(String path, WriteHandler writeHandler);

    void setDeletionHandler(DeletionHandler deletionHandler);

    public void shutdown(boolean forceDelete);

}
