package com.garvozo.ignition.gateway.sqltags.model;

import com.garvozo.ignition.common.sqltags.model.ScanClass;
import com.garvozo.ignition.gateway.sqltags.model.tagstore.EntityId;
import com.garvozo.ignition.gateway.sqltags.model.tagstore.TagConfig;
import com.garvozo.ignition.gateway.sqltags.model.tagstore.TagPropertyValue;
import com.garvozo.ignition.gateway.sqltags.model.tagstore.TagStoreObject;

import java.util.Collection;

/**
 * Receives tag store configuration changes. Tags and scan classes come in separate collections in
 * each call.
 */
public interface TagStoreListener
{
    /**
     * Tags & ScanClasses were added.
     *
     * @param tagStoreObject
     * @param tagStoreObject1
     */
    void tagstoreItemsAdded(Collection<TagStoreObject<TagConfig>> tagStoreObject, Collection<TagStoreObject<ScanClass>> tagStoreObject1);

    /**
     * Tag & ScanClasses were removed.
     *
     * @param tids
     * @param scids
     */
    void tagstoreItemsRemoved(Collection<EntityId> tids, Collection<EntityId> scids);

    /**
     * The given properties changed.
     *
     * @param value
     */
    default void tagstorePropertiesChanged(Collection<TagPropertyValue> value) {}

}
