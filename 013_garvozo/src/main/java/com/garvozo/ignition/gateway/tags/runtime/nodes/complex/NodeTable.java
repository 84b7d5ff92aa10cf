/*
 * Declares a lookup table of tag nodes keyed by NodeId, with subtree retrieval and removal by
 * member id, and a shared comparator that orders nodes by their id chains.
 */
package com.garvozo.ignition.gateway.tags.runtime.nodes.complex;

import com.garvozo.ignition.common.tags.NodeId;
import com.garvozo.ignition.gateway.tags.runtime.nodes.model.TagNode;

import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

import org.jspecify.annotations.Nullable;

public interface NodeTable {

    int size();

    List<TagNode> getNodes();

    TagNode get(NodeId id);

    List<TagNode> getChildren(NodeId memberId);

    boolean contains(NodeId id);

    @Nullable List<TagNode> remove(NodeId memberId);

    void insert( NodeTable table );

    default void insert( TagNode... nodes ) {
        insert(Arrays.asList(nodes));
    }

    void insert(Collection<TagNode> newNodes);

    /**
     * Compares id chains element by element, so a shorter chain sorts before any longer chain it
     * prefixes. Example: [a,b] against [a,b,c] matches twice, then returns -1; [a,c] against
     * [a,b,c] returns on the second element.
     */
    Comparator<TagNode> nodeComp = new Comparator<TagNode>()
    {
        @Override
        public int compare(TagNode o1, TagNode o2)
        {
            NodeId a = o1.getId();
            NodeId b = o2.getId();

            int i = 0;
            int c = 0;
            for( ; i < a.idChain().length && i < b.idChain().length; i++ ) {
                c = ((Comparable) a.idChain()[i]).compareTo(b.idChain()[i]);
                if( c != 0 ) return c;
            }

            if( i < a.idChain().length ) {
                // id b is a prefix of id a so a is greater
                return 1;
            } else if (i < b.idChain().length) {
                // id a is a prefix of id b so b is greater
                return -1;
            } else {
                return 0;
            }
        }
    };

}
