package com.garvozo.ignition.designer.blockandconnector;

import java.util.Objects;
import java.util.UUID;

/**
 * An edge of the block graph: the ids of the block a connection leaves and of the block it enters.
 * Two edges are equal when both ids are, so parallel connections between the same blocks are one
 * edge. A null source marks the root block itself.
 */
class Edge {
    final UUID source;
    final UUID target;

    Edge(UUID source, UUID target) {
        this.source = source;
        this.target = target;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Edge)) {
            return false;
        }
        Edge other = (Edge) o;
        // Objects.equals allows null ids, so two root edges with the same target are equal.
        return Objects.equals(source, other.source) && Objects.equals(target, other.target);
    }

    @Override
    public int hashCode() {
        // Hashed from the same two ids that equals compares, so edges can serve as keys in hash
        // sets and maps.
        return Objects.hash(source, target);
    }

    @Override
    public String toString() {
        return source + "->" + target;
    }
}
