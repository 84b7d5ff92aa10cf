/*
 * Represents a tag provider as the top node of a tag browse tree. Its name, description, edit
 * rights and allowed new object types all come from a TagProviderProps, and its own NodeBrowseInfo
 * is built from the provider's path with object type Provider. When its children are browsed, a
 * child whose first path component is "_types_" becomes a TypesFolderNode and is moved to the
 * front of the sorted list. The nested EmptyRootNode stands in for a tree without a provider: it
 * reports no children, loads nothing and skips the subscription work done on install and
 * uninstall.
 */
package com.garvozo.ignition.client.tags.tree.node;

import com.garvozo.ignition.client.tags.tree.TagTreeModel;
import com.garvozo.ignition.client.util.ClientIconUtil;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.tags.browsing.NodeBrowseInfo;
import com.garvozo.ignition.common.tags.browsing.NodeDescription;
import com.garvozo.ignition.common.tags.config.EditRights;
import com.garvozo.ignition.common.tags.config.TagTypeDescriptor;
import com.garvozo.ignition.common.tags.config.types.TagObjectType;
import com.garvozo.ignition.common.tags.model.TagProviderProps;

import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nullable;
import javax.swing.Icon;
import javax.swing.tree.TreeNode;

import org.apache.commons.lang3.StringUtils;

public class TagProviderNode extends TagTreeNode {


    /**
     * Shared with TypesFolderNode, which picks one of these four by expanded and selected state;
     * they are public and not final, so other code can replace them.
     */
    public static Icon udtFolderIcon = ClientIconUtil.getRootIcon("tags/tree-udt-folder-open.png");
    public static Icon udtFolderClosedIcon = ClientIconUtil.getRootIcon("tags/tree-udt-folder.png");
    public static Icon udtFolderIconSelected = ClientIconUtil.getRootIcon("tags/selected/tree-udt-folder-open.png");
    public static Icon udtFolderClosedIconSelected = ClientIconUtil.getRootIcon("tags/selected/tree-udt-folder.png");

    public static final String TAGS_FOLDER_KEY = "Tags.ProviderNode.TagFolder";
    /**
     * Looked up in the resource bundle by TypesFolderNode.toString to label the types folder.
     */
    public static final String TYPES_FOLDER_KEY = "Tags.ProviderNode.TypesFolder";

    TagProviderProps props;

    /**
     * The parent may be null, as EmptyRootNode passes, which makes this node a tree root.
     */
    protected TagProviderNode(TagProviderProps props, BrowseTreeNode parent) {

        super(new NodeBrowseInfo(props.getPath(), NodeDescription.newBuilder()
            .name(props.getName())
            .objectType(TagObjectType.Provider)
            .build()), parent);

        this.props = props;
    }

    @Override
    public EditRights getEditRights() {
        return props.getEditRights();
    }

    /**
     * Each call builds a new EmptyRootNode rather than sharing one instance.
     */
    public static TagProviderNode emptyNode() {
        return new EmptyRootNode();
    }

    @Override
    public String getName() {
        return props.getName();
    }

    /**
     * Returned straight from the props; UdtType nodes below copy this set and drop UDT_TYPE from
     * their copy.
     */
    @Nullable
    @Override
    public Set<TagTypeDescriptor> getAllowedNewObjectTypes() {
        return props.getAllowedTypes();
    }

    @Override
    protected BrowseTreeNode createChildNode(NodeBrowseInfo childInfo) {
        // The match ignores case, so "_TYPES_" also becomes a TypesFolderNode; every other child
        // gets the type-based choice in TagTreeNode.createChildNode.
        if ("_types_".equalsIgnoreCase(childInfo.getFullPath().getPathComponent(0))) {
            return new TypesFolderNode(childInfo, this);
        } else {
            return super.createChildNode(childInfo);
        }
    }

    @Override
    public List<BrowseTreeNode> executeChildrenBrowse(
    ) throws Exception {

        List<BrowseTreeNode> children = super.executeChildrenBrowse();

        // The base browse has already sorted the list, so removing the types folder and
        // reinserting it at index 0 puts it first. findAny moves only one match; any other
        // TypesFolderNode keeps its sorted place.
        findTypesFolder(children)
            .ifPresent(types -> {
                children.remove(types);
                children.add(0, types);
            });

        return children;
    }

    protected Optional<BrowseTreeNode> findTypesFolder(
        List<BrowseTreeNode> children
    ) {
        return children.stream().filter(TagProviderNode::isTypesFolderNode).findAny();
    }

    public TagProviderProps getTagProviderMeta() {
        return props;
    }

    @Override
    public String toString() {
        // A null, empty or whitespace-only name shows the localized default provider name instead.
        return StringUtils.isBlank(getName())
            ? BundleUtil.i18n("Tags.DefaultProvider.Name")
            : getName();
    }


    @Override
    public String getTooltipText() {
        return props.getDescription();
    }

    @Override
    public TagObjectType getTagType() {
        return TagObjectType.Provider;
    }

    /**
     * Always false, so the provider shows as expandable even before its children load or when it
     * has none.
     */
    @Override
    public boolean isLeaf(
    ) {
        return false;
    }

    public static boolean isTypesFolderNode(BrowseTreeNode node) {
        return node instanceof TypesFolderNode;
    }

    /**
     * Built with an empty name and no parent. Every child query reports nothing (zero count, null
     * lookups, index -1), so a tree model rooted here shows an empty tree labelled "root".
     */
    protected static class EmptyRootNode extends TagProviderNode {
        EmptyRootNode() {
            super(TagProviderProps.newBuilder().name("").build(), null);
        }

        @Override
        protected void loadChildrenAsync(boolean force) {
            //empty
        }

        @Override
        public Enumeration children() {
            return Collections.enumeration(Collections.emptyList());
        }

        @Override
        public BrowseTreeNode findChildNodeByName(String name) {
            return null;
        }

        @Override
        public BrowseTreeNode getChildAt(int childIndex) {
            return null;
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
        public String toString() {
            return "root";
        }

        /**
         * Left empty so that, unlike TagTreeNode.install, this root never subscribes to tag
         * changes.
         */
        @Override
        public void install(TagTreeModel model, int index) {
        }

        @Override
        public void uninstall() {
        }
    }
}
