/*
 * Contract for nodes of the tag browse tree, adding tag path, naming, edit rights, child lookup by
 * name, lazy loading and install/visibility lifecycle to the asynchronous tree node.
 */
package com.garvozo.ignition.client.tags.tree.node;

import com.garvozo.ignition.client.tags.tree.TagTreeModel;
import com.garvozo.ignition.client.util.gui.tree.AsynchronousTreeNode;
import com.garvozo.ignition.common.tags.browsing.NodeBrowseInfo;
import com.garvozo.ignition.common.tags.config.EditRights;
import com.garvozo.ignition.common.tags.config.TagTypeDescriptor;
import com.garvozo.ignition.common.tags.model.TagPath;

import java.util.HashSet;
import java.util.Set;

import javax.annotation.Nullable;

public interface BrowseTreeNode extends AsynchronousTreeNode, InfoNode {

    /**
     * One shared mutable HashSet instance, returned by nodes that allow no new object types.
     */
    Set<TagTypeDescriptor> NO_TYPES = new HashSet<>();

    TagPath getTagPath();

    String getName();

    @Nullable
    Set<TagTypeDescriptor> getAllowedNewObjectTypes();

    EditRights getEditRights();

    boolean isMetaNode();

    @Override
    NodeBrowseInfo getInfo();

    boolean hasChild(String name);

    /**
     * In AbstractBrowseNode this lookup is case-insensitive and returns null unless the children
     * are loaded.
     */
    BrowseTreeNode findChildNodeByName(String name);

    @Override
    BrowseTreeNode getParent();

    void reload();

    void maybeBrowseAsync();

    void install(TagTreeModel model, int index);

    void uninstall();

    boolean isVisible();

    void setVisible(boolean visible);

    String getTooltipText();
}
