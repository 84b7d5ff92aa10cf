/*
 * A FolderNode for a provider's types folder, shown with the localized types-folder label, the UDT
 * folder icons kept on TagProviderNode, and an empty tooltip. Only folders and UDT types may be
 * created directly inside it. Because TagTreeNode.getAllowedNewObjectTypes defers to the parent,
 * descendants that fix no set of their own inherit this one.
 */
package com.garvozo.ignition.client.tags.tree.node;

import com.google.common.collect.Sets;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.tags.browsing.NodeBrowseInfo;
import com.garvozo.ignition.common.tags.config.TagTypeDescriptor;

import java.util.Set;

import javax.annotation.Nullable;
import javax.swing.Icon;

public class TypesFolderNode extends FolderNode implements IconProvidingNode {
    private static final Set<TagTypeDescriptor> ALLOWED_TYPES =
            Sets.newHashSet(TagTypeDescriptor.FOLDER, TagTypeDescriptor.UDT_TYPE);

    public TypesFolderNode(NodeBrowseInfo info, BrowseTreeNode parent) {
        super(info, parent);
    }

    @Override
    public String toString() {
        return BundleUtil.get().getString(TagProviderNode.TYPES_FOLDER_KEY);
    }

    @Override
    public Icon getNodeIcon(boolean expanded, boolean selected) {
        // Four icons cover the four combinations of selected and expanded state.
        if (selected) {
            return expanded ? TagProviderNode.udtFolderIconSelected : TagProviderNode.udtFolderClosedIconSelected;
        }
        return expanded ? TagProviderNode.udtFolderIcon : TagProviderNode.udtFolderClosedIcon;
    }

    @Nullable
    @Override
    public Set<TagTypeDescriptor> getAllowedNewObjectTypes() {
        return ALLOWED_TYPES;
    }

    @Override
    public String getTooltipText() {
        return "";
    }
}
