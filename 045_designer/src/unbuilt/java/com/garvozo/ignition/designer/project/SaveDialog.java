/*
 * Modal Swing dialog that lists the project's pending resource changes as a checkbox tree grouped
 * by category. The user picks which changes to save and whether to update first. showDialog builds
 * it, blocks in setVisible until the dialog is disposed, and then reads the checked changes. Only
 * the save action clears the cancel flag, so any other close yields an empty result. A selection
 * listener runs getSelectedChanges, which diffs the tree against currentlySelected and keeps
 * checked resources consistent with their path hierarchy.
 */
package com.garvozo.ignition.designer.project;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.garvozo.ignition.client.IgnitionLookAndFeel;
import com.garvozo.ignition.client.util.action.BaseAction;
import com.garvozo.ignition.client.util.gui.IgnitionSwingUtilities;
import com.garvozo.ignition.client.util.gui.Later;
import com.garvozo.ignition.client.util.gui.LinkButton;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.project.ChangeOperation;
import com.garvozo.ignition.common.project.resource.ResourcePath;
import com.garvozo.ignition.designer.DesignerContextImpl;
import com.garvozo.ignition.designer.gui.CommonUI;
import com.jidesoft.swing.CheckBoxTree;
import com.jidesoft.swing.CheckBoxTreeSelectionModel;
import com.jidesoft.tree.TreeUtils;

import java.awt.EventQueue;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.MatteBorder;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import net.miginfocom.swing.MigLayout;

public class SaveDialog extends JDialog {

    /**
     * These fields are static, so the last closed dialog's bounds and checkbox state carry over to
     * the next dialog in the same JVM. Null bounds means first use, which falls back to 400 by
     * 600, centered on the frame when the window opens.
     */
    private static Rectangle stickyBounds = null;
    private static boolean stickyPullFist = true;

    private final DesignerContextImpl context;
    private final CheckBoxTree tree;
    private final RootNode root;
    private final JCheckBox pullBeforeSave;

    /**
     * Holds the change nodes counted as checked at the previous call to getSelectedChanges;
     * comparing against it is how newly checked and unchecked nodes are found.
     */
    private List<ChangeNode> currentlySelected = new ArrayList<>();
    private boolean cancel = true;

    public static Optional<SaveDialogResponse> showDialog(DesignerContextImpl parent) {
        SaveDialog dialog = new SaveDialog(parent);
        dialog.setVisible(true);
        return dialog.cancel ? Optional.empty() : Optional.of(new SaveDialogResponse(dialog.getSelectedChanges(), dialog.pullBeforeSave.isSelected()));
    }

    private SaveDialog(DesignerContextImpl context) {
        super(context.getFrame(), "Save Project", true);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        this.context = context;

        if (stickyBounds != null) {
            setBounds(stickyBounds);
        }
        else {
            setSize(400, 600);
        }

        root = new RootNode(context.getProject());
        tree = new CheckBoxTree(new DefaultTreeModel(root));
        tree.setRootVisible(false);
        tree.setShowsRootHandles(true);
        tree.setDigIn(true);

        // Deferred to the event queue so the initial full selection and expansion happen after the
        // tree is built. windowOpened sets currentlySelected to all nodes to match this.
        EventQueue.invokeLater(() -> {
            selectAll();
            TreeUtils.expandAll(tree);
        });

        pullBeforeSave = new JCheckBox("Update Before Save", stickyPullFist);

        JPanel main = new JPanel(new MigLayout());
        main.setBorder(new MatteBorder(1, 0, 0, 0, IgnitionLookAndFeel.Colors.Base400));

        main.add(new JScrollPane(tree), "push, grow, spanx 2, wrap");
        main.add(pullBeforeSave, "pushx");
        main.add(new LinkButton(selectAllAction), "split");
        main.add(new LinkButton(selectNoneAction), "wrap");
        main.add(createButtonPanel(), "pushx, growx, spanx 2");

        setContentPane(main);

        // Recomputed on a later event so that getSelectedChanges, which itself edits the
        // selection, does not run while the model is still notifying. The save button is disabled
        // whenever nothing is checked.
        tree.getCheckBoxTreeSelectionModel().addTreeSelectionListener(e -> EventQueue.invokeLater(() -> {
            List<ChangeOperation> changes = getSelectedChanges();
            saveAction.setEnabled(!changes.isEmpty());
        }));

        addWindowListener(new WindowAdapter() {
            @Override
            public void windowOpened(WindowEvent e) {
                // Treating every node as already checked keeps the first diff from reporting the
                // whole tree as newly added.
                currentlySelected = root.getAllResourceNodes();
                if (stickyBounds == null) {
                    CommonUI.centerComponent(SaveDialog.this, context.getFrame());
                }
            }

            @Override
            public void windowClosed(WindowEvent e) {
                currentlySelected.clear();
                stickyBounds = getBounds();
                stickyPullFist = pullBeforeSave.isSelected();
            }
        });

        IgnitionSwingUtilities.installEscapeCloseAction(this);
    }

    private List<ChangeOperation> getSelectedChanges() {
        CheckBoxTreeSelectionModel selectionModel = tree.getCheckBoxTreeSelectionModel();
        List<ChangeNode> addedItems = new ArrayList<>();
        List<ChangeNode> removedItems = new ArrayList<>();
        // In this diff pass, a node checked now but not before goes to addedItems, and one checked
        // before but not now goes to removedItems. currentlySelected is brought up to date as it
        // goes.
        for (ChangeNode node : root.getAllResourceNodes()) {
            if (!selectionModel.isPathSelected(node.getTreePath(), true)) {
                if (currentlySelected.contains(node)) {
                    removedItems.add(node);
                    currentlySelected.remove(node);
                }
            }
            else {
                if (!currentlySelected.contains(node)) {
                    addedItems.add(node);
                    currentlySelected.add(node);
                }
            }
        }

        // a newly checked resource also checks its ancestor resources
        for (ChangeNode added : addedItems) {
            // Example: if changes exist for a parent path and a child path under it, newly
            // checking the child also checks the parent, because every node whose path
            // isAncestorOf the added one is selected.
            for (ChangeNode node : root.getAllResourceNodes()) {
                if (node.resourcePath.isAncestorOf(added.resourcePath)) {
                    selectionModel.addSelectionPath(node.getTreePath());
                }
            }
        }

        // a newly unchecked resource also unchecks its descendant resources
        for (ChangeNode removed : removedItems) {
            // Conversely, unchecking the parent unchecks every listed change beneath it. These
            // edits are not recorded in currentlySelected here, so a later call sees them as
            // differences and carries them on to further ancestors or descendants.
            for (ChangeNode node : root.getAllResourceNodes()) {
                if (removed.resourcePath.isAncestorOf(node.resourcePath)) {
                    selectionModel.removeSelectionPath(node.getTreePath());
                }
            }
        }

        // Only change nodes are returned, in tree order; root and category nodes carry no
        // operation.
        return root.getAllResourceNodes()
            .stream()
            .filter(node -> selectionModel.isPathSelected(node.getTreePath(), true))
            .map(ChangeNode::getChange)
            .collect(Collectors.toList());
    }

    private JPanel createButtonPanel() {
        JPanel buttons = new JPanel(new MigLayout("ins 0, ax trailing"));
        JButton saveButton = new JButton(saveAction);
        JButton cancelButton = new JButton(cancelAction);
        buttons.add(cancelButton);
        buttons.add(saveButton);
        Later.makeDefaultButton(saveButton);
        return buttons;
    }

    private void selectAll() {
        tree.getCheckBoxTreeSelectionModel().addSelectionPaths(
            root.getAllResourceNodes().stream().map(ChangeNode::getTreePath).toArray(TreePath[]::new)
        );
    }

    private void selectNone() {
        tree.getCheckBoxTreeSelectionModel().clearSelection();
    }


    /**
     * dispose ends the modal wait in showDialog, which then builds the response from the tree as
     * it stands.
     */
    private Action saveAction = new BaseAction("Actions.Save") {
        @Override
        public void actionPerformed(ActionEvent e) {
            cancel = false;
            dispose();
        }
    };

    private Action cancelAction = new BaseAction("Actions.Cancel") {
        @Override
        public void actionPerformed(ActionEvent e) {
            dispose();
        }
    };

    private Action selectAllAction = new AbstractAction(BundleUtil.i18n("words.all").toLowerCase()) {
        @Override
        public void actionPerformed(ActionEvent e) {
            selectAll();
        }
    };

    private Action selectNoneAction = new AbstractAction(BundleUtil.i18n("words.none").toLowerCase()) {
        @Override
        public void actionPerformed(ActionEvent e) {
            selectNone();
        }
    };

    private class RootNode extends DefaultMutableTreeNode {

        final List<ResourceTypeNode> resourceTypes;

        RootNode(DesignerProjectTreeImpl project) {
            // Only ResourceChangeOperation entries are kept, so other kinds of change never appear
            // in the tree and are never returned as selected. Changes are grouped by the category
            // key the designer context gives for each resource id.
            List<ChangeOperation> changes = project.getChanges();
            Multimap<String, ChangeOperation.ResourceChangeOperation> changesByType = ArrayListMultimap.create();
            changes
                .stream()
                .filter(op -> op instanceof ChangeOperation.ResourceChangeOperation)
                .map(op -> (ChangeOperation.ResourceChangeOperation) op)
                .forEach(op -> {
                    String category = context.getResourceCategoryKey(op.getResourceId());
                    changesByType.put(category, op);
                });

            // Creates one child node per category, holding that category's changes in the order
            // they were put into the multimap. The order of categories follows the multimap's key
            // set.
            resourceTypes = changesByType.keySet().stream()
                .map(resourceType -> new ResourceTypeNode(resourceType, changesByType.get(resourceType)))
                .collect(Collectors.toList());

            resourceTypes.forEach(this::add);
        }

        /**
         * Builds a new flat list of change nodes on each call, leaving out root and category
         * nodes, so callers may change it, as windowOpened does by storing it in
         * currentlySelected.
         */
        List<ChangeNode> getAllResourceNodes() {
            List<ChangeNode> list = new ArrayList<>();
            resourceTypes.forEach(c -> list.addAll(c.changeNodes));
            return list;
        }
    }

    private class ResourceTypeNode extends DefaultMutableTreeNode {
        final List<ChangeNode> changeNodes;

        ResourceTypeNode(String category, Collection<ChangeOperation.ResourceChangeOperation> changes) {
            super(BundleUtil.i18n(category));

            changeNodes = changes.stream()
                .map(change -> new ChangeNode(change))
                .collect(Collectors.toList());

            changeNodes.forEach(this::add);
        }
    }

    private class ChangeNode extends DefaultMutableTreeNode {
        private final ChangeOperation.ResourceChangeOperation change;
        private final ResourcePath resourcePath;

        ChangeNode(ChangeOperation.ResourceChangeOperation change) {
            super(change.getOperationType() + " " + context.getResourceDisplayName(change.getResourceId()));
            this.change = change;
            this.resourcePath = change.getResourceId().getResourcePath();
        }

        /**
         * A fresh TreePath is built on each call; selection lookups still match because TreePath
         * equality compares the path's nodes.
         */
        TreePath getTreePath() {
            return new TreePath(super.getPath());
        }

        public ChangeOperation.ResourceChangeOperation getChange() {
            return change;
        }
    }

    /**
     * Result of a confirmed dialog: the checked changes in tree order and the final state of the
     * update checkbox.
     */
    public static class SaveDialogResponse {
        public final List<ChangeOperation> selectedChanges;
        public final boolean pullBeforeSave;

        public SaveDialogResponse(List<ChangeOperation> selectedChanges, boolean pullBeforeSave) {
            this.selectedChanges = selectedChanges;
            this.pullBeforeSave = pullBeforeSave;
        }
    }
}
