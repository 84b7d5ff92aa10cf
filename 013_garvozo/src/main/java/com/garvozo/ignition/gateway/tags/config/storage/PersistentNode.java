package com.garvozo.ignition.gateway.tags.config.storage;

import com.garvozo.ignition.common.config.BoundPropertySet;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.common.tags.config.types.TagObjectType;

import org.jspecify.annotations.Nullable;

/**
 * A node that exposes configuration to be persisted by tag storage.
 */
public interface PersistentNode {

    /**
     * Gets the configuration of the node that should be persisted.
     *
     * @return the {@link BoundPropertySet} to persist or {@code null} if no properties should be stored.
     */
    @Nullable
    BoundPropertySet getConfigToPersist();

    /**
     * Gets the {@link TagObjectType} for the node.
     *
     * @return a {@link TagObjectType}
     */
    TagObjectType getCoreType();

    /**
     * Gets the {@link DataType} for the node.
     *
     * @return a {@link DataType}.
     */
    DataType getDataType();
}
