/*
 * Keeps a folder's child tags in three maps under one read-write lock: children by id, children by
 * lower-cased name in folder-comparator order, and each id's name key. Registering, removing and
 * renaming a child update all three maps. They then report the change through the provider batch's
 * structure operation, or a dummy when there is none, and bump a children counter that subscribers
 * read as a property. Browsing walks a sorted copy of the children with paging, recursion and
 * read-permission checks. Startup, shutdown, delete, validity and path changes are passed on to a
 * copy of the children.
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
import com.garvozo.ignition.common.tags.model.TagConstants;
import com.garvozo.ignition.common.util.NameUtil;
import com.garvozo.ignition.gateway.alarming.aggregation.AlarmMetricsNode;
import com.garvozo.ignition.gateway.tags.GatewayProviderContext;
import com.garvozo.ignition.gateway.tags.config.BatchStructureChangeOperation;
import com.garvozo.ignition.gateway.tags.config.storage.resource.ResourceTagConfiguration;
import com.garvozo.ignition.gateway.tags.evaluation.BatchContext;
import com.garvozo.ignition.gateway.tags.evaluation.PropertyNotFoundException;
import com.garvozo.ignition.gateway.tags.evaluation.ShutdownReason;
import com.garvozo.ignition.gateway.tags.evaluation.nodes.Node;
import com.garvozo.ignition.gateway.tags.permissions.TagPermissionsUtil;
import com.garvozo.ignition.gateway.tags.runtime.nodes.model.StructureNode;
import com.garvozo.ignition.gateway.tags.runtime.nodes.model.TagNode;
import com.garvozo.ignition.gateway.tags.runtime.nodes.resource.FolderResources;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Supplier;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * A structural node that simply contains other nodes.
 */
public class FolderNode extends BasicTagDefinition implements StructureNode {

    /**
     * Primary index by id; hasChildren and the unsorted getChildren read this map.
     */
    private final Map<NodeId, TagNode> children = new HashMap<>();

    // Mapping of id to lower-case name for removal from the childrenByName set.
    private final Map<NodeId, String> namesById = new HashMap<>();

    /**
     * Lower-cased name key to child, ordered by FOLDER_CHILD_COMPARATOR; backs sorted listings,
     * browse and name lookups. A tag moved aside in a name clash sits here under its generated
     * duplicate key.
     */
    private final Map<String, TagNode> childrenByName = new TreeMap<>(TagUtilities.FOLDER_CHILD_COMPARATOR);

    /**
     * Non-fair lock guarding all three child maps; most methods copy the children under the read
     * lock and then work on the copy without holding it.
     */
    private final ReadWriteLock childLock = new ReentrantReadWriteLock(false);
    private final Lock childRead = childLock.readLock();
    private final Lock childWrite = childLock.writeLock();
    /**
     * configVersion counts this node's own configuration changes; childrenVersion counts child
     * additions, removals and renames. Both start at 1 and are exposed as virtual properties.
     */
    private final AtomicLong configVersion = new AtomicLong(1);
    private final AtomicLong childrenVersion = new AtomicLong(1);

    /**
     * Optional; when present it is attached on startup, detached on shutdown and told about
     * resource changes.
     */
    public final FolderResources resources;

    /**
     * Create a folder node without resources.
     */
    public FolderNode(NodeId id, GatewayProviderContext context) {
        this(id, context, null);
    }

    /**
     * Create a folder node with the given id and optional resources
     *
     * @param id        the id to give the node
     */
    public FolderNode(NodeId id, GatewayProviderContext context, @Nullable FolderResources resources) {
        super(id, context);
        this.resources = resources;
    }

    /**
     * A no-op for folders built without resources.
     */
    public void updateResource(@Nullable ResourceTagConfiguration resource) {
        if (resources != null) {
            resources.onResourceChange(resource);
        }
    }

    @Override
    public boolean allowsNewChildren() {
        return true;
    }

    /**
     * Lets a caller read several children consistently under the read lock. The supplier must not
     * register, remove or rename children of this folder, because a ReentrantReadWriteLock cannot
     * take the write lock while the same thread holds the read lock.
     */
    public <T> T withReadLock(Supplier<T> supplier) {
        childRead.lock();
        try {
            return supplier.get();
        } finally {
            childRead.unlock();
        }
    }

    /**
     * Falls back to DUMMY when there is no provider context, no batch context or no
     * "structureChange" operation, so callers never get null.
     */
    protected BatchStructureChangeOperation getStructureNotificationOp() {
        BatchContext ctx = getProviderContext() == null ? null : getProviderContext().getBatchContext();
        BatchStructureChangeOperation op = ctx == null ? null : (BatchStructureChangeOperation) ctx.getBatchOperation("structureChange");
        return op == null ? BatchStructureChangeOperation.DUMMY : op;
    }

    /**
     * Delegates to the owner; without one, returns an Error-quality result instead of throwing.
     */
    @Override
    public TagConfigResult configureChild(NodeId id, NodeId folder, TagObjectType type, BoundPropertySet config, @Nullable ResourceTagConfiguration owner) {
        if (getOwner() == null) {
            return new TagConfigResult(QualityCode.Error.derive("Cannot configure child tag in current state: node owner not defined"));
        }
        return getOwner().configureChild(id, folder, type, config, owner);
    }

    @Override
    public void notifyChildDeleted(TagNode node) {
        if (getOwner() != null) {
            getOwner().notifyChildDeleted(node);
        }
    }

    @Override
    public @NonNull TagObjectType getCoreType() {
        return TagObjectType.Folder;
    }

    @Override
    public boolean hasChildren() {
        childRead.lock();
        try {
            return !children.isEmpty();
        } finally {
            childRead.unlock();
        }
    }

    /**
     * Returns a new list on each call, so callers can iterate it after the lock is released.
     * Sorted follows name-key order; unsorted follows HashMap order.
     */
    @Override
    public Collection<TagNode> getChildren(boolean sorted) {
        childRead.lock();
        try {
            return sorted
                ? new ArrayList<>(childrenByName.values())
                : new ArrayList<>(children.values());
        }
        finally {
            childRead.unlock();
        }
    }

    /**
     * For internal use only. Returns the underlying collection of children without copying or locking.
     */
    public Collection<TagNode> getChildrenUnsafe(boolean sorted) {
        // These are live map views, so iterating them while another thread changes the children
        // can throw ConcurrentModificationException unless the caller holds the read lock, for
        // example through withReadLock.
        return sorted ? childrenByName.values() : children.values();
    }

    @Override
    public QualityCode browse(List<NodeDescription> results,
                              BrowseFilter filter,
                              int givenOffset,
                              AtomicInteger currentOffset) {
        // Uses an empty security context; TagPermissionsUtil.hasAccess decides what that context
        // may read.
        return browse(results, filter, givenOffset, currentOffset, SecurityContext.emptyContext());
    }

    @Override
    public QualityCode browse(List<NodeDescription> results,
                              BrowseFilter filter,
                              int givenOffset,
                              AtomicInteger currentOffset,
                              SecurityContext securityContext) {

        // The sorted children are copied under the lock so the recursive walk below runs without
        // holding it.
        List<TagNode> childByNameClone;

        childRead.lock();
        try {
            childByNameClone = new ArrayList<>(childrenByName.values());
        }
        finally {
            childRead.unlock();
        }

        // The virtual Alarm Metrics entry comes first, except under type paths. If a real child
        // already has that name in any letter case, the entry is named "_Alarm Metrics", matching
        // isAlarmMetric. It uses no offset slot but does count toward maxResults.
        if (supportsAlarmMetrics() && filter.includeAlarmMetrics()) {
            if (!TagConstants.isTypePath(this.getPath())) {
                String name = hasChildNameKey("Alarm Metrics") ? "_Alarm Metrics" : "Alarm Metrics";
                results.add(AlarmMetricsNode.getNodeDescription(name));
            }
        }

        for (TagNode child : childByNameClone) {
            // Inherited children that are currently invalid are left out of browse results.
            if (child.isInheritedNode() && !child.isValid()) {
                continue;
            }
            NodeDescription nodeDescription = child.getBrowseInfo(filter.getMeta());
            // currentOffset is shared across the whole recursive walk and advances only for
            // children that pass the filter, because && short-circuits. Example: with givenOffset
            // 2, the first two matching nodes (counter 1 and 2) are skipped and the third (counter
            // 3) is added.
            boolean shouldAdd = TagUtilities.checkTagFilter(filter, child.getPath(), nodeDescription) &&
                currentOffset.incrementAndGet() > givenOffset;

            @SuppressWarnings("OptionalAssignedToNull")
            PermissionsConfig readPermissions = child.getReadPermissions().orElse(null);
            boolean hasReadAccess = TagPermissionsUtil.hasAccess(securityContext, readPermissions);

            // Children without read access are never recursed into, so their descendants stay
            // hidden.
            if (hasReadAccess) {
                if (shouldAdd) {
                    results.add(nodeDescription);
                }

                // A maxResults of 0 or less means no limit.
                if (filter.getMaxResults() > 0 && results.size() >= filter.getMaxResults()) {
                    break;
                }

                QualityCode childQuality = QualityCode.Good;
                // Recursion only enters BasicTagDefinition children that have children, sharing
                // results and currentOffset with them.
                if (filter.isRecursive() && child.hasChildren() && child instanceof BasicTagDefinition) {
                    childQuality = child.browse(results, filter, givenOffset, currentOffset, securityContext);
                }

                // Parsed as "bad, or (limit set and full)". A bad subtree quality or a full list
                // ends this level too, and the result passes upward.
                if (childQuality.isBad() || filter.getMaxResults() > 0 && results.size() >= filter.getMaxResults()) {
                    return childQuality;
                }
            } else {
                // Without read access, a matching child still appears, but as a leaf whose value
                // is READ_DENIED and whose attributes are Security. Its name and type are visible
                // but its value and children are not.
                if (shouldAdd) {
                    // add a read denied marker node
                    nodeDescription = NodeDescription.newBuilder()
                        .name(nodeDescription.getName())
                        .value(TagPermissionsUtil.READ_DENIED.toValue())
                        .fullPath(nodeDescription.getFullPath())
                        .hasChildren(false)
                        .dataType(nodeDescription.getDataType())
                        .objectType(nodeDescription.getObjectType())
                        .subTypeId(nodeDescription.getSubTypeId())
                        .displayFormat(nodeDescription.getDisplayFormat())
                        .attributes(CommonTagAttributes.Security)
                        .build();

                    results.add(nodeDescription);
                }
            }
        }

        return QualityCode.Good;

    }

    @Override
    protected void configureBrowseInfo(NodeDescription.NodeDescriptionBuilder builder) {
        super.configureBrowseInfo(builder);
        // Only checked when the browse meta asks for folder overrides, since the check walks the
        // whole subtree.
        if (builder.meta.addFolderOverrides && containsOverride(getChildren())) {
            builder.attributes(CommonTagAttributes.Override);
        }
    }

    /**
     * Checks the direct children first, then recurses into structure nodes. Returns true when any
     * inherited node at any depth has at least one local property.
     */
    protected boolean containsOverride(Collection<TagNode> nodes) {
        if (nodes.stream()
            .anyMatch(this::hasOverrides))
            return true;
        return nodes.stream().anyMatch(node -> {
            if (node instanceof StructureNode) {
                return (containsOverride(((StructureNode) node).getChildren()));
            }
            return false;
        });
    }

    private boolean hasOverrides(TagNode node) {
        BoundPropertySet localMap = node.getPropertyModel().getLocal();
        return node.isInheritedNode() && localMap != null && localMap.getCount() > 0;
    }

    /**
     * Files the node under its id and lower-cased name in one write-locked step. If a different
     * node already held that name, one of three things happens. An invalid old node replaced by an
     * inherited one is shut down and loses its owner. With provider attribute flag 1024 set, the
     * old node is deleted. Otherwise the old node is moved to a generated duplicate name.
     * Structure notifications and the children counter update only happen once this folder has
     * started.
     */
    @Override
    public void registerChild(TagNode node) {
        if (node == null) {
            throw new IllegalArgumentException("Null child node not allowed.");
        }

        String key = StringUtils.lowerCase(node.getName());
        TagNode existing;
        childWrite.lock();
        try {
            children.put(node.getId(), node);
            namesById.put(node.getId(), key);
            existing = childrenByName.put(key, node);
        } finally {
            childWrite.unlock();
        }

        TagNode newNode = node;
        // Registering the same instance again overwrites the map entries and skips the clash
        // handling.
        if (existing != null && existing != node) {
            if (!existing.isValid() && node.isInheritedNode()) {
                existing.shutdown(ShutdownReason.Invalid);
                existing.setOwner(null);
            } else {
                // a different tag with the same name already exists.
                boolean delete = getProviderContext().getProperties().getAttributes().hasFlag(1024);
                logger.warnf("Tag clash at path '%s', a different tag with the same name already exists. Will delete=%s",
                    existing.getPath(), delete);

                if (delete) {
                    existing.delete();
                } else {
                    childWrite.lock();
                    String dupName;
                    try {
                        // nextName is given a test against the name map, so the generated name's
                        // lower-cased key is free. Holding the write lock keeps another
                        // registration from taking it first.
                        dupName = NameUtil.nextName(
                            NameUtil.BasicNameFactory.createDirect(
                                String.format("%s_duplicate_", node.getName())),
                            v -> childrenByName.containsKey(StringUtils.lowerCase(v)));

                        String dupNameKey = StringUtils.lowerCase(dupName);

                        // The old tag keeps its id entry in children; only its name mapping moves,
                        // because the new node now owns the original key.
                        childrenByName.put(dupNameKey, existing);
                        namesById.put(existing.getId(), dupNameKey);
                    } finally {
                        childWrite.unlock();
                    }

                    // The renamed tag is shut down, then restarted only if it had been running
                    // before.
                    boolean wasStarted = existing.isStarted();
                    existing.markAsDuplicate();
                    existing.getPropertyModel().set(WellKnownTagProps.Name, dupName);
                    existing.shutdown(ShutdownReason.Invalid);

                    if (wasStarted) {
                        existing.startup();
                    }

                    // In this case the added-tag notification reports the renamed old tag rather
                    // than the newly registered node.
                    newNode = existing;
                }
            }
        }

        // Ownership is set on the new node whichever clash branch ran.
        node.setOwner(this);

        if (started) {
            getStructureNotificationOp().tagAdded(newNode);

            onChildConfigurationChanged();
        }
    }

    /**
     * Removes by id, then by name key. If the key no longer held anything, the name map is
     * searched for an entry with this id. If the key held a different node that is still a child,
     * that node is put back under the key, so removing one side of a clash keeps the other
     * reachable by name.
     */
    @Override
    public void removeChild(NodeId id, boolean deleted) {
        TagNode n;
        childWrite.lock();
        try {
            n = children.remove(id);
            namesById.remove(id);
            if (n != null) {
                String key = StringUtils.lowerCase(n.getName());
                TagNode rem = childrenByName.remove(key);

                if (rem == null) {
                    for (Iterator<Map.Entry<String, TagNode>> itr = childrenByName.entrySet().iterator();
                         itr.hasNext(); ) {
                        if (itr.next().getValue().getId().equals(id)) {
                            itr.remove();
                            break;
                        }
                    }
                } else if (rem != n) {
                    if (!id.equals(rem.getId()) && children.containsKey(rem.getId())) {
                        childrenByName.put(key, rem);
                        namesById.put(rem.getId(), key);
                    }
                }
            }
        }
        finally {
            childWrite.unlock();
        }

        // Deletion notifications go out only when deleted is true. The children counter is bumped
        // even when the id was not a child.
        if (n != null && deleted) {
            notifyChildDeleted(n);
            getStructureNotificationOp().tagRemoved(new NodeBrowseInfo(n.getPath(), n.getBrowseInfo()));
        }

        onChildConfigurationChanged();
    }

    @Override
    public void startup() {
        super.startup();
        var startupResources = resources;
        if (startupResources != null) {
            startupResources.attach(this);
        }

        getChildren().forEach(TagNode::startup);
    }

    @Override
    protected void onValidityChanged(boolean valid) {
        super.onValidityChanged(valid);
        getChildren().forEach(TagNode::onPathValidityChanged);
    }

    @Override
    public void onPathValidityChanged() {
        super.onPathValidityChanged();
        getChildren().forEach(TagNode::onPathValidityChanged);
    }

    /**
     * Shutdown runs in reverse order from startup: children first, then resources detach, then
     * this node itself.
     */
    @Override
    public void shutdown(ShutdownReason reason) {
        Collection<TagNode> toShutdown = getChildren();
        if (!toShutdown.isEmpty()) {
            logger.debugf("[%s] Shutting down %d children", getId(), toShutdown.size());

            for (TagNode n : toShutdown) {
                n.shutdown(reason);
            }
        }

        var shutdownResources = resources;
        if (shutdownResources != null) {
            shutdownResources.detach();
        }

        super.shutdown(reason);
    }

    /**
     * Children are deleted before this node. The loop runs over a copy, so changes to the child
     * maps during deletion do not affect it.
     */
    @Override
    public void delete(boolean save) {
        Collection<TagNode> toDelete = getChildren();
        if (!toDelete.isEmpty()) {
            logger.debugf("[%s] Destroying %d children", getId(), toDelete.size());

            for (TagNode n : toDelete) {
                n.delete(save);
            }
        }

        super.delete(save);
    }

    @Override
    public TagNode getChildTag(String name) {
        childRead.lock();
        try {
            // Lookups ignore case because keys are lower-cased; a tag moved aside in a clash is
            // found only under its generated duplicate name.
            return childrenByName.get(StringUtils.lowerCase(name));
        } finally {
            childRead.unlock();
        }
    }

    public boolean hasChildNameKey(String name) {
        childRead.lock();
        try {
            return childrenByName.containsKey(StringUtils.lowerCase(name));
        } finally {
            childRead.unlock();
        }
    }


    @Override
    public Node getChildNode(String name) {
        if (isAlarmMetric(name)) {
            return new AlarmMetricsNode(getProviderContext().getGatewayContext().getAlarmManager(), getPath());
        } else {
            return getChildTag(name);
        }
    }

    private boolean isAlarmMetric(String name) {
        // Parsed as ("Alarm Metrics" with no child of that name) or "_Alarm Metrics". This mirrors
        // the naming used in browse; the name match itself is case-sensitive, unlike child keys.
        return name.equals("Alarm Metrics") && !hasChildNameKey("Alarm Metrics") || "_Alarm Metrics".equals(name);
    }

    @Override
    public TagNode getChildTag(NodeId id) {
        // Id lookup goes to the owner rather than this folder's maps; returns null when there is
        // no owner.
        return getOwner() == null ? null : getOwner().getChildTag(id);
    }

    /**
     * Re-keys the child from the key stored in namesById rather than from its current getName.
     * Example: renaming "Pump" to "PUMP" removes key "pump" and puts it back, but sends no move
     * notification, because "pump" and "PUMP" match when case is ignored. Renaming to "Valve"
     * sends one.
     */
    @Override
    public void updateChildName(NodeId id, String newName) {
        TagNode node;
        String oldName;
        String newNameKey = StringUtils.lowerCase(newName);

        childWrite.lock();
        try {
            node = children.get(id);
            if (node == null) {
                getLogger().warnf("Attempted to update name of tag '%s' to '%s', but tag does not exist or is not the expected node.",
                    id, newName);
                return;
            }

            oldName = namesById.get(id);

            if (!StringUtils.isBlank(oldName)) {
                childrenByName.remove(oldName);
            }

            childrenByName.put(newNameKey, node);
            namesById.put(id, newNameKey);
        } finally {
            childWrite.unlock();
        }

        if (!TypeUtilities.equalsIgnoreCase(oldName, newName)) {
            // The old path is rebuilt from the stored lower-case key, so its case may differ from
            // the tag's earlier path.
            getStructureNotificationOp().tagMoved(node.getPath().getParentPath().getChildPath(oldName), node);
            getLogger().debugf("[%s/%s] Updated folder child name from %s->%s", getId(), getPath(), oldName, newName);
            onChildConfigurationChanged();
        }
    }

    @Override
    public void onParentPathChanged() {
        super.onParentPathChanged();
        getLogger().debugf("[%s] Tag path changed for folder, notifying children.", getId());
        getChildren().forEach(TagNode::onParentPathChanged);
    }

    @Override
    protected Property<?> getDefaultTagSubscriptionProp() {
        // Subscriptions to this node default to ConfigurationVersion, which changes whenever this
        // node's own configuration changes.
        return RuntimeTagProps.ConfigurationVersion;
    }

    /**
     * Get the derived value for a number of virtual properties specific to folders.
     *
     * @return ConfigurationVersion: A counter that increments every time the configuration of this node changes.
     *         ChildrenConfigurationVersion: A counter that increments every time the children change.
     *         Value: The display value of this node. Quality: The quality of the display value.
     */
    @Override
    public <T> T getPropertyValue(Property<T> prop) throws PropertyNotFoundException {
        if (RuntimeTagProps.ConfigurationVersion.equals(prop)) {
            //noinspection unchecked
            return (T) Long.valueOf(configVersion.get());
        } else if (RuntimeTagProps.ChildrenConfigurationVersion.equals(prop)) {
            //noinspection unchecked
            return (T) Long.valueOf(childrenVersion.get());
        } else if (WellKnownTagProps.Value.equals(prop)) {
            //noinspection unchecked
            return (T) getDisplayValue();
        } else if (WellKnownTagProps.Quality.equals(prop)) {
            //noinspection unchecked
            return (T) this.getDisplayValue().getQuality();
        }

        return super.getPropertyValue(prop);
    }

    @Override
    protected void onConfigurationChanged(boolean propertyStructureChanged) {
        // Bumped before the superclass runs, so anything it does during the change already reads
        // the new version.
        configVersion.incrementAndGet();
        super.onConfigurationChanged(propertyStructureChanged);
    }

    protected void onChildConfigurationChanged() {
        // Increments and publishes in one step; getBrowseVersion reads the same counter, so every
        // child change also changes the browse version.
        dispatchPropSubscription(RuntimeTagProps.ChildrenConfigurationVersion, childrenVersion.incrementAndGet());
    }

    @Override
    protected long getBrowseVersion() {
        return childrenVersion.get();
    }

    @Override
    public void onInheritedPropertiesChanged(Collection<Property<?>> properties) {
        super.onInheritedPropertiesChanged(properties);

        // Only ParentEnabled is passed on to the children, and only while this folder is started.
        if (isStarted() && properties.contains(RuntimeTagProps.ParentEnabled)) {
            Collection<Property<?>> p = Arrays.asList(RuntimeTagProps.ParentEnabled);
            for (TagNode n : getChildren()) {
                n.onInheritedPropertiesChanged(p);
            }

            onChildConfigurationChanged();
        }
    }

    @Override
    public boolean shouldBeEnabled() {
        return shouldBeEnabled(getPropertyModel());
    }

    /**
     * Returning false hides the Alarm Metrics browse entry; getChildNode does not check this
     * method.
     */
    protected boolean supportsAlarmMetrics() {
        return true;
    }

    @Override
    public String toString() {
        return String.format("%s[name=%s, children=%s, valid=%s, id=%s]",
            getClass().getSimpleName(),
            getName(),
            (children == null ? 0 : children.size()),
            isValid(),
            getId());
    }
}
