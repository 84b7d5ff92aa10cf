/*
 * Builds a Swing tree with two branches under a hidden root: realtime tag providers and historical
 * tag providers. Every node extends AbstractAsynchronousTreeNode and gets its children through
 * loadChildren, which waits on the tag manager's asynchronous futures. Realtime nodes browse by
 * TagPath and wrap each result in a RealtimeNode. Historical nodes browse by QualifiedPath and
 * wrap each result in a HistoricalNode. The cell renderer picks icons from the node type.
 * providerFilter is read only when the realtime branch loads its children, so set it before that
 * branch expands.
 */
package com.garvozo.ignition.designer.tags.tree;

import com.google.common.base.Preconditions;
import com.garvozo.ignition.client.icons.SvgIconUtil;
import com.garvozo.ignition.client.tags.model.ClientTagManager;
import com.garvozo.ignition.client.util.gui.tree.AbstractAsynchronousTreeNode;
import com.garvozo.ignition.client.util.gui.tree.BasicRenderer;
import com.garvozo.ignition.client.util.gui.tree.DefaultErrorNode;
import com.garvozo.ignition.client.util.gui.tree.DefaultLoadingNode;
import com.garvozo.ignition.client.util.gui.tree.RenderableTreeNode;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.QualifiedPathUtils;
import com.garvozo.ignition.common.browsing.BrowseFilter;
import com.garvozo.ignition.common.browsing.Result;
import com.garvozo.ignition.common.browsing.Results;
import com.garvozo.ignition.common.tags.browsing.NodeBrowseInfo;
import com.garvozo.ignition.common.tags.browsing.NodeDescription;
import com.garvozo.ignition.common.tags.config.types.TagObjectType;
import com.garvozo.ignition.common.tags.model.TagConstants;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.model.TagProviderProps;
import com.garvozo.ignition.designer.gui.ColorMappedSvgIcon;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.tags.TagIcons;
import com.jidesoft.comparator.AlphanumComparator;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.swing.Icon;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeSelectionModel;

public class UnifiedBrowserTree extends JTree {

    /**
     * Fallback 16x16 tag icon, used for realtime nodes that TagIcons has no icon for and for
     * unselected historical leaves.
     */
    private static final Icon TAG_ICON = SvgIconUtil.getIcon("tags/generic", 16, 16);
    /**
     * The same tag icon with every color replaced by white, shown only on selected historical
     * leaves.
     */
    private static final Icon TAG_ICON_SELECTED =
        ColorMappedSvgIcon.Creator.replacingAllWith("tags/generic", Color.white.getRGB(), 16, 16);

    final DesignerContext context;
    final DefaultTreeModel treeModel;

    /**
     * Names of realtime providers to leave out of the realtime branch; the default provider node
     * is added regardless of this set.
     */
    final Set<String> providerFilter = new HashSet<>();

    public UnifiedBrowserTree(DesignerContext context) {
        this.context = context;

        // Hiding the root makes the realtime and historical branches the visible top-level rows,
        // and root handles let those rows be expanded.
        setRootVisible(false);

        setShowsRootHandles(true);

        getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);

        BasicRenderer renderer = new BasicRenderer() {
            @Override
            public Component getTreeCellRendererComponent(
                JTree tree,
                Object value,
                boolean sel,
                boolean expanded,
                boolean leaf,
                int row,
                boolean hasFocus
            ) {
                // The base renderer sets the text, colors and default icon first; the branches
                // below only replace the icon.
                super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
                if (value instanceof RealtimeNode) {
                    NodeBrowseInfo nbi = ((RealtimeNode) value).node;
                    // TagIcons may return null for a type it does not map, in which case the
                    // generic tag icon is used.
                    Icon icon = Optional.ofNullable(TagIcons.getIconForType(nbi.getObjectType(), nbi, selected, expanded)).orElse(TAG_ICON);
                    setIcon(icon);
                } else if (value instanceof HistoricalNode) {
                    HistoricalNode hNode = (HistoricalNode) value;
                    // Historical nodes that can hold children keep the icon chosen by the base
                    // renderer; only leaves get the tag icon.
                    if (!hNode.getAllowsChildren()) {
                        setIcon(sel ? TAG_ICON_SELECTED : TAG_ICON);
                    }
                }
                return this;
            }
        };

        setCellRenderer(renderer);

        // The model is created with a null root because RootNode needs the model in its
        // constructor; the root is set right after.
        treeModel = new DefaultTreeModel(null);
        RootNode root = new RootNode(treeModel);
        treeModel.setRoot(root);

        setModel(treeModel);
    }

    /**
     * Replaces the whole set rather than adding to it; an empty collection removes all filtering,
     * and a null one makes addAll throw NullPointerException.
     */
    public void setProviderFilter(Collection<String> doNotInclude) {
        providerFilter.clear();
        providerFilter.addAll(doNotInclude);
    }

    public interface Node extends RenderableTreeNode {
        /**
         * Only realtime nodes and non-root historical nodes return a path; the root, the realtime
         * root and the placeholder nodes keep this empty default.
         */
        default Optional<QualifiedPath> getPath() {
            return Optional.empty();
        }
    }

    /**
     * Shared base that supplies the loading and error placeholders used during asynchronous
     * loading, with no icon key, plain font and no tooltip.
     */
    private static abstract class AbstractNode extends AbstractAsynchronousTreeNode<Node> implements Node {
        AbstractNode(
            DefaultTreeModel treeModel,
            Node parent
        ) {
            super(treeModel, parent);
        }

        @Override
        protected Node newLoadingNode() {
            return new LoadingNode(this);
        }

        @Override
        protected Node newErrorNode(Throwable ex) {
            return new ErrorNode(this, ex);
        }

        @Override
        public Object getIconKey() {
            return null;
        }

        @Override
        public int getFontStyle() {
            return Font.PLAIN;
        }

        @Override
        public String getTooltipText() {
            return null;
        }
    }

    class RootNode extends AbstractNode {

        RootNode(DefaultTreeModel model) {
            super(model, null);
        }

        @Override
        protected List<Node> loadChildren() throws Exception {
            // Fixed order: realtime providers first, historical providers second.
            return Arrays.asList(
                new RealtimeRootNode(treeModel, this),
                new HistoricalNode(treeModel, this));
        }
    }

    class RealtimeRootNode extends AbstractNode {
        RealtimeRootNode(DefaultTreeModel treeModel, Node parent) {
            super(treeModel, parent);
        }

        @Override
        public String toString() {
            return BundleUtil.i18n("TagTree.RealtimeProviders");
        }

        @Override
        protected List<Node> loadChildren() throws Exception {
            ClientTagManager manager = context.getTagManager();
            List<Node> children = new ArrayList<>();
            // Blocks until the default provider's properties arrive; any failure from get is
            // thrown out of loadChildren.
            TagProviderProps defaultProps = manager.getDefaultProvider().getPropertiesAsync().get();
            children.add(new RealtimeProviderNode(treeModel, this, defaultProps, true));
            // Each remaining provider becomes a non-default node, except the ones whose names are
            // in providerFilter.
            manager.getProviderProperties().stream()
                .filter(p -> !providerFilter.contains(p.getName()))
                .map((p) -> new RealtimeProviderNode(treeModel, this, p, false))
                .forEach(children::add);

            return children;
        }
    }

    abstract class AbstractRealtimeNode extends AbstractNode  {
        AbstractRealtimeNode(DefaultTreeModel treeModel, Node parent) {
            super(treeModel, parent);
        }

        @Override
        protected List<Node> loadChildren() throws Exception {
            // getPath in this class always returns a present Optional, so the check passes for
            // every subclass shown here.
            Preconditions.checkArgument(getPath().isPresent());
            TagPath path = QualifiedPathUtils.toTagPathNew(getPath().get());
            ClientTagManager manager = context.getTagManager();
            // Browses the node's path with no filter and waits for the result.
            Results<NodeDescription> results = manager.browseAsync(path, BrowseFilter.NONE).get();
            // A null result gives no children. Otherwise each description is wrapped relative to
            // the parent path, sorted with NBI_COMPARATOR, stripped of type-definition paths and
            // of entries whose object type is Node, then turned into RealtimeNodes. Filtering
            // after the sort keeps the sorted order.
            return Optional.ofNullable(results)
                .map(Results::getResults)
                .map(nodes -> nodes.stream()
                    .map(node -> NodeBrowseInfo.create(path, node))
                    .sorted(NBI_COMPARATOR)
                    .filter(nbi -> !TagConstants.isTypePath(nbi.getFullPath()))
                    .filter(nbi -> nbi.getObjectType() != TagObjectType.Node)
                    .<Node>map((nbi) -> new RealtimeNode(treeModel, this, nbi))
                    .collect(Collectors.toList())
                ).orElse(Collections.emptyList());
        }

        /**
         * The path this node browses; getPath converts it to a QualifiedPath.
         */
        protected abstract TagPath getTagPath();

        @Override
        public Optional<QualifiedPath> getPath() {
            return Optional.of(QualifiedPathUtils.fromTagPathNew(getTagPath()));
        }
    }

    class RealtimeProviderNode extends AbstractRealtimeNode {

        final TagProviderProps props;
        final boolean defaultProvider;

        RealtimeProviderNode(
            DefaultTreeModel treeModel,
            Node parent,
            TagProviderProps props,
            boolean defaultProvider
        ) {
            super(treeModel, parent);
            this.props = props;
            this.defaultProvider = defaultProvider;
        }

        @Override
        public String toString() {
            // The default provider is shown under a localized label and in italics, while other
            // providers show their own name.
            return defaultProvider ? BundleUtil.i18n("Tags.DefaultProvider.Name") : props.getName();
        }

        @Override
        public int getFontStyle() {
            return defaultProvider ? Font.ITALIC : Font.PLAIN;
        }

        @Override
        protected TagPath getTagPath()  {
            return props.getPath();
        }
    }

    class RealtimeNode extends AbstractRealtimeNode {

        /**
         * Also read by the cell renderer to pick the icon for this row.
         */
        NodeBrowseInfo node;

        RealtimeNode(DefaultTreeModel treeModel, Node parent, NodeBrowseInfo node) {
            super(treeModel, parent);
            this.node = node;
        }

        @Override
        public String toString() {
            return node.getName();
        }

        @Override
        public boolean getAllowsChildren() {
            return browseDeeper(node);
        }

        @Override
        public boolean isLeaf() {
            return !browseDeeper(node);
        }

        @Override
        public int getChildCount() {
            // Types that browseDeeper rejects report zero children without asking the base class,
            // so they show as plain leaves.
            if (!browseDeeper(node)) {
                return 0;
            } else {
                return super.getChildCount();
            }
        }

        @Override
        protected TagPath getTagPath() {
            return node.getFullPath();
        }
    }

    class HistoricalNode extends AbstractNode {

        /**
         * Null marks the top of the historical branch; below that, each node holds the browse
         * result it was built from.
         */
        final com.garvozo.ignition.common.browsing.Result result;

        HistoricalNode(DefaultTreeModel treeModel, Node parent) {
            this(treeModel, parent, null);
        }

        HistoricalNode(DefaultTreeModel treeModel, Node parent, Result result) {
            super(treeModel, parent);
            this.result = result;
        }

        @Override
        public boolean getAllowsChildren() {
            // The top node can always hold children, and the others only when their result says
            // so.
            return result == null || result.hasChildren();
        }

        @Override
        public boolean isLeaf() {
            return result != null && !result.hasChildren();
        }

        @Override
        public Optional<QualifiedPath> getPath() {
            // Empty at the top node, so the browse below passes a null path.
            return Optional.ofNullable(result).map(Result::getPath);
        }

        @Override
        protected List<Node> loadChildren() throws Exception {
            if (getAllowsChildren()) {
                // Waits at most 30 seconds; a timeout throws out of loadChildren like any other
                // failure.
                Results<com.garvozo.ignition.common.browsing.Result> results = context.getTagManager().browseHistoricalTagsAsync(getPath().orElse(null), null).get(30, TimeUnit.SECONDS);
                if (results != null) {
                    // A result set with bad quality becomes a single error node showing the
                    // quality text, and a null result set becomes a "No results" error node.
                    if (results.getResultQuality().isGood()) {
                        return results.getResults().stream()
                            .sorted(RESULT_COMPARATOR)
                            .map(result -> new HistoricalNode(treeModel, this, result))
                            .collect(Collectors.toList());
                    } else {
                        return List.of(new ErrorNode(this, results.getResultQuality().toString()));
                    }
                }
                return List.of(new ErrorNode(this, "No results"));
            }
            // Leaves load an empty child list.
            return Collections.emptyList();
        }

        @Override
        public String toString() {
            if (result == null) {
                return BundleUtil.i18n("TagTree.HistoryProviders");
            } else {
                // Uses the display path when there is one and the raw path otherwise, showing only
                // the last component; a path ending in "Motor1" is shown as "Motor1".
                return Optional.ofNullable(result.getDisplayPath()).orElse(result.getPath()).getLastPathComponent();
            }
        }
    }

    /**
     * Only Folder, Provider, UdtInstance and TagModel can be expanded; every other object type is
     * a leaf.
     */
    private static boolean browseDeeper(NodeBrowseInfo nbi) {
        TagObjectType type = nbi.getObjectType();
        switch (type) {
            case Folder:
            case Provider:
            case UdtInstance:
            case TagModel:
                return true;
        }
        return false;
    }


    /**
     * Placeholder nodes implement Node so they can sit in the same typed child lists as real
     * nodes.
     */
    private static class LoadingNode extends DefaultLoadingNode<Node> implements Node {
        public LoadingNode(Node parent) {
            super(parent);
        }
    }

    private static class ErrorNode extends DefaultErrorNode<Node> implements Node {
        public ErrorNode(Node parent, Throwable ex) {
            // The exception's toString becomes the text shown in the tree.
            super(parent, ex.toString());
        }

        public ErrorNode(Node parent, String error) {
            super(parent, error);
        }
    }

    /**
     * Comparing false before true puts folders first. AlphanumComparator compares digit runs as
     * numbers, so "Tag2" sorts before "Tag10".
     */
    private static final Comparator<NodeBrowseInfo> NBI_COMPARATOR = Comparator
        // Put folders first
        .<NodeBrowseInfo, Boolean>comparing(nbi -> nbi.getObjectType() != TagObjectType.Folder)
        // ...then sort by name
        .thenComparing(nbi -> nbi.getFullPath().getLastPathComponent(), new AlphanumComparator());

    /**
     * Reversed so results with children (true) come before leaves (false), then by last path
     * component in alphanumeric order.
     */
    private static final Comparator<com.garvozo.ignition.common.browsing.Result> RESULT_COMPARATOR =
        Comparator.<com.garvozo.ignition.common.browsing.Result, Boolean>comparing(Result::hasChildren)
            .reversed()
            .thenComparing(result -> result.getPath().getLastPathComponent(), new AlphanumComparator());
}
