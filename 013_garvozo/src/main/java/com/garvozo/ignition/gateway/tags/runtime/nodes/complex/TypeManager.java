/*
 * Declares the registry of complex tag types: it registers UDT sub-type nodes, lists registered
 * type names, compares two types by inheritance, finds nodes related to a type in a given way, and
 * records whether a composite node is dependent.
 */
package com.garvozo.ignition.gateway.tags.runtime.nodes.complex;

import com.garvozo.ignition.common.tags.model.InheritanceRelationship;
import com.garvozo.ignition.gateway.tags.runtime.nodes.model.TypeNode;
import com.garvozo.ignition.gateway.tags.runtime.nodes.model.UdtNode;
import com.garvozo.ignition.gateway.tags.runtime.nodes.model.UdtSubTypeNode;

import java.util.List;

public interface TypeManager {

    /**
     * Register the UdtSubType node, so that it can be compared to other registered nodes.
     */
    TypeNode registerComplexNode(UdtSubTypeNode node);
    List<String> getRegisteredTypes();
    InheritanceRelationship getInheritanceRelationship(String type1, String type2);
    List<UdtNode> getRelatedNodes(String type, InheritanceRelationship relationship);
    void updateCompositeDependency(ExecutableCompositeNode node, boolean isDependent);

}
