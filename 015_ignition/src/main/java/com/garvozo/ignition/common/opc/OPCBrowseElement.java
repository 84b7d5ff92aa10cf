/*
 * Read-only view of a browsable node; getNodeId reads the node part of getServerNodeId, which
 * therefore must not be null.
 */
package com.garvozo.ignition.common.opc;

import java.io.Serializable;

public interface OPCBrowseElement extends Serializable {

    ServerNodeId getServerNodeId();

    String getDisplayName();

    String getDescription();

    Class<?> getDatatype();

    BrowseElementType getElementType();

    default String getNodeId() {
        return getServerNodeId().nodeId();
    }


}
