package com.garvozo.ignition.gateway.tags.runtime.nodes.model;

public class NodeRank {

    public static int NOT_SET = -1;

    /**
     * Represents a UDT type node. This is the "expected" hierarchy rank of a node that is the child
     * of a shallow UDT instance.
     */
    public static int UDT_INSTANCE_HIERARCHY = 16384;  // 1 << 14

    /**
     * Packs the hierarchy rank into the upper 16 bits and the path rank into the lower 16, so
     * ranks compare first by hierarchy. Example: getRank(2, 1) is 131073. Path rank is masked to
     * 16 bits; hierarchy rank above 32767 reaches the sign bit.
     */
    public static int getRank(int hierarchyRank, int pathRank) {
        return (hierarchyRank << 16) | (pathRank & 0xFFFF);
    }

    /**
     * specifies how far down the "hierarchy" a node is, relative to a structure node (a folder or
     * UDT). A node that is one layer removed from a structure node has hierarchy rank of 1, and a
     * node that is two layers removed has hierarchy rank of 2.
     */
    public static int getHierarchyRank(int rank) {
        // Unsigned shift, so a rank with the top bit set still yields a non-negative hierarchy
        // rank.
        return rank >>> 16;
    }

    /**
     * Represents how many layers down a node is relative to a canonical type. A node that is not
     * overridden has path rank 0, and a node that is overridden (but does not have its
     * definingContext changed) has path rank 1.
     */
    public static int getPathRank(int rank) {
        return rank & 0xFFFF;
    }
}
