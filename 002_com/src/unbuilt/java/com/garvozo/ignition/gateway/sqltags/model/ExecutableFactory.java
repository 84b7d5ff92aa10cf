package com.garvozo.ignition.gateway.sqltags.model;

import com.garvozo.ignition.common.sqltags.model.ScanClass;
import com.garvozo.ignition.common.sqltags.model.Tag;
import com.garvozo.ignition.common.sqltags.model.TagPath;
import com.garvozo.ignition.gateway.sqltags.model.tagstore.EntityId;

/**
 * <p>Factory for creation of executably-specific GatewayTag instances.</p>
 */
public interface ExecutableFactory {

    /**
     * <p>Creates an internal execution concept of a tag instance.</p>
     *
     * @param tagPath the path of the tag
     * @param entityId the entityId of the tag
     * @param configProvider the tag the concept should use to import properties
     * @return the ExecutableTag concept in question
     */
    public ExecutableTag createTag(TagPath tagPath, EntityId entityId, Tag configProvider);

    /**
     * <p>Creates an internal concept of a ScanClass executor.</p>
     *
     * @param scanClassName the name of the scan class
     * @param entityId  the entity id of the ScanClass database record
     * @param properties the ScanClass providing properties for the scan class
     * @return the ExecutableScanClass concept in question
     */
    public ExecutableScanClass createScanClass(String scanClassName, EntityId entityId, ScanClass properties);
}
