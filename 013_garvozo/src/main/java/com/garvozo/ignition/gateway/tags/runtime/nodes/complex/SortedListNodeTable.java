/*
 * Keeps tag nodes in an ArrayList ordered by NodeTable.nodeComp, so lookups are binary searches
 * and a node followed by its members forms one contiguous run. Every public method synchronizes on
 * the table, and the helpers indexOf and retrieve are only called from those methods. Insertion
 * places each new node at its sorted position and skips ids already present. getChildren and
 * remove walk forward from a node's position while the following entries are its members.
 * LookupNode wraps a bare NodeId so the comparator can search by id alone.
 */
package com.garvozo.ignition.gateway.tags.runtime.nodes.complex;

import com.garvozo.ignition.common.browsing.BrowseFilter;
import com.garvozo.ignition.common.config.BoundPropertySet;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertyValueSource;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.common.tags.NodeId;
import com.garvozo.ignition.common.tags.browsing.NodeDescription;
import com.garvozo.ignition.common.tags.config.BasicTagConfigurationModel;
import com.garvozo.ignition.common.tags.config.types.TagObjectType;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.gateway.tags.evaluation.PropertyNotFoundException;
import com.garvozo.ignition.gateway.tags.evaluation.ShutdownReason;
import com.garvozo.ignition.gateway.tags.evaluation.nodes.Node;
import com.garvozo.ignition.gateway.tags.runtime.nodes.TagPropertyModel;
import com.garvozo.ignition.gateway.tags.runtime.nodes.model.StructureNode;
import com.garvozo.ignition.gateway.tags.runtime.nodes.model.TagNode;
import com.garvozo.ignition.gateway.tags.runtime.nodes.resource.FolderResources;
import com.garvozo.ignition.gateway.tags.subscriptions.NodeSubscription;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Store a list of nodes sorted by the ID, so that a node's member tags can be retrieved by range.
 */
public class SortedListNodeTable implements NodeTable
{
    /**
     * The list must stay sorted by nodeComp with no two equal ids; every binary search here
     * depends on that.
     */
    List<TagNode> nodes = new ArrayList<>();

    @Override
    synchronized public List<TagNode> getNodes()
    {
        return nodes;
    }

    @Override
    synchronized public int size() {
        return nodes.size();
    }

    protected int indexOf(NodeId id) {
        // Returns the index when found, otherwise -(insertion point) - 1, as
        // Collections.binarySearch defines; callers test for a negative result.
        return Collections.binarySearch(nodes,new LookupNode(id), nodeComp);
    }

    protected int indexOf(TagNode node) {
        return Collections.binarySearch(nodes, node, nodeComp);
    }

    /**
     * Looks up the node with the given id. Note that this synchronizes on 'this'.
     */
    @Override
    synchronized public TagNode get(NodeId id) {
        int pos = indexOf(id);
        // A negative index means the id is absent, which gives null.
        return pos < 0 ? null : nodes.get(pos);
    }

    @Nullable
    protected List<TagNode> retrieve(NodeId root, boolean delete) {

        // Returns null, not an empty list, when the root id is absent.
        int pos = indexOf(root);
        if (pos < 0) return null;

        List<TagNode> ret = new ArrayList<>();
        ListIterator<TagNode> itr = nodes.listIterator(pos);

        // The root itself is always the first entry of the result and, when deleting, the first
        // one removed.
        ret.add(itr.next());
        // itr.remove deletes the element just returned by next, so the iterator stays positioned
        // on the next candidate.
        if (delete) itr.remove();

        while (itr.hasNext()) {
            TagNode n = itr.next();
            // The scan ends at the first node that is not a member of root, relying on members
            // sorting directly after it; nodeComp gives that order when a member's id chain
            // extends the root's chain.
            if (n.getId().isMemberOf(root)) {
                ret.add(n);
                if (delete) itr.remove();
            } else {
                break;
            }
        }

        return ret;
    }

    @Override
    synchronized public List<TagNode> getChildren(NodeId memberId) {
        // The returned list starts with the node for memberId itself, followed by its members.
        return retrieve(memberId, false);
    }

    @Override
    synchronized public boolean contains(NodeId id) {
        return indexOf(id) >= 0;
    }

    @Override
    @Nullable
    synchronized public List<TagNode> remove(NodeId memberId) {
        return retrieve(memberId, true);
    }

    @Override
    synchronized public void insert( NodeTable table ) {
        // Nodes from the other table go through the same per-node insertion, so ids already in
        // this table are skipped.
        insert(table.getNodes());
    }

    @Override
    synchronized public void insert(Collection<TagNode> newNodes) {
        // Each node is placed with its own binary search, so the input need not be sorted; a node
        // whose id is already present is dropped and the existing one is kept.
        if( newNodes == null ) return;
        for( TagNode n : newNodes ) {
            int pos = indexOf(n);
            if( pos < 0 ) {
                // Converts the negative search result back to the insertion point; for pos = -3
                // the node goes in at index 2.
                nodes.add(-1*pos-1, n);
            }
        }
    }

    /**
     * A stub implementation of a TagNode, used to satisfy the interface when searching for a particular ID
     */
    protected static class LookupNode implements TagNode
    {
        /**
         * nodeComp only calls getId; every other method here returns a fixed placeholder or does
         * nothing.
         */
        NodeId id;
        public LookupNode(NodeId id) {
            this.id = id;
        }

        @Override
        public NodeId getId() { return id; }

        @Override
        public boolean isEnabled() { return true; }

        @Override
        public @NonNull String getName() { return ""; }

        @Override
        public DataType getDataType() { return DataType.Int4; }

        @Override
        public void setSubscription(NodeSubscription subscription) {
            // no-op
        }

        @Override
        public void setLeased(boolean value) {
            // no-op
        }

        @Override
        public boolean hasChildren() { return false; }

        @Override
        public Node getChildNode(String name) { return null; }

        @Override
        public Node getPropertyNode(Property<?> property) { return null; }

        @Override
        public QualityCode browse(List<NodeDescription> results, BrowseFilter filter, int startingOffset,
            AtomicInteger currentOffset) { return QualityCode.Good; }

        @Override
        public Optional<PropertyValueSource> getExpressionBindablePropertyModel() { return Optional.empty(); }

        @Override
        public StructureNode getOwner() { return null; }

        @Override
        public void reinitialize() {}

        @Override
        public void setOwner(StructureNode node) {}

        @Override
        public @NonNull TagObjectType getCoreType() {
            return TagObjectType.Unknown;
        }

        @Override
        public boolean isInheritedNode() { return false; }

        @Override
        public boolean isValid() { return false; }

        @Override
        public boolean isPathValid() { return false; }

        @Override
        public void markAsDuplicate() { }

        @Override
        public @Nullable BoundPropertySet getConfigToPersist() { return null; }

        @Override
        public boolean isStarted() { return false; }

        @Override
        public void startup() { }

        @Override
        public void shutdown(ShutdownReason reason) { }

        @Override
        public TagPropertyModel getPropertyModel() { return null; }

        @Override
        public BasicTagConfigurationModel getEditModel(boolean localOnly) { return null; }

        @Override
        public void onInheritedPropertiesChanged(Collection<Property<?>> properties) { }

        @Override
        public boolean configureTag(BoundPropertySet config) { return false; }

        @Override
        public void setInheritedConfiguration(TagPropertyModel parentModel) { }

        @Override
        public TagPath getPath() { return null; }

        @Override
        public void onParentPathChanged() { }

        @Override
        public NodeDescription getBrowseInfo() { return null; }

        @Override
        public NodeDescription getBrowseInfo(BrowseFilter.Meta meta) { return null; }

        @Override
        public void save() { }

        @Override
        public void delete(boolean save) { }

        @Override
        public void onPathValidityChanged() { }

        @Override
        public <T> T getPropertyValue(Property<T> prop) throws PropertyNotFoundException { return null; }

        @Override
        public FolderResources getFolderResources() { return null; }

    }

}
