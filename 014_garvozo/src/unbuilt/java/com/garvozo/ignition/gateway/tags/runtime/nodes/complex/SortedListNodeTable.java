/*
 * Keeps tag nodes in one ArrayList sorted by nodeComp. That comparator orders ids by their idChain
 * elements and puts a shorter chain before any longer chain that shares its prefix. Lookups
 * binary-search the list with a LookupNode probe carrying only the id. Subtree reads and removals
 * walk forward from the found position while nodes remain members of the requested id. Inserts
 * place each node at its binary-search insertion point, so the order holds without re-sorting. The
 * public methods synchronize on the table; the protected helpers take no lock themselves.
 */
package com.garvozo.ignition.gateway.tags.runtime.nodes.complex;

import com.garvozo.ignition.common.browsing.BrowseFilter;
import com.garvozo.ignition.common.config.BoundPropertySet;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertyValueSource;
import com.garvozo.ignition.common.model.values.QualityCode;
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
import com.garvozo.ignition.gateway.tags.subscriptions.NodeSubscription;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nullable;

import org.jetbrains.annotations.NotNull;

/**
 * Efficient way to keep track of very large number of tags paths.
 */
public class SortedListNodeTable implements NodeTable{
    /**
     * Must stay sorted by nodeComp with no repeated ids, because every indexOf depends on it;
     * within this class only insert adds entries.
     */
    List<TagNode> nodes = new ArrayList<>();

    @Override
    public synchronized List<TagNode> getNodes() {
        // Returns the backing list itself, not a copy, so changes made through it change the
        // table.
        return nodes;
    }

    @Override
    public synchronized int size(){
        return nodes.size();
    }

    protected int indexOf(NodeId id){
        // Wraps the id in a LookupNode because binarySearch needs a TagNode to compare. A negative
        // result encodes -(insertion point) - 1.
        return Collections.binarySearch(nodes, new LookupNode( id), nodeComp);
    }
    protected int indexOf(TagNode node){
        return Collections.binarySearch(nodes, node, nodeComp);
    }

    @Override
    public synchronized TagNode get(NodeId id) {
        int pos = indexOf(id);
        // Any negative position means the id is absent, which gives null as the interface
        // documents.
        return pos < 0 ? null : nodes.get(pos);
    }

    /**
     * Returns the node with id root, then each following node for which isMemberOf(root) is true,
     * stopping at the first one that is not. For example, with chains (1), (1,2), (1,3), (2), and
     * if isMemberOf reports (1,2) and (1,3) as members of (1) but not (2), a call for (1) returns
     * the first three. With delete set, each returned node is also removed. Both callers in this
     * class hold the table's lock.
     */
    protected List<TagNode> retrieve(NodeId root, boolean delete){
        int pos = indexOf(root);
        // An unknown root yields null rather than an empty list, which is why remove is marked
        // Nullable.
        if( pos<0)
            return null;
        List<TagNode> ret =  new ArrayList<>();
        ListIterator<TagNode> itr = nodes.listIterator(pos);
        // The root itself is always the first element. pos comes from a successful search, so
        // next() cannot run past the end.
        ret.add(itr.next());
        // Removing through the iterator lets the walk continue without index shifts.
        if( delete)
            itr.remove();
        while( itr.hasNext()){
            TagNode n = itr.next();
            // The walk ends at the first non-member, and no node after it is examined.
            if(!n.getId().isMemberOf(root))
                break;
            ret.add(n);
            if( delete)
                itr.remove();
        }
        return ret;
    }
    @Override
    public synchronized List<TagNode> getChildren(NodeId memberId) {
        return retrieve(memberId,false);
    }

    @Override
    public synchronized boolean contains(NodeId id){
        return indexOf(id)>=0;
    }

    @Nullable
    @Override
    public synchronized List<TagNode> remove(NodeId memberId){
        return retrieve(memberId,true);
    }

    @Override
    public synchronized void insert(NodeTable table){
        // Takes the other table's node list as is; ids already present are skipped, as in the
        // collection form.
        insert(table.getNodes());
    }
    @Override
    public synchronized void insert(Collection<TagNode> newNodes){
        // A null collection is ignored instead of throwing.
        if(newNodes == null){
            return;
        }
        for(TagNode n : newNodes){
            int pos = indexOf(n);
            // Ids already present are skipped, so the first node inserted for an id stays.
            // Otherwise -1*pos-1 recovers the insertion point: a search result of -3 places the
            // node at index 2, keeping the list sorted.
            if(pos<0) {
                nodes.add(-1*pos-1, n);
            }
        }
    }


    /**
     * Search probe holding only an id. nodeComp reads nothing but getId, so the other methods just
     * return fixed neutral values or do nothing.
     */
    protected static class LookupNode implements TagNode {
        NodeId id;

        public LookupNode(NodeId id){
            this.id = id;
        }

        @Override
        public NodeId getId() {
            return id;
        }

        @Override
        public boolean isEnabled() {
            return true;
        }

        @Override
        public int getNodeOrderRanking() {
            return 0;
        }

        @NotNull
        @Override
        public String getName() {
            return "";
        }

        @Override
        public void setSubscription(NodeSubscription subscription) {

        }

        @Override
        public void setLeased(boolean value) {

        }

        @Override
        public boolean hasChildren() {
            return false;
        }

        @Override
        public Node getChildNode(String name) {
            return null;
        }

        @Override
        public Node getPropertyNode(Property<?> property) {
            return null;
        }

        @Override
        public QualityCode browse(List<NodeDescription> results, BrowseFilter filter, int startingOffset, AtomicInteger currentOffset) {
            return QualityCode.Good;
        }

        @Override
        public Optional<PropertyValueSource> getExpressionBindablePropertyModel() {
            return Optional.empty();
        }

        @Override
        public StructureNode getOwner() {
            return null;
        }

        @Override
        public void reinitialize() {

        }

        @Override
        public void setOwner(StructureNode node) {

        }

        @NotNull
        @Override
        public TagObjectType getCoreType() {
            return TagObjectType.Unknown;
        }

        @Override
        public boolean isInheritedNode() {
            return false;
        }

        @Override
        public boolean isValid() {
            return false;
        }

        @Override
        public boolean isPathValid() {
            return false;
        }

        @Override
        public void markAsDuplicate() {

        }

        @Override
        public boolean isStarted() {
            return false;
        }

        @Override
        public void startup() {

        }

        @Override
        public void shutdown(ShutdownReason reason) {

        }

        @Override
        public TagPropertyModel getPropertyModel() {
            return null;
        }

        @Override
        public BasicTagConfigurationModel getEditModel(boolean localOnly) {
            return null;
        }

        @Override
        public void onInheritedPropertiesChanged(Collection<Property<?>> properties) {

        }

        @Override
        public boolean configureTag(BoundPropertySet config) {
            return false;
        }

        @Override
        public void setInheritedConfiguration(TagPropertyModel arentModel) {

        }

        @Override
        public TagPath getPath() {
            return null;
        }

        @Override
        public void onPathChanged() {

        }

        @Override
        public NodeDescription getBrowseInfo() {
            return null;
        }

        @Override
        public void save() {

        }

        @Override
        public void delete() {

        }

        @Override
        public void onPathValidityChanged() {

        }

        @Override
        public <T> T getPropertyValue(Property<T> prop) throws PropertyNotFoundException {
            return null;
        }
    }
}
