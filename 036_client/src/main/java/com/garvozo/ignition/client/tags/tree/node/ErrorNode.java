/*
 * Leaf placeholder shown as the single child of a node whose child load failed, with the error
 * text as its tooltip. It has no name, no tag path, no children and no edit rights, and its
 * reload, visibility and lifecycle methods do nothing. It is a meta node, so it sorts ahead of
 * regular nodes.
 */
package com.garvozo.ignition.client.tags.tree.node;

import com.garvozo.ignition.client.tags.model.ClientTagManager;
import com.garvozo.ignition.client.tags.tree.TagTreeModel;
import com.garvozo.ignition.common.tags.browsing.NodeBrowseInfo;
import com.garvozo.ignition.common.tags.browsing.NodeDescription;
import com.garvozo.ignition.common.tags.config.EditRights;
import com.garvozo.ignition.common.tags.config.TagTypeDescriptor;
import com.garvozo.ignition.common.tags.config.types.TagObjectType;
import com.garvozo.ignition.common.tags.model.TagPath;

import java.util.Enumeration;
import java.util.Set;

import javax.annotation.Nullable;
import javax.swing.tree.TreeNode;

public class ErrorNode implements BrowseTreeNode {
    TagTreeModel model;
    BrowseTreeNode parent;
    String tooltip;

    public ErrorNode(BrowseTreeNode parent) {
        this.parent = parent;
    }

    public ErrorNode(BrowseTreeNode parent, String tooltip) {
        this.parent = parent;
        this.tooltip = tooltip;
    }

    @Override
    public EditRights getEditRights() {
        return EditRights.noRights();
    }

    @Override
    public NodeBrowseInfo getInfo() {
        // Builds a new info object on each call, placed under the parent's path, or under a null
        // path if there is no parent, with object type Unknown.
        return NodeBrowseInfo.create(
            ((parent == null ? null : parent.getTagPath())),
            NodeDescription.newBuilder()
                .name("_error_")
                .objectType(TagObjectType.Unknown)
                .build()
        );
    }

    @Nullable
    @Override
    public Set<TagTypeDescriptor> getAllowedNewObjectTypes() {
        return NO_TYPES;
    }

    @Override
    public boolean hasChild(String name) {
        return false;
    }

    @Override
    public BrowseTreeNode findChildNodeByName(String name) {
        return null;
    }

    @Override
    public BrowseTreeNode getChildAt(int idx) {
        return null;
    }

    @Override
    public BrowseTreeNode getParent() {
        return parent;
    }

    @Override
    public String getTooltipText() {
        return tooltip;
    }

    @Override
    public void install(TagTreeModel model, int index) {
        // Stores only the model and ignores the index.
        this.model = model;
    }

    /**
     * Requires install to have been called first, because model is null until then.
     */
    public ClientTagManager getManager() {
        return model.getTagManager();
    }

    @Override
    public boolean isMetaNode() {
        return true;
    }

    @Override
    public boolean isVisible() {
        return true;
    }

    @Override
    public void reload() {
    }

    @Override
    public void maybeBrowseAsync() {
    }

    @Override
    public TagPath getTagPath() {
        return null;
    }

    @Override
    public void setVisible(boolean visible) {
    }

    @Override
    public void uninstall() {
    }

    @Override
    public Enumeration children() {
        return null;
    }

    @Override
    public boolean getAllowsChildren() {
        return false;
    }

    @Override
    public int getChildCount() {
        return 0;
    }

    @Override
    public int getIndex(TreeNode node) {
        return -1;
    }

    @Override
    public boolean isLeaf() {
        return true;
    }

    @Override
    public String toString() {
        return "Error";
    }

    @Override
    public String getName() {
        return null;
    }

    @Override
    public void blockLoad() {

    }
}
