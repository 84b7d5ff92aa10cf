/*
 * Callback for tag store changes. Additions deliver the full store objects for tag configurations
 * and scan classes; removals deliver only their entity ids.
 */
package com.garvozo.ignition.gateway.sqltags.model;

import com.garvozo.ignition.common.sqltags.model.ScanClass;
import com.garvozo.ignition.gateway.sqltags.model.tagstore.EntityId;
import com.garvozo.ignition.gateway.sqltags.model.tagstore.TagConfig;
import com.garvozo.ignition.gateway.sqltags.model.tagstore.TagStoreObject;

import java.util.Collection;

public interface TagStoreListener {
    
    public void tagstoreItemsAdded(Collection<TagStoreObject<TagConfig>> tags, Collection<TagStoreObject<ScanClass>> scanclasses);
    
    public void tagstoreItemsRemoved(Collection<EntityId> tags, Collection<EntityId> scanclasses);
}
