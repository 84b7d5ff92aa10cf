/*
 * Meta node in the tag tree that groups every tag provider not flagged as top-level under one "All
 * Providers" entry. Its children are built from the tag manager's provider list, created through
 * the parent's provider-node factory and sorted by display text. It has no tag path and no edit
 * rights, and it allows no new object types.
 */
package com.garvozo.ignition.client.tags.tree.node;

import com.garvozo.ignition.client.tags.model.ClientTagManager;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.tags.browsing.NodeBrowseInfo;
import com.garvozo.ignition.common.tags.browsing.NodeDescription;
import com.garvozo.ignition.common.tags.config.EditRights;
import com.garvozo.ignition.common.tags.config.TagTypeDescriptor;
import com.garvozo.ignition.common.tags.config.types.TagObjectType;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.model.TagProviderProps;
import com.jidesoft.comparator.AlphanumComparator;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

public class AllProvidersNode extends AbstractBrowseNode {

    /**
     * Fixed internal name returned by getName. toString returns the localized display text
     * instead.
     */
    public static final String NAME = "ALL PROVIDERS";

    RootTagManagerNode parent;

    public AllProvidersNode(RootTagManagerNode parent) {
        // The browse info has no parent path and is typed as a Folder.
        super(NodeBrowseInfo.create(null, NodeDescription.newBuilder()
            .name("All Providers")
            .objectType(TagObjectType.Folder)
            .build()
        ));
        this.parent = parent;
    }

    @Nullable
    @Override
    public Set<TagTypeDescriptor> getAllowedNewObjectTypes() {
        return NO_TYPES;
    }

    @Override
    public EditRights getEditRights() {
        return EditRights.noRights();
    }

    @Override
    public List<BrowseTreeNode> executeChildrenBrowse() {
        ClientTagManager manager = getManager();
        List<TagProviderProps> providers = manager.getProviderProperties();

        List<BrowseTreeNode> nodes = new ArrayList<>();

        providers.stream()
            .filter(p -> !p.isTopLevel())
            .forEach(p -> nodes.add(createProviderNode(p)));

        nodes.sort((n1, n2) -> new AlphanumComparator(false).compare(n1.toString(), n2.toString()));
        return nodes;
    }

    protected TagProviderNode createProviderNode(TagProviderProps props) {
        return parent.createProviderNode(props, this);
    }

    @Override
    public boolean isMetaNode() {
        return true;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String toString() {
        return BundleUtil.get().getString("Tags.AllProviders.Name");
    }

    @Override
    public BrowseTreeNode getParent() {
        return parent;
    }

    @Override
    public TagPath getTagPath() {
        return null;
    }

    @Override
    public String getTooltipText() {
        return null;
    }
}
