package com.garvozo.ignition.common.opc;

import java.io.Serializable;

/**
 * Read-only view of one browsed node, serializable so it can be transported.
 */
public interface OPCBrowseElement extends Serializable {

    /**
     * @return The serverNodeId of this browse element
     */
    ServerNodeId getServerNodeId();
    
    String getDisplayName();
    
    String getDescription();
    
    /**
     * @return The data type of the underlying variable
     */
    Class<?> getDatatype();
    
    BrowseElementType getElementType();
}
