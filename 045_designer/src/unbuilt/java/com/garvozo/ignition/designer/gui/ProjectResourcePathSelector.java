package com.garvozo.ignition.designer.gui;

import com.google.common.collect.Maps;
import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.util.gui.CommonMouseAdapter;
import com.garvozo.ignition.client.util.gui.JideToolbarButton;
import com.garvozo.ignition.client.util.gui.popup.PopupHelper;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.project.Project;
import com.garvozo.ignition.common.project.resource.ProjectResource;
import com.garvozo.ignition.common.project.resource.ResourceType;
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

/**
 * Toolbar button that opens a popup tree of the current project's resource paths of one type and
 * writes the chosen path into a text component. The tree is rebuilt from the project each time the
 * popup is shown: buildNodes collects each resource's sub path, optionally sorts them, and
 * addToPathNode hangs each one under folder nodes made from its slash-separated prefixes. A
 * double-click or the Select button passes the selected node to maybeSelectNode, which accepts
 * only leaves. Subclasses can replace buildNodes, createNode and the renderer.
 */
public class ProjectResourcePathSelector extends JideToolbarButton {

    private final DesignerContext context;
    private final TextlikeComponent component;
    private JTree tree;
    private DefaultTreeModel model;
    private final PopupHelper popupHelper;

    public ProjectResourcePathSelector(DesignerContext context, ResourceType resourceType, TextlikeComponent component) {
        this(context, resourceType, component, true);
    }

    public ProjectResourcePathSelector(DesignerContext context, ResourceType resourceType, TextlikeComponent component,
                                       boolean sorted) {

        super(
            VectorIcons.get("search-dd"),
            BundleUtil.i18n("ProjectResourcePathSelector.Tooltip")
        );

        this.context = context;
        this.component = component;

        // Starts with an empty model; the real one is set in showPopup.
        tree = new JTree(new DefaultTreeModel(null));
        tree.setShowsRootHandles(true);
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
                // Rebuilt on every showing so resources added or removed since the last one
                // appear; the model field is replaced along with it.
                model = new DefaultTreeModel(buildNodes(resourceType, sorted));

                tree.setModel(model);
                super.showPopup(e);
            }
        };

        popupHelper.bind();

        tree.addMouseListener(new CommonMouseAdapter() {
            protected void onPress(MouseEvent event, Point point, int modifiers) {
                // Acts on the press of the second click, without waiting for release.
                if (event.getClickCount() == 2) {
                    maybeSelectNode();
                }
            }
        });
    }

    private void maybeSelectNode() {
        TreePath path = tree.getSelectionPath();

        if (path != null) {
            PathNode node = (PathNode) path.getLastPathComponent();
            // Folder nodes are not accepted; the popup stays open so another node can be picked.
            if (node.isLeaf()) {
                component.setText(node.getResourcePath());
                popupHelper.hidePopup();
            }
        }
    }

    protected PathNode buildNodes(ResourceType resourceType, boolean shouldSort) {
        Project project = context.getProject();

        Collection<ProjectResource> resources = project.getResourcesOfType(resourceType);
        Map<String, PathNode> nodes = Maps.newHashMap();
        PathNode root = new PathNode("");
        nodes.put("", root);

        // Capacity of at least one even when the type has no resources.
        List<String> pathList = new ArrayList<>(Math.max(1, resources.size()));

        for (ProjectResource r : resources) {
            pathList.add(ResourceUtil.subPath(r));
        }

        if (shouldSort) {
            Collections.sort(pathList, new AlphanumComparator(false));
        }

        for (String path : pathList) {
            addToPathNode(root, path, nodes);
        }

        return root;
    }

    /**
     * Adds a path to a {@link PathNode}
     *
     * @param root Current root node
     * @param path Current path
     * @param nodes Map of known path nodes by path
     */
    protected void addToPathNode(PathNode root, String path, Map<String, PathNode> nodes) {
        // Walks the path upward one segment at a time. For a/b/c the leaf is added to folder a/b,
        // a/b to folder a, then substringBeforeLast returns a unchanged since it has no slash,
        // which ends the loop and adds a to the root. A path starting with a slash stops on the
        // blank prefix instead.
        PathNode child = createNode(path);
        nodes.put(path, child);

        String prevPath = path;

        while (StringUtils.isNotBlank(path = StringUtils.substringBeforeLast(path, "/")) &&
            !StringUtils.equals(prevPath, path)) {

            // Folder nodes are plain PathNode shared through the map, so later paths under the
            // same folder join the same node; only the given path comes from createNode.
            if (!nodes.containsKey(path)) {
                nodes.put(path, new PathNode(path));
            }

            PathNode parent = nodes.get(path);
            // DefaultMutableTreeNode.add detaches a node from its old parent first, so re-adding
            // an existing folder here or at the root moves it to the end of the children rather
            // than duplicating it.
            parent.add(child);
            child = parent;

            prevPath = path;
        }

        root.add(child);
    }

    /**
     * Instantiate a {@link PathNode} instance for the provided path
     *
     * @param path Current path
     * @return {@link PathNode} representing the path
     */
    protected PathNode createNode(String path) {
        return new PathNode(path);
    }

    /**
     * Set a new renderer for the underlying {@link JTree}
     *
     * @param renderer New renderer
     */
    public void setRenderer(TreeCellRenderer renderer) {
        tree.setCellRenderer(renderer);
    }

    static protected class PathNode extends DefaultMutableTreeNode {

        String path;
        String name;

        PathNode(String path) {
            this.path = path;
            // The tree shows only the last segment, e.g. reports/daily shows as daily, while the
            // full path is what maybeSelectNode writes out.
            name = path.contains("/") ? StringUtils.substringAfterLast(path, "/") : path;
        }

        public String toString() {
            return name;
        }

        String getResourcePath() {
            return path;
        }
    }

}
