// Stand-in for com.serotonin.bacnet4j.type.enumerated.NodeType of BACnet4J (no registry serves it).
package com.serotonin.bacnet4j.type.enumerated;

import com.serotonin.bacnet4j.type.primitive.Enumerated;

/** The BACnet NodeType enumeration. */
public class NodeType extends Enumerated {
    private static final Names<NodeType> NAMES = new Names<>(NodeType.class);

    public static NodeType forId(int id) {
        return NAMES.forId(id, NodeType::new);
    }

    /** The constant of that name, in any case, or null. */
    public static NodeType forName(String name) {
        return NAMES.forName(name);
    }

    private NodeType(int value) {
        super(value);
    }
}
