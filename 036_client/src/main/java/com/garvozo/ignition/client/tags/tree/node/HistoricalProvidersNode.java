/*
 * Builds a lazily loaded Swing tree of historical tag providers and their children by browsing the
 * client tag manager. The root node browses with a null path, and each result node browses with
 * its own path through the same shared routine, which wraps every result in a child node.
 * Successful results are sorted with branches before leaves and names in natural alphanumeric
 * order, while a bad quality, a missing result or an exception becomes a single error child. A
 * shared renderer maps result type strings to icons.
 */
package com.garvozo.ignition.client.tags.tree.node;

import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.tags.model.ClientTagManager;
import com.garvozo.ignition.client.util.gui.tree.AbstractAsynchronousTreeNode;
import com.garvozo.ignition.client.util.gui.tree.BasicRenderer;
import com.garvozo.ignition.client.util.gui.tree.DefaultErrorNode;
import com.garvozo.ignition.client.util.gui.tree.DefaultLoadingNode;
import com.garvozo.ignition.client.util.gui.tree.RenderableTreeNode;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.browsing.Result;
import com.garvozo.ignition.common.browsing.Results;
import com.garvozo.ignition.common.util.Futures;
import com.garvozo.ignition.common.util.LogUtil;
import com.jidesoft.comparator.AlphanumComparator;

import java.awt.Font;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeNode;

public class HistoricalProvidersNode extends AbstractAsynchronousTreeNode<TreeNode> {

    /**
     * Shared renderer whose icon keys match the type strings returned by getIconKey on result
     * nodes.
     */
    public static final TreeCellRenderer RENDERER = new HistoricalTreeRenderer();

    /**
     * Stateless, so one instance serves every sort.
     */
    protected static final Comparator<TreeNode> RESULT_COMPARATOR = new ResultComparator();

    /**
     * Tag manager used by every browse, including browses started by the inner result nodes.
     */
    protected ClientTagManager mgr;

    public HistoricalProvidersNode(ClientTagManager mgr, DefaultTreeModel treeModel, TreeNode parent) {
        super(treeModel, parent);

        this.mgr = mgr;
    }

    /**
     * Blocks the calling thread until the asynchronous historical browse finishes, so it must run
     * on the loader's thread rather than the event thread.
     */
    protected List<TreeNode> doBrowse(TreeNode parent, QualifiedPath root) {
        try {
            // The second argument is passed as null, so the browse carries no extra options.
            Results<Result> res = Futures.getSafe(mgr.browseHistoricalTagsAsync(root, null)); // synchronous fetch

            List<TreeNode> ret = new ArrayList<>();

            // A null result and a non-good quality both fall through to the error branch.
            if (res != null && res.getResultQuality().isGood()) {
                for (Result r : res.getResults()) {
                    ret.add(new HistoricalBrowseResultNode(treeModel, parent, r));
                }

                // sort, but only if the results were returned successfully.
                Collections.sort(ret, RESULT_COMPARATOR);
            } else {
                // The error node carries the diagnostic message, or a fixed text when nothing was
                // returned.
                ret.add(new DefaultErrorNode<>(parent, res == null ? "No result retrieved."
                        : res.getResultQuality().getDiagnosticMessage()));
            }

            return ret;
        } catch (Exception e) {
            LogUtil.getLogger("tags.tree.historical")
                .error("Error browsing historical tags.", e);

            // Any exception becomes a one-element list holding an error node, so the tree shows
            // the failure in place of children.
            return Arrays.<TreeNode>asList(new DefaultErrorNode<>(parent, String.format("Error browsing tags: %s", e.getMessage())));
        }
    }

    @Override
    protected TreeNode newLoadingNode() {
        return new DefaultLoadingNode<>(this);
    }

    @Override
    protected TreeNode newErrorNode(Throwable ex) {
        return new DefaultErrorNode<TreeNode>(this, ex.getMessage());
    }

    /**
     * A null path asks for the top level of the historical providers.
     */
    @Override
    protected List<TreeNode> loadChildren() throws Exception {
        // root-level browse
        return doBrowse(this, null);
    }

    /**
     * Inner class, so its browses reuse the enclosing node's tag manager and shared doBrowse
     * routine.
     */
    public class HistoricalBrowseResultNode extends AbstractAsynchronousTreeNode<TreeNode> implements RenderableTreeNode {

        private Result result;

        public HistoricalBrowseResultNode(DefaultTreeModel treeModel, TreeNode parent, Result result) {
            super(treeModel, parent);
            this.result = result;
        }

        public Result getResult() {
            return result;
        }

        @Override
        public boolean isLeaf() {
            // A result without children is shown as a leaf and is never expanded.
            return !result.hasChildren();
        }

        @Override
        protected List<TreeNode> loadChildren() throws Exception {
            // A leaf result, or a null browse result, produces an empty child list rather than
            // null.
            List<TreeNode> ret = null;

            if (result.hasChildren()) {
                ret = doBrowse(this, result.getPath());
            }

            if (ret == null) {
                ret = Collections.emptyList();
            }

            return ret;
        }

        /**
         * Prefers the display path's last element for the label and falls back to the raw path's
         * last element.
         */
        public String toString() {
            if (result.getDisplayPath() != null) {
                return result.getDisplayPath().getLastPathComponent();
            }
            return result.getPath().getLastPathComponent();
        }

        @Override
        protected TreeNode newLoadingNode() {
            return new DefaultLoadingNode<>(this);
        }

        @Override
        protected TreeNode newErrorNode(Throwable ex) {
            return new DefaultErrorNode<>(this, ex.getMessage());
        }

        @Override
        public Object getIconKey() {
            // A tag that has children is reported with the folder key; every other type string is
            // returned unchanged.
            String type = result.getType();

            if ("tag".equals(type)) {
                if (result.hasChildren()) {
                    type = "folder";
                }
            }

            return type;
        }

        @Override
        public int getFontStyle() {
            return Font.PLAIN;
        }

        @Override
        public String getTooltipText() {
            return "";
        }
    }

    /**
     * Registers icons for the provider, driver and tag type keys.
     */
    protected static class HistoricalTreeRenderer extends BasicRenderer {

        public HistoricalTreeRenderer() {
            addIcon("histprov", VectorIcons.getInteractive("database"));
            addIcon("drv", VectorIcons.getInteractive("plc"));
            addIcon("tag", VectorIcons.getInteractive("tag"));
        }
    }

    /**
     * Assumes both nodes are HistoricalBrowseResultNode instances, which holds because doBrowse
     * sorts only lists built from such nodes.
     */
    protected static class ResultComparator implements Comparator<TreeNode> {
        public int compare(TreeNode t1, TreeNode t2) {
            // A new alphanumeric comparator is created on every comparison.
            AlphanumComparator comp = new AlphanumComparator();

            Result o1 = ((HistoricalBrowseResultNode) t1).getResult();
            Result o2 = ((HistoricalBrowseResultNode) t2).getResult();

            // Nodes with children sort before leaves; only when both are alike are their raw path
            // names compared.
            if (o1.hasChildren() && !o2.hasChildren()) {
                return -1;
            } else if (!o1.hasChildren() && o2.hasChildren()) {
                return 1;
            } else {
                // alphanumeric comparison, so numbers within names sort naturally
                return comp.compare(o1.getPath().getLastPathComponent(),
                        o2.getPath().getLastPathComponent());
            }
        }
    }
}
