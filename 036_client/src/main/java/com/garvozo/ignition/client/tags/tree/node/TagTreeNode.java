/*
 * A tag browse tree node that keeps its displayed value current through a subscription and loads
 * its children by browsing the tag manager. It subscribes on install or when it becomes visible,
 * and unsubscribes on uninstall or when hidden, always using its path altered to the Browse_Value
 * property. tagChanged applies each incoming BrowseValue to the node's description and value,
 * reloads children whose configuration changed, and asks the model to repaint on the Swing event
 * thread. executeChildrenBrowse blocks on the browse, turns each result into a FolderNode,
 * PropertyNode or plain TagTreeNode, and sorts them. Allowed new object types and edit rights are
 * resolved by walking up the parent chain.
 */
package com.garvozo.ignition.client.tags.tree.node;

import com.google.common.collect.ImmutableSet;
import com.garvozo.ignition.client.tags.tree.TagTreeModel;
import com.garvozo.ignition.common.browsing.BrowseFilter;
import com.garvozo.ignition.common.browsing.Results;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.tags.browsing.BrowseValue;
import com.garvozo.ignition.common.tags.browsing.NodeBrowseInfo;
import com.garvozo.ignition.common.tags.browsing.NodeDescription;
import com.garvozo.ignition.common.tags.config.EditRights;
import com.garvozo.ignition.common.tags.config.TagTypeDescriptor;
import com.garvozo.ignition.common.tags.config.properties.RuntimeTagProps;
import com.garvozo.ignition.common.tags.config.types.TagObjectType;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.model.event.InvalidListenerException;
import com.garvozo.ignition.common.tags.model.event.TagChangeEvent;
import com.garvozo.ignition.common.tags.model.event.TagChangeListener;
import com.garvozo.ignition.common.tags.paths.PropertyAlteredTagPath;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;
import org.python.google.common.collect.Sets;

public class TagTreeNode extends AbstractBrowseNode implements InfoNode, TagChangeListener, ValueNode {
    protected static final Set<TagObjectType> VALID_PARENTS =
            Sets.newHashSet(TagObjectType.Folder, TagObjectType.UdtType, TagObjectType.Provider);
    /**
     * Children of these types are built as FolderNode in createChildNode.
     */
    protected static final Set<TagObjectType> folderTypes =
            ImmutableSet.of(TagObjectType.Folder, TagObjectType.UdtInstance, TagObjectType.UdtType);
    /**
     * Never null after construction, because setCurrentValue swaps null for INITIAL_VALUE.
     */
    protected QualifiedValue currentvalue;
    protected BrowseTreeNode parent;
    /**
     * Records whether this node is registered with the model, so install and visibility changes
     * never subscribe it twice.
     */
    protected boolean subscribed;
    /**
     * Cached by getSubscriptionPath; it stays null while getTagPath is null, so the lookup is
     * retried on each call.
     */
    protected TagPath browseValuePath;
    private long configVersion = 0;
    /**
     * Only set for UdtInstance and UdtType nodes; for any other node it stays null and the parent
     * is asked each time.
     */
    Set<TagTypeDescriptor> cachedAllowedTypes = null;

    public TagTreeNode(NodeBrowseInfo info, BrowseTreeNode parent) {
        super(info);
        this.parent = parent;
        setCurrentValue(info == null ? null : info.getCurrentValue());
    }

    @Override
    public QualifiedValue getValue() {
        return currentvalue;
    }

    protected void setCurrentValue(QualifiedValue value) {
        // Both a missing value and an Uncertain_InitialValue quality become the single
        // INITIAL_VALUE placeholder.
        if (value == null || value.getQuality().is(QualityCode.Uncertain_InitialValue))
            value = QualifiedValue.INITIAL_VALUE;

        currentvalue = value;
    }

    /**
     * Returns this node if it is itself a provider, or null when the walk reaches a node with no
     * parent first.
     */
    public TagProviderNode getProviderNode() {
        BrowseTreeNode node = this;

        while (node != null && !(node instanceof TagProviderNode)) {
            node = node.getParent();
        }

        return (TagProviderNode) node;
    }

    @Nullable
    @Override
    public Set<TagTypeDescriptor> getAllowedNewObjectTypes() {
        // A UdtInstance allows nothing (NO_TYPES). A UdtType allows the provider's types minus
        // UDT_TYPE; for example, a provider allowing FOLDER and UDT_TYPE gives a type definition
        // only FOLDER. Every other node defers to its parent, so the answer comes from the nearest
        // node that fixes its own set.
        if (cachedAllowedTypes == null) {
            if (info.getObjectType() == TagObjectType.UdtInstance) {
                cachedAllowedTypes = NO_TYPES;
            }

            if (info.getObjectType() == TagObjectType.UdtType) {
                Set<TagTypeDescriptor> types = new HashSet<>(getProviderNode().getAllowedNewObjectTypes());
                types.remove(TagTypeDescriptor.UDT_TYPE);
                cachedAllowedTypes = types;
            }
        }
        return cachedAllowedTypes != null ? cachedAllowedTypes : parent.getAllowedNewObjectTypes();
    }

    @Override
    public EditRights getEditRights() {
        // Edit rights pass down unchanged from the parent until a node that overrides this method,
        // such as TagProviderNode.
        return getParent().getEditRights();
    }

    protected TagPath getSubscriptionPath() {
        // Computed once and reused, so subscribe and unsubscribe always get the same path object.
        if (browseValuePath == null) {
            TagPath path = getTagPath();
            if (path == null) {
                browseValuePath = path;
            } else {
                browseValuePath = new PropertyAlteredTagPath(path, RuntimeTagProps.Browse_Value);
            }
        }

        return browseValuePath;
    }

    @Override
    public void install(TagTreeModel model, int index) {
        super.install(model, index);

        // Skipped when a visibility change has already subscribed this node.
        if (!subscribed) {
           model.subscribe(getSubscriptionPath(), this);
           subscribed = true;
        }
    }

    @Override
    public void uninstall() {
        super.uninstall();

        // Uses the treeModel that install set. Unlike install, this runs whether or not the node
        // is currently subscribed.
        treeModel.unsubscribe(getSubscriptionPath(), this);
        subscribed = false;
    }

    @Override
    protected List<BrowseTreeNode> executeChildrenBrowse() throws Exception {
        Results<NodeDescription> tags = null;
        Exception loadingEx = null;

        // The browse uses the path with any property removed, and get() blocks the calling thread
        // until results or a failure arrive.
        try {
        	// Strip away any properties from the incoming path
            tags = treeModel.getTagManager().browseAsync(
            		new PropertyAlteredTagPath(getTagPath(), null),
            		BrowseFilter.NONE)
                .get();
        } catch (Exception ex) {
            Logger.getLogger(getClass()).error("Error loading tags underneath " + getTagPath(), ex);
            loadingEx = ex;
        }

        // Only the list's starting capacity: the reported total when the browse returned, or 1 to
        // hold the error node after a failure.
        int size = 0;

        if (tags != null)
            size = tags.getTotalAvailableSize();
        else // For load errors where we still want to show a node
            size = 1;

        List<BrowseTreeNode> nodes = new ArrayList<>(size);

        if (tags != null) {
            Collection<NodeDescription> results = tags.getResults();

            if (results != null) {
                for (NodeDescription d : results) {
                    nodes.add(createChildNode(NodeBrowseInfo.create(getTagPath(), d)));
                }
            }
            // TagProviderNode.executeChildrenBrowse depends on this sort, since it runs afterwards
            // and moves the types folder to the front.
            nodes.sort(TAG_COMP);
        } else if (loadingEx != null) {
            nodes.add(new ErrorNode(this, loadingEx.getMessage()));
        }

        return nodes;
    }


    /**
     * Called once per browse result; TagProviderNode overrides it to catch the types folder first.
     */
    protected BrowseTreeNode createChildNode(NodeBrowseInfo childInfo) {
        if (childInfo == null) {
            return new ErrorNode(this);
        }

        TagObjectType type = childInfo.getObjectType();
        if (folderTypes.contains(type)) {
            return new FolderNode(childInfo, this);
        } else if (TagObjectType.Property.equals(type)) {
            return new PropertyNode(childInfo, this);
        } else {
            return new TagTreeNode(childInfo, this);
        }
    }

    private TagPath configPath() {
        return new PropertyAlteredTagPath(getSubscriptionPath(), RuntimeTagProps.ConfigurationVersion);
    }

    @Override
    protected void notifyVisibilityChange() {
        // The subscription follows visibility, and the flag makes a repeated call with an
        // unchanged state do nothing.
        if (visible && !subscribed) {
            treeModel.subscribe(getSubscriptionPath(), this);
            subscribed = true;
        } else if (!visible && subscribed) {
            treeModel.unsubscribe(getSubscriptionPath(), this);
            subscribed = false;
        }
    }

    @Override
    public boolean isLeaf(
    ) {
        // An AtomicTag is never a leaf, even with no children; any other node is a leaf when its
        // info reports no children, and a node with no info is always a leaf.
        return info == null || (getTagType() != TagObjectType.AtomicTag && !info.hasChildren());
    }

    @Override
    public void tagChanged(TagChangeEvent e) throws InvalidListenerException {
        Object value = e.getValue().getValue();
        if (value instanceof BrowseValue) {
            BrowseValue browseValue = (BrowseValue)value;

            // Only children that are already loaded are reloaded, and the reload is posted to the
            // Swing event thread.
            if (browseValue.isChildrenConfigChange() && getAllowsChildren() &&
                childStatus == LoadingStatus.LOADED) {
                log.debugf("Reloading children due to node version change (value=%s)", browseValue.getChildrenConfigVersion());
                SwingUtilities.invokeLater(this::reload);
            }

            // If the tag info/description was updated, forward it onto the NodeDescription
            if (browseValue.isInfoChange()) {
                NodeDescription newinfo = ((BrowseValue) value).getInfo();

                if (newinfo == null) {
                    log.debugf("Invalid node info received for '%s'", getSubscriptionPath());
                } else {
                    info.updateDescription(newinfo);

                    // When the same event also changes the value, the BrowseValue's own value is
                    // applied below, so the value inside the new info is used only when it does
                    // not.
                    if (!browseValue.isValueChange())
                        setCurrentValue(info.getCurrentValue());
                }
            }

            if (browseValue.isValueChange())
                setCurrentValue(browseValue.getValue());

            // Only visible nodes are repainted, and nodeChanged is posted to the Swing event
            // thread.
            if (isVisible()) {
                SwingUtilities.invokeLater(() -> treeModel.nodeChanged(this));
            }
        } else {
            // Any other payload replaces the current value wholesale with the event's qualified
            // value.
            setCurrentValue(e.getValue());

            if (isVisible()) {
                SwingUtilities.invokeLater(() -> treeModel.nodeChanged(this));
            }
        }

    }

    @Override
    public String getName() {
        // With no info, the name falls back to "unknown", the tooltip to an empty string, and the
        // path and type to null.
        return info == null ? "unknown" : info.getName();
    }

    @Override
     public String getTooltipText() {
        return info == null ? "" : info.getFullPath().toStringPartial();
    }

    @Override
    public TagPath getTagPath() {
        return info == null ? null : info.getFullPath();
    }

    @Override
    public TagObjectType getTagType() {
        return info == null ? null : info.getObjectType();
    }

    @Override
    public BrowseTreeNode getParent() {
        return parent;
    }
}
