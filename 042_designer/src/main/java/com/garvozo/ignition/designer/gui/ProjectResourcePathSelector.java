/*
 * Shows an icon button whose popup holds a tree of the project's resource paths of one type, and
 * writes the chosen leaf's path into a text-like component. Each time the popup opens, the
 * `PopupHelper` subclass rebuilds the tree model through `buildNodes`. That method collects each
 * resource's sub-path, optionally sorts the list, and passes each path to `addToPathNode`, which
 * splits it on "/" into folder nodes. The folder nodes are shared through a map keyed by full
 * path. Both the Select button and a double-click go through `maybeSelectNode`, which accepts only
 * leaf nodes and then hides the popup.
 */
package com.garvozo.ignition.designer.gui;

import com.google.common.collect.Maps;
import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.util.gui.CommonMouseAdapter;
import com.garvozo.ignition.client.util.gui.IconButton;
import com.garvozo.ignition.client.util.gui.popup.PopupHelper;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceCollection;
import com.garvozo.ignition.common.resourcecollection.ResourceType;
import com.garvozo.ignition.common.util.ResourceUtil;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.util.TextlikeComponent;
import com.jidesoft.comparator.AlphanumComparator;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;

public class ProjectResourcePathSelector extends IconButton {
    private final DesignerContext context;
    private final TextlikeComponent component;

    private JTree tree;
    /**
     * Replaced with a fresh model on every popup open, so it holds only the most recent build.
     */
    private DefaultTreeModel model;

    private final PopupHelper popupHelper;

    /**
     * Defaults to sorted paths.
     */
    public ProjectResourcePathSelector(DesignerContext context, ResourceType resourceType, TextlikeComponent component) {
        this(context, resourceType, component, true);
    }

    public ProjectResourcePathSelector(
        DesignerContext context,
        ResourceType resourceType,
        TextlikeComponent component,
        boolean sorted
    ) {
        super(VectorIcons.get("search-dd"), "ProjectResourcePathSelector.Tooltip");
        this.context = context;
        this.component = component;

        // Starts with an empty, rootless model; the real model arrives on the first `showPopup`.
        tree = new JTree(new DefaultTreeModel(null));
        tree.setShowsRootHandles(true);
        // Single selection lets `maybeSelectNode` read exactly one path.
        tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);

        JPanel popupPanel = new JPanel(new MigLayout("ins 0"));
        popupPanel.setPreferredSize(new Dimension(225, 300));
        popupPanel.add(new JScrollPane(tree), "push, grow, wrap");
        popupPanel.add(new JButton(new AbstractAction(BundleUtil.i18n("words.select")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                maybeSelectNode();
            }
        }), "center, gapbottom 5px");

        popupHelper = new PopupHelper(this, popupPanel, false, new Insets(0, 0, 0, 0)) {
            @Override
            protected void showPopup(MouseEvent e) {
                // Rebuilding right before showing means resources added to the project since the
                // last open appear in the tree.
                model = new DefaultTreeModel(buildNodes(resourceType, sorted));
                tree.setModel(model);

                super.showPopup(e);
            }
        };
        popupHelper.bind();

        tree.addMouseListener(new CommonMouseAdapter() {
            @Override
            protected void onPress(MouseEvent event, Point point, int modifiers) {
                // `onPress` fires on each press, so a click count of 2 catches the second press of
                // a double-click and acts like the Select button.
                if (event.getClickCount() == 2) {
                    maybeSelectNode();
                }
            }
        });
    }

    /**
     * Does nothing when no row is selected or the selected row has children, and the popup then
     * stays open so the user can pick again.
     */
    private void maybeSelectNode() {
        TreePath path = tree.getSelectionPath();
        if (path != null) {
            PathNode node = (PathNode) path.getLastPathComponent();

            if (node.isLeaf()) {
                component.setText(node.getResourcePath());
                popupHelper.hidePopup();
            }
        }
    }

    protected PathNode buildNodes(ResourceType resourceType, boolean sorted) {
        ResourceCollection project = context.getProject();
        Collection<Resource> resources = project.getResourcesOfType(resourceType);

        // Maps each full path (for example "a", "a/b") to its node; the root is stored under "" so
        // lookups and the root share one table.
        Map<String, PathNode> nodes = Maps.newHashMap();
        PathNode root = new PathNode("");
        nodes.put("", root);

        List<String> pathList = new ArrayList<>(Math.max(1, resources.size()));
        for (Resource r : resources) {
            pathList.add(ResourceUtil.subPath(r));
        }

        if (sorted) {
            // Orders digit runs by numeric value, so "item2" sorts before "item10"; tree children
            // follow this list order.
            Collections.sort(pathList, new AlphanumComparator(false));
        }

        for (String path : pathList) {
            addToPathNode(root, path, nodes);
        }

        return root;
    }

    /**
     * Trace for "a/b/c": leaf "a/b/c" is created, then the loop attaches it to folder "a/b", which
     * it attaches to "a". `substringBeforeLast("a", "/")` returns "a" unchanged, which stops the
     * loop, and "a" goes under the root. The loop also stops on a blank prefix, as with "/x".
     */
    protected void addToPathNode(PathNode root, String path, Map<String, PathNode> nodes) {
        PathNode child = createNode(path);
        nodes.put(path, child);
        String prevPath = path;
        while (StringUtils.isNotBlank(path = StringUtils.substringBeforeLast(path, "/"))
            && !StringUtils.equals(prevPath, path)) {
            prevPath = path;
            if (!nodes.containsKey(path)) {
                nodes.put(path, new PathNode(path));
            }
            PathNode parent = nodes.get(path);
            // When the parent already holds this child from an earlier path,
            // `DefaultMutableTreeNode.add` detaches it first and appends it again. Shared folders
            // are therefore moved to the end of the list, not duplicated, and the same applies to
            // `root.add` below.
            parent.add(child);
            child = parent;
        }

        root.add(child);
    }

    /**
     * Hook for leaf nodes only; folder nodes are always built with the plain `PathNode`
     * constructor.
     */
    protected PathNode createNode(String path) {
        return new PathNode(path);
    }

    public void setRenderer(TreeCellRenderer renderer) {
        tree.setCellRenderer(renderer);
    }

    /**
     * Holds the full sub-path for `getResourcePath` and displays only its last segment through
     * `toString`, which the default renderer uses. For example, "a/b/c" shows as "c".
     */
    protected static class PathNode extends DefaultMutableTreeNode {
        String path;
        String name;

        PathNode(String path) {
            this.path = path;
            this.name = path.contains("/") ? StringUtils.substringAfterLast(path, "/") : path;
        }

        @Override
        public String toString() {
            return name;
        }

        String getResourcePath() {
            return path;
        }
    }
}
