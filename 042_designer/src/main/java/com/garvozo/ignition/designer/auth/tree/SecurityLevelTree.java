/*
 * Shows security levels as a check box tree and reads the user's checks back out as a config
 * hierarchy. The constructor configures the tree, checks the root, attaches the selection listener
 * and then calls reset. reset rebuilds the model from the available and selected configs, checks
 * the matching nodes, and counts absent nodes with an ExistsVisitor. onSelection keeps a checked
 * node and its ancestors from both being checked, and re-checks the root when nothing is left
 * checked. getSelectedSecurityLevels turns the checked nodes back into configs under the root. The
 * renderer draws each cell from its node's state.
 */
package com.garvozo.ignition.designer.auth.tree;

import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.garvozo.ignition.client.IgnitionLookAndFeel;
import com.garvozo.ignition.common.auth.security.level.SecurityLevelConfig;
import com.garvozo.ignition.designer.gui.border.UnderlineBorder;
import com.jidesoft.swing.CheckBoxTree;

import java.awt.Component;
import java.awt.Graphics;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Optional;

import javax.swing.JTree;
import javax.swing.ToolTipManager;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreePath;

import org.jspecify.annotations.NonNull;

public class SecurityLevelTree extends CheckBoxTree {

    private int absentSelectedNodeCount = 0;

    public SecurityLevelTree(
        @NonNull ImmutableCollection<SecurityLevelConfig> securityLevelConfigs,
        @NonNull ImmutableCollection<SecurityLevelConfig> selectedSecurityLevels
    ) {
        // The model starts with an empty root only, because reset installs the real model at the
        // end of construction.
        super(new SecurityLevelTreeModel(ImmutableSet.of()));

        setRowHeight(24);
        // Dig-in is turned off, so checking a node leaves its children's check boxes unchanged.
        setDigIn(false);
        setClickInCheckBoxOnly(false);
        setRootVisible(true);
        setShowsRootHandles(true);
        setCellRenderer(new SecurityLevelTreeCellRenderer());

        selectRoot();
        // The listener is attached before reset, so the paths that reset checks also pass through
        // onSelection.
        getCheckBoxTreeSelectionModel().addTreeSelectionListener(this::onSelection);

        reset(securityLevelConfigs, selectedSecurityLevels);

        // register so that tool tips will be displayed
        ToolTipManager.sharedInstance().registerComponent(this);
    }

    @Override
    public SecurityLevelTreeModel getModel() {
        return (SecurityLevelTreeModel) treeModel;
    }

    public void selectRoot() {
        getCheckBoxTreeSelectionModel().setSelectionPath(new TreePath(getModel().getRoot().getPath()));
    }

    /**
     * Handles both added and removed paths. Only added paths expand the tree and prune related
     * checks.
     */
    private void onSelection(@NonNull TreeSelectionEvent e) {
        // A removal that empties the selection re-checks the root, so at least the root stays
        // checked.
        if (!e.isAddedPath()) {
            // if nothing is selected, then select the root node
            if (getCheckBoxTreeSelectionModel().isSelectionEmpty()) {
                selectRoot();
            }

            return;
        }

        // expand the selected path
        Optional.of(e)
            .map(TreeSelectionEvent::getNewLeadSelectionPath)
            .map(TreePath::getParentPath)
            .ifPresent(this::expandPath);

        // Every node in the model is a SecurityLevelTreeNode, so the cast holds for any selected
        // path.
        SecurityLevelTreeNode target = (SecurityLevelTreeNode) e.getNewLeadSelectionPath().getLastPathComponent();
        target.visit(new DeSelectVisitor(getCheckBoxTreeSelectionModel(), target));

        // un-check all direct ancestors
        SecurityLevelTreeNode parent = target.getParent();
        // Walks up to the root. For example, checking Roles under Authenticated unchecks
        // Authenticated and then the root.
        while (parent != null) {
            getCheckBoxTreeSelectionModel().removeSelectionPath(new TreePath(parent.getPath()));
            parent = parent.getParent();
        }
    }

    /**
     * If the root itself is checked, toSelectionConfig returns the root config with no children,
     * so the result is empty. If nothing under the root is checked, the Optional is empty and the
     * result is also empty. Only the root's children are returned, because the root is only a
     * wrapper.
     */
    public @NonNull ImmutableCollection<SecurityLevelConfig> getSelectedSecurityLevels() {
        return getModel().getRoot().toSelectionConfig(
            Arrays.stream(getCheckBoxTreeSelectionModel().getSelectionPaths())
                .map(TreePath::getLastPathComponent)
                .collect(ImmutableSet.toImmutableSet())
        )
            .map(SecurityLevelConfig::getChildren)
            .orElseGet(ImmutableSet::of);
    }

    /**
     * Matches only the root's direct children by name and recurses through each child's own
     * selectFromConfig. Configs with no matching node are ignored, and duplicate child names make
     * the map build throw.
     */
    private void selectFromConfigs(@NonNull ImmutableCollection<SecurityLevelConfig> selectionConfigs) {

        final ImmutableMap.Builder<String, SecurityLevelTreeNode> childNodeMapBuilder = ImmutableMap.builder();
        Enumeration<?> children = getModel().getRoot().children();
        while (children.hasMoreElements()) {
            var childNode = (SecurityLevelTreeNode) children.nextElement();
            childNodeMapBuilder.put(childNode.getUserObject(), childNode);
        }
        final ImmutableMap<String, SecurityLevelTreeNode> childNodeMap = childNodeMapBuilder.build();

        selectionConfigs.forEach(config ->
            Optional.ofNullable(childNodeMap.get(config.getName()))
                .ifPresent(childNode -> childNode.selectFromConfig(getCheckBoxTreeSelectionModel(), config))
        );
    }

    public void reset(
        @NonNull ImmutableCollection<SecurityLevelConfig> securityLevelConfigs,
        @NonNull ImmutableCollection<SecurityLevelConfig> selectedSecurityLevels
    ) {
        // Clears the old checks before the model is swapped, so no stale paths survive the change.
        getCheckBoxTreeSelectionModel().clearSelection();
        setModel(
            new SecurityLevelTreeModel(
                SecurityLevelUtilities.sortAndMergeWithBuiltIns(securityLevelConfigs, selectedSecurityLevels)
            )
        );

        // The root is checked first as a default. Any node checked afterwards fires onSelection,
        // which unchecks the root again as its ancestor.
        selectRoot();
        selectFromConfigs(selectedSecurityLevels);

        ExistsVisitor existsVisitor = new ExistsVisitor(this, securityLevelConfigs);
        getModel().getRoot().visit(existsVisitor);
        // Stores the count so getAbsentSelectedNodeCount can report it without walking the tree
        // again.
        absentSelectedNodeCount = existsVisitor.getAbsentCount();
    }

    public int getAbsentSelectedNodeCount() {
        return absentSelectedNodeCount;
    }

    private static class SecurityLevelTreeCellRenderer extends DefaultTreeCellRenderer {

        private static final UnderlineBorder WAVY =
            UnderlineBorder.wavy(IgnitionLookAndFeel.Colors.IconWarning);

        private static final UnderlineBorder DASHED =
            UnderlineBorder.dashed(IgnitionLookAndFeel.Colors.Base900);

        /**
         * One renderer component paints every cell. The state is recorded per cell in
         * getTreeCellRendererComponent so that paintBorder, which runs next, uses that cell's
         * state.
         */
        private volatile SecurityLevelState state = SecurityLevelState.PRESENT;

        private SecurityLevelTreeCellRenderer() {
            // register so that tool tips will be displayed
            ToolTipManager.sharedInstance().registerComponent(this);
            // unset the icon
            setDisabledIcon(null);
            setClosedIcon(null);
            setOpenIcon(null);
            setLeafIcon(null);
            setIcon(null);
        }

        @Override
        public Component getTreeCellRendererComponent(
            JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus
        ) {
            var component = super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);

            if (value instanceof SecurityLevelTreeNode node) {
                state = node.getState();
                setToolTipText(node.getToolTipText());
                component.setForeground(node.getForeground());
            }
            else {
                state = SecurityLevelState.PRESENT;
                setToolTipText(null);
                component.setForeground(IgnitionLookAndFeel.Colors.Base900);
            }

            return component;
        }

        @Override
        protected void paintBorder(Graphics g) {
            // PRESENT has no case, so it paints no border at all.
            switch (state) {
                case ABSENT -> WAVY.paintBorder(this, g, 0, 0, getWidth(), getHeight());
                case PARENT_OF_ABSENT -> DASHED.paintBorder(this, g, 0, 0, getWidth(), getHeight());
            }
        }
    }
}
