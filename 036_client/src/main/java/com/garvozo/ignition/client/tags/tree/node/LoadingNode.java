/*
 * Placeholder child shown in the tag tree while a parent's real children are loading. It reports
 * itself as a meta leaf with no children, no rights and no tag path, and ignores reload, browse,
 * uninstall and visibility calls. Its browse info is built on each request under the parent's path
 * with a fixed name and an Unknown type. The only state it holds is its parent and the model set
 * at install, and getManager depends on install having run first.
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

public class LoadingNode implements BrowseTreeNode {

    /**
     * Null until install runs, so getManager is valid only after the node has been installed.
     */
    TagTreeModel model;

    BrowseTreeNode parent;

    public LoadingNode(BrowseTreeNode parent) {
        this.parent = parent;
    }

    @Override
    public EditRights getEditRights() {
        return EditRights.noRights();
    }

    @Override
    public NodeBrowseInfo getInfo() {
        // A new info object is built on each call; a null parent gives a null path.
        return NodeBrowseInfo.create(parent == null ? null : parent.getTagPath(),
            NodeDescription.newBuilder().name("_loading_").objectType(TagObjectType.Unknown).build());
    }

    @Override
    public @Nullable Set<TagTypeDescriptor> getAllowedNewObjectTypes() {
        // No object types may be created under a placeholder.
        return NO_TYPES;
    }

    @Override
    public BrowseTreeNode findChildNodeByName(String name) {
        // Always reports no children, so searches for names and indexes find nothing here.
        return null;
    }

    @Override
    public boolean hasChild(String name) {
        return false;
    }

    public BrowseTreeNode getChildAt(int idx) {
        return null;
    }

    public BrowseTreeNode getParent() {
        return parent;
    }

    @Override
    public String getTooltipText() {
        return null;
    }

    public boolean isMetaNode() {
        // Marks the node as a meta node rather than a real tag.
        return true;
    }

    public void install(TagTreeModel model, int index) {
        // The index is ignored; only the model is kept.
        this.model = model;
    }

    public void reload() {
    }

    public ClientTagManager getManager() {
        // Goes through the model set by install.
        return model.getTagManager();
    }

    public void uninstall() {
    }

    public TagPath getTagPath() {
        return null;
    }

    public void blockLoad() {
    }

    public void maybeBrowseAsync() {
    }

    public Enumeration children() {
        // Returns null instead of an empty enumeration, while getChildCount reports zero.
        return null;
    }

    public boolean getAllowsChildren() {
        return false;
    }

    public int getChildCount() {
        return 0;
    }

    public int getIndex(TreeNode node) {
        // Minus one means the given node is not a child of this placeholder.
        return -1;
    }

    public boolean isLeaf() {
        return true;
    }

    public void setVisible(boolean visible) {
    }

    public boolean isVisible() {
        return true;
    }

    public String toString() {
        // Text shown as the label in the tree.
        return "Loading";
    }

    public String getName() {
        return null;
    }
}
