package com.garvozo.ignition.gateway.tags.runtime.nodes.model;

/**
 * The sort rank of a tag node has two parts: type hierarchy rank, and the tag path rank.
 *
 * <p> Both parts are packed into a single int: the type hierarchy rank in the upper 16 bits and the
 * path rank in the lower 16 bits, so nodes sort by hierarchy rank first and by path rank second.
 */

public class NodeRank {

    public static int getRank( int hierarchyRank, int pathRank ) {
        // Operator precedence masks only pathRank before the OR; hierarchyRank is shifted whole,
        // so it must fit in 16 bits. Example: getRank(2, 5) is 0x00020005, or 131077.
        return hierarchyRank << 16 | pathRank & 0xFFFF;
    }

    public static int getHierarchyRank( int rank ) {
        // Unsigned shift, so a rank built from a hierarchy rank of 0x8000 or more reads back
        // positive rather than sign-extended.
        return rank >>> 16;
    }

    public static int getPathRank( int rank ) {
        return rank & 0xFFFF;
    }

}
