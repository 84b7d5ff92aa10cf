package com.garvozo.ignition.gateway.tags.managed;

import com.garvozo.ignition.common.config.BasicBoundPropertySet;
import com.garvozo.ignition.common.config.BoundPropertySet;
import com.garvozo.ignition.common.config.PropertyValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps;
import com.garvozo.ignition.common.tags.model.TagPath;

import java.util.Date;

/**
 * A very simple gateway api to manage a runtime tag provider
 */
public interface ManagedTagProvider {



    /**
     * Update a tag with just value and quality and it will be updated at the current time stamp.
     *
     * @param path Fully-qualified tag path string
     * @param value new value
     * @param quality new quality
     */
    default void updateValue(String path, Object value, QualityCode quality) {
        // The timestamp is taken when this call is made.
        updateValue(path, value, quality, new Date());
    }

    /**
     * Update a tag's value, quality and timestamp.
     *
     *
     * @param path Fully-qualified tag path string
     * @param value new value
     * @param quality new quality
     * @param timestamp new timestamp
     */
    void updateValue(String path, Object value, QualityCode quality, Date timestamp);

    /**
     * Update a tag with just value and quality and it will be updated at the current time stamp.
     *
     * @param path Fully-qualified tag path
     * @param value new value
     * @param quality new quality
     */
    default void updateValue(TagPath path, Object value, QualityCode quality) {
        // The timestamp is taken when this call is made.
        updateValue(path, value, quality, new Date());
    }

    /**
     * Update a tag's value, quality and timestamp.
     *
     *
     * @param path Fully-qualified tag path
     * @param value new value
     * @param quality new quality
     * @param timestamp new timestamp
     */
    default void updateValue(TagPath path, Object value, QualityCode quality, Date timestamp) {
        // Delegates to the string form using the fully qualified path text.
        updateValue(path.toStringFull(), value, quality, timestamp);
    }

    /**
     * Configure an existing tag, or create a new one with properties
     *
     * @param path Fully-qualified tag path string
     * @param properties a list of properties to configure.
     */
    void configureTag(String path, BoundPropertySet properties);

    /**
     * Configure an existing tag, or create a new one with properties
     *
     * @param path Fully-qualified tag path string
     * @param dataType desired data type for the tag.
     */
    default void configureTag(String path, DataType dataType) {
        // Only the data type property is set; other properties are left to the provider's
        // defaults.
        configureTag(path, new BasicBoundPropertySet(new PropertyValue(WellKnownTagProps.DataType, dataType)));
    }

    /**
     * Remove a tag (folder) from the provider
     *
     * @param path Fully-qualified tag path string
     */
    void removeTag(String path);

    /**
     * Register an handler to be notified when a write is issued against a tag.
     *
     * @param path Fully-qualified tag path string
     * @param handler method to be called when a write is performed.
     */
    void registerWriteHandler(String path, WriteHandler handler);

    /**
     * Register an handler to be notified when a tag or folder is going to be deleted.
     *
     * @param handler method to be called when a tag/folder is marked for deletion.
     */
    void setDeletionHandler(DeletionHandler handler);

    /**
     * Shut down the tag provider, and unregister it from the system.
     */
    void shutdown(boolean immediately);
}
