package com.garvozo.ignition.gateway.tags.runtime.nodes.complex;

import com.garvozo.ignition.common.tags.NodeId;
import com.garvozo.ignition.gateway.tags.runtime.nodes.model.TagNode;

import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

import javax.annotation.Nullable;

/**
 * A table for efficient access to nodes by Id.
 */
public interface NodeTable {
    /**
     * Implementations are expected to keep nodes ordered by nodeComp so that a member's
     * descendants sit directly after it.
     */
    int size();

    List<TagNode> getNodes();

    /**
     * Gets one node.
     * @param id The node id to get.
     * @return The node if present in table or null if not found.
     */
    TagNode get(NodeId id);

    /**
     * Returns the node together with all nodes whose ids are members of it.
     */
    List<TagNode> getChildren(NodeId memberId);

    boolean contains(NodeId id);

    /**
     * Null means memberId is not in the table. Otherwise the result holds the node and its
     * descendants, all of which are removed.
     */
    @Nullable
    List<TagNode> remove(NodeId memberId);

    /**
     * Adds all of the nodes in the given table to this table.
     */
    void insert(NodeTable table);

    /**
     * Adds the passed nodes to this instance.
     * If a node's Id is already in this table, it is skipped.
     * @param nodes Nodes to add to this instance.
     */
    default void insert(TagNode... nodes) {
        insert(Arrays.asList(nodes));
    }

    void insert(Collection<TagNode> nodes);

    /**
     * Compares id chains element by element. When one chain is a prefix of the other, the shorter
     * one sorts first, e.g. [a] < [a,b] < [a,c] < [b]. This is what places descendants right after
     * their parent.
     */
    Comparator<TagNode> nodeComp = new Comparator<TagNode>() {
        @Override
        public int compare(TagNode o1, TagNode o2) {
            NodeId a = o1.getId();
            NodeId b = o2.getId();
            int i = 0, c = 0;
            for(; i < a.idChain().length && i < b.idChain().length; i++){
                c = ((Comparable) a.idChain()[i]).compareTo(b.idChain()[i]);
                if( c !=0){
                    return c;
                }
            }
            if(i< a.idChain().length){
                return 1;
            }else if( i < b.idChain().length){
                return -1;
            }
            return 0;
        }
    };
}
