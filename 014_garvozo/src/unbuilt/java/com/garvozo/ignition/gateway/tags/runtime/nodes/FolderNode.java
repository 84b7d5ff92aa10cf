/*
 * Keeps a folder's child tags in two maps guarded by the folder's own monitor: one keyed by node
 * id and one keyed by lowercased name, sorted so browsing returns children in alphanumeric order.
 * Registration, removal and renaming keep the two maps in step and resolve name clashes. They
 * report changes through the current batch's structure-change operation, then bump a children
 * version counter whose new value is pushed to subscribers. Lifecycle calls (startup, shutdown,
 * delete, path and validity changes) are forwarded to a snapshot of the children copied under the
 * lock, so children are called without the lock held. Configuring a child and looking one up by id
 * are handed to the owner node.
 */
package com.garvozo.ignition.gateway.tags.runtime.nodes;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.auth.permissions.PermissionsConfig;
import com.garvozo.ignition.common.browsing.BrowseFilter;
import com.garvozo.ignition.common.config.BoundPropertySet;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.tags.NodeId;
import com.garvozo.ignition.common.tags.TagUtilities;
import com.garvozo.ignition.common.tags.attribute.CommonTagAttributes;
import com.garvozo.ignition.common.tags.browsing.NodeAttribute;
import com.garvozo.ignition.common.tags.browsing.NodeBrowseInfo;
import com.garvozo.ignition.common.tags.browsing.NodeDescription;
import com.garvozo.ignition.common.tags.config.properties.RuntimeTagProps;
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps;
import com.garvozo.ignition.common.tags.config.types.TagObjectType;
import com.garvozo.ignition.common.tags.model.SecurityContext;
import com.garvozo.ignition.common.util.NameUtil;
import com.garvozo.ignition.gateway.tags.GatewayProviderContext;
import com.garvozo.ignition.gateway.tags.config.BatchStructureChangeOperation;
import com.garvozo.ignition.gateway.tags.evaluation.BatchContext;
import com.garvozo.ignition.gateway.tags.evaluation.PropertyNotFoundException;
import com.garvozo.ignition.gateway.tags.evaluation.ShutdownReason;
import com.garvozo.ignition.gateway.tags.evaluation.nodes.Node;
import com.garvozo.ignition.gateway.tags.permissions.TagPermissionsUtil;
import com.garvozo.ignition.gateway.tags.runtime.nodes.model.StructureNode;
import com.garvozo.ignition.gateway.tags.runtime.nodes.model.TagNode;
import com.jidesoft.comparator.AlphanumComparator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

public class FolderNode extends BasicTagDefinition implements StructureNode {
    /**
     * Compares digit runs by number, so a name key such as "tag2" sorts before "tag10"; browse
     * walks children in this order.
     */
    private static final AlphanumComparator COMPARATOR = new AlphanumComparator();
    /**
     * Index by id; childrenByName holds the same children keyed by lowercased name, and both maps
     * are read and changed inside synchronized(this) blocks.
     */
    private final Map<NodeId, TagNode> children = new HashMap<>();
    private final SortedMap<String, TagNode> childrenByName = new TreeMap<>(COMPARATOR);
    /**
     * Starts at 1 and rises on each configuration change of this folder; it is served as the
     * ConfigurationVersion property.
     */
    private final AtomicLong configVersion = new AtomicLong(1);
    /**
     * Starts at 1 and rises on each registration, removal or name change of a child, and the new
     * value is dispatched to subscribers of ChildrenConfigurationVersion.
     */
    private final AtomicLong childrenVersion = new AtomicLong(1);

    public FolderNode(NodeId id, GatewayProviderContext context) {
        super(id, context);
    }

    @Override
    public boolean allowsNewChildren() {
        return true;
    }

    /**
     * Returns the batch's structure-change operation, or DUMMY when there is no provider context,
     * no batch context or no operation under that key, so callers can notify without null checks.
     */
    protected BatchStructureChangeOperation getStructureNotificationOp() {
        BatchContext ctx = getProviderContext() == null ? null : getProviderContext().getBatchContext();
        BatchStructureChangeOperation op = ctx == null ? null : (BatchStructureChangeOperation) ctx.getBatchOperation(
            "structureChange");
        return op == null ? BatchStructureChangeOperation.DUMMY : op;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public TagConfigResult configureChild(NodeId id, NodeId folder, TagObjectType type, BoundPropertySet config) {
        // With no owner there is nothing to delegate to, so a result carrying an Error-derived
        // quality is returned instead of throwing.
        if (owner == null) {
            return new TagConfigResult(QualityCode.Error.derive("Cannot configure child tag in current state: node "
                    + "owner not defined"));
        }

        return owner.configureChild(id, folder, type, config);
    }

    @Override
    public void notifyChildDeleted(TagNode node) {
        // Deletion notices travel up the owner chain; with no owner they are dropped.
        if (owner != null) {
            owner.notifyChildDeleted(node);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @NotNull
    public TagObjectType getCoreType() {
        return TagObjectType.Folder;
    }

    @Override
    public boolean hasChildren() {
        synchronized (this) {
            return children.size() > 0;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Collection<TagNode> getChildren() {
        // Returns a copy so callers can iterate and start, shut down or delete children while
        // other threads change the maps.
        synchronized (this) {
            return new ArrayList<>(children.values());
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public QualityCode browse(List<NodeDescription> results, BrowseFilter filter, int givenOffset,
                              AtomicInteger currentOffset) {
        // Browsing without a security context uses an empty one, which is still checked against
        // each child's read permissions.
        return this.browse(results, filter, givenOffset, currentOffset, SecurityContext.emptyContext());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public QualityCode browse(List<NodeDescription> results, BrowseFilter filter, int givenOffset,
                              AtomicInteger currentOffset, SecurityContext securityContext) {

        List<TagNode> childByNameClone;
        synchronized (this) {
            // Snapshot in name order, so the walk and any recursion run outside the lock.
            childByNameClone = new ArrayList<>(childrenByName.values());
        }

        for (TagNode child : childByNameClone) {

            // invalid inherited nodes are not browsed
            if (child.isInheritedNode() && !child.isValid()) {
                continue;
            }

            NodeDescription nodeDescription = child.getBrowseInfo();

            // The offset counter advances only for children that pass the filter, because && skips
            // incrementAndGet otherwise, and it is shared with recursive calls, so paging counts
            // across the whole subtree. With givenOffset 2, the first two matches raise it to 1
            // and 2 and are skipped; the third reaches 3 and is added.
            boolean shouldAdd = TagUtilities.checkTagFilter(filter, child.getPath(), nodeDescription) &&
                (currentOffset.incrementAndGet() > givenOffset);
            PermissionsConfig readPermissions =
                child.getReadPermissions()
                    .orElse(null);
            // A child with no read permissions passes null to the access check.
            boolean hasReadAccess = TagPermissionsUtil.hasAccess(securityContext, readPermissions);

            if (!hasReadAccess) {

                // A denied child that would be listed is shown as a placeholder holding the
                // read-denied value, no children and only the Security attribute, keeping its
                // name, path and type fields.
                if (shouldAdd) {
                    nodeDescription =
                        NodeDescription.newBuilder()
                            .name(nodeDescription.getName())
                            .value(TagPermissionsUtil.READ_DENIED.toValue())
                            .fullPath(nodeDescription.getFullPath())
                            .hasChildren(false)
                            .dataType(nodeDescription.getDataType())
                            .objectType(nodeDescription.getObjectType())
                            .subTypeId(nodeDescription.getSubTypeId())
                            .displayFormat(nodeDescription.getDisplayFormat())
                            .attributes(new NodeAttribute[]{ CommonTagAttributes.Security })
                            .build();
                    // create stand in node description

                    results.add(nodeDescription);
                }
                // Denied children are never recursed into, and the result limit is not checked on
                // this pass.
                continue;
            } else if (shouldAdd) {
                results.add(nodeDescription);
            }

            // A max of zero or less means no limit; once results reach the limit the browse stops
            // with Good.
            if (filter.getMaxResults() > 0 && results.size() >= filter.getMaxResults()) {
                return QualityCode.Good;
            }

            QualityCode childQuality = QualityCode.Good;
            // Descends only for recursive filters, and only into children that report children and
            // extend BasicTagDefinition.
            if (filter.isRecursive() && child.hasChildren() && child instanceof BasicTagDefinition) {
                childQuality = child.browse(results, filter, givenOffset, currentOffset, securityContext);
            }
            // A bad quality from a subtree, or reaching the limit inside it, ends this level at
            // once and is passed up unchanged.
            if (childQuality.isBad() ||
                (filter.getMaxResults() > 0 && results.size() >= filter.getMaxResults())) {
                return childQuality;
            }
        }
        return QualityCode.Good;

    }

    @Override
    public void registerChild(TagNode node) {
        if (node == null)
            throw new IllegalArgumentException("Null child node not allowed.");

        // Track full name under lowercase
        String key = StringUtils.lowerCase(node.getName());

        TagNode existing;
        // Both maps change in one locked step; the name put returns whatever node was already
        // filed under that lowercased name.
        synchronized (this) {
            children.put(node.getId(), node);
            existing = childrenByName.put(key, node);
        }

        // Holds the node reported to listeners; in the rename branch below it becomes the renamed
        // existing node.
        TagNode newNode = node;
        // Handle name clashing. Instead of the normal removeChild/delete procedure, the existing node is either
        // dropped, deleted or kept under a name with a duplicate suffix.
        if (existing != null && existing != node) {
            // An invalid existing tag replaced by an inherited node is simply shut down and detached.
            if (!existing.isValid() && node.isInheritedNode()) {
                // The old invalid node is shut down and has its owner cleared; no removal
                // notification is sent for it.
                existing.shutdown(ShutdownReason.Invalid);
                existing.setOwner(null);
            } else {
                // provider attribute flag: delete duplicate tags
                boolean delete = getProviderContext().getProperties().getAttributes().hasFlag(1024);
                logger.warnf("Tag clash at path '%s', a different tag with the same name already exists. Will delete=%s", existing.getPath(), delete);
                if (delete) {
                    existing.delete();
                } else {
                    String dupName;
                    synchronized (this) {
                        // create a unique name for the duplicate node
                        dupName = NameUtil.nextName(NameUtil.BasicNameFactory.createDirect(String.format("%s_duplicate_", node.getName())), v -> childrenByName.containsKey(StringUtils.lowerCase(v)));
                        childrenByName.put(StringUtils.lowerCase(dupName), existing);
                    }
                    // The duplicate is renamed, shut down, and started again only if it had been
                    // running, so it comes back up under its new name.
                    boolean wasStarted = existing.isStarted();
                    existing.markAsDuplicate();
                    // re-name the existing tag to its duplicate name
                    existing.getPropertyModel().set(WellKnownTagProps.Name, dupName);

                    existing.shutdown(ShutdownReason.Invalid);
                    if (wasStarted) existing.startup();
                    newNode = existing;
                }
            }
        }

        // The incoming node is always owned by this folder, whichever branch ran.
        node.setOwner(this);

        // Notify any listeners then let the parents know we're good
        getStructureNotificationOp().tagAdded(newNode);
        // Every registration, clash or not, bumps and dispatches the children version.
        onChildConfigurationChanged();
    }

    @Override
    public void removeChild(NodeId id, boolean deleted) {
        TagNode n;

        synchronized (this) {
            // Removal by id decides whether anything changes; an unknown id leaves both maps
            // untouched.
            n = children.remove(id);

            if (n != null) {
                String key = StringUtils.lowerCase(n.getName());
                // Removing by name can take out a different node that now holds this key; the
                // branch below puts it back when that node is still registered by id.
                TagNode rem = childrenByName.remove(key);

                // failsafe: name key not found, remove the entry by id
                if (rem == null) {
                    // Linear scan by id, used only when the name lookup found nothing.
                    Iterator<Map.Entry<String, TagNode>> itr = childrenByName.entrySet().iterator();
                    while (itr.hasNext()) {
                        Map.Entry<String, TagNode> e = itr.next();
                        if (e.getValue().getId().equals(id)) {
                            itr.remove();
                            break;
                        }
                    }

                }
                // a different, still registered node was stored under this name
                else if (rem != n && !id.equals(rem.getId()) && children.containsKey(rem.getId())) {
                    // repair the data struct
                    childrenByName.put(key, rem);
                }
            }
        }

        // Notifications run outside the lock and only for deletions; a plain removal sends no
        // tagRemoved.
        if (n != null && deleted) {
            notifyChildDeleted(n);
            getStructureNotificationOp().tagRemoved(new NodeBrowseInfo(n.getPath(), n.getBrowseInfo()));
        }
        // The children version is bumped even when the id was not found.
        onChildConfigurationChanged();
    }

    @Override
    public void startup() {
        super.startup();
        // This folder starts before its children, while shutdown and delete handle children first.
        getChildren().forEach(TagNode::startup);
    }

    @Override
    protected void onValidityChanged(boolean valid) {
        super.onValidityChanged(valid);
        // A change in this folder's validity reaches every child as a path-validity change.
        getChildren().forEach(TagNode::onPathValidityChanged);
    }

    @Override
    public void onPathValidityChanged() {
        super.onPathValidityChanged();
        getChildren().forEach(TagNode::onPathValidityChanged);
    }

    /*
     * Shuts down all children, then this node.
     */
    @Override
    public void shutdown(ShutdownReason reason) {
        // Children are shut down before the folder itself, from a snapshot copied under the lock.
        Collection<TagNode> toShutdown = getChildren();

        if (!toShutdown.isEmpty()) {
            logger.debugf("[%s] Shutting down %d children", getId(), toShutdown.size());
            for (TagNode n : toShutdown) {
                n.shutdown(reason);
            }
        }

        super.shutdown(reason);
    }

    @Override
    public void delete() {
        // Each child is deleted before this folder, iterating a snapshot so changes to the maps do
        // not affect the loop.
        Collection<TagNode> toDelete = getChildren();

        if (!toDelete.isEmpty()) {
            logger.debugf("[%s] Destroying %d children", getId(), toDelete.size());
            for (TagNode n : toDelete) {
                n.delete();
            }
        }

        super.delete();
    }

    /*
     * Obtain a specific child tag by case-insensitive name, if it exists
     */
    @Override
    public TagNode getChildTag(String name) {
        synchronized (this) {
            // Lowercasing the argument matches how keys are stored, so "Pump" and "PUMP" find the
            // same child.
            return childrenByName.get(StringUtils.lowerCase(name));
        }
    }

    public boolean hasChildNameKey(String name) {
        synchronized (this) {
            return childrenByName.containsKey(StringUtils.lowerCase(name));
        }
    }

    @Override
    public Node getChildNode(String name) {
        return getChildTag(name);
    }

    @Override
    public TagNode getChildTag(NodeId id) {
        // Lookup by id is not answered from this folder's maps but delegated to the owner; with no
        // owner it returns null.
        return owner == null ? null : owner.getChildTag(id);
    }

    @Override
    public void updateChildName(NodeId id, String newName) {
        String oldName = null;

        TagNode node;
        synchronized (this) {
            node = children.get(id);
            if (node == null) {
                getLogger().warnf("Attempted to update name of tag '%s' to '%s', but tag " +
                    "does not exist or is not the expected node.", id, newName);
                return;
            }

            // first erase the old entry
            Iterator<Map.Entry<String, TagNode>> itr = childrenByName.entrySet().iterator();
            // The old key is found by identity, so it is located whatever the node's name
            // currently returns.
            while (itr.hasNext()) {
                Map.Entry<String, TagNode> e = itr.next();
                if (e.getValue() == node) {
                    oldName = e.getKey();
                    itr.remove();
                    break;
                }
            }

            // now lets insert the new one into the record
            childrenByName.put(StringUtils.lowerCase(newName), node);
        }

        // Ignore notifications for tag name changes where the only thing being affected is the character case.
        if (!TypeUtilities.equalsIgnoreCase(oldName, newName)) {
            // oldName is the stored lowercased key, so the moved-from path uses that form; a
            // rename that only changes case updates the key but sends no move and leaves the
            // children version unchanged.
            getStructureNotificationOp().tagMoved(node.getPath().getParentPath().getChildPath(oldName), node);

            getLogger().debugf("[%s/%s] Updated folder child name from %s->%s", getId(), getPath(), oldName, newName);
            onChildConfigurationChanged();
        }
    }

    @Override
    public void onPathChanged() {
        super.onPathChanged();
        getLogger().debugf("[%s] Tag path changed for folder, notifying children.", getId());
        getChildren().forEach(TagNode::onPathChanged);
    }

    @Override
    protected Property<?> getDefaultTagSubscriptionProp() {
        // Subscribing to this folder by default watches its configuration version.
        return RuntimeTagProps.ConfigurationVersion;
    }

    @Override
    public <T> T getPropertyValue(Property<T> prop) throws PropertyNotFoundException {
        if (RuntimeTagProps.ConfigurationVersion.equals(prop)) {
            // Both version counters are answered here, before the parent's property lookup.
            return (T) Long.valueOf(configVersion.get());
        }
        if (RuntimeTagProps.ChildrenConfigurationVersion.equals(prop)) {
            return (T) Long.valueOf(childrenVersion.get());
        }

        return super.getPropertyValue(prop);
    }

    @Override
    protected void onConfigurationChanged(boolean propertyStructureChanged) {
        // The version is raised before the parent handles the change.
        configVersion.incrementAndGet();
        super.onConfigurationChanged(propertyStructureChanged);
    }

    protected void onChildConfigurationChanged() {
        // The incremented value is dispatched as the new property value, e.g. 1 becomes 2 on the
        // first child change.
        dispatchPropSubscription(RuntimeTagProps.ChildrenConfigurationVersion, childrenVersion.incrementAndGet());
    }

    @Override
    public boolean shouldBeEnabled() {
        return shouldBeEnabled(getPropertyModel());
    }

    @Override
    public String toString() {
        return String.format("%s[name=%s, children=%s, valid=%s, id=%s]",
            getClass().getSimpleName(), getName(), (children == null ? 0 : children.size()), isValid(), getId());
    }
}
