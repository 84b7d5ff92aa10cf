package com.garvozo.ignition.gateway.tags.runtime.nodes.complex;

import com.garvozo.ignition.gateway.tags.runtime.nodes.model.TypeNode;
import com.garvozo.ignition.gateway.tags.runtime.nodes.model.UdtSubTypeNode;

import java.util.List;

/**
 * Interface for a component of the gateway that keeps track of TagObjectTypes and changes
 * to them.
 */
public interface TypeManager {
    /**
     * Registers a UDT sub type node and returns the type node it is tracked under.
     */
    TypeNode registerComplexNode(UdtSubTypeNode subTypeNode);


    List<String> getRegisteredTypes();
}
