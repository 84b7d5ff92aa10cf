/*
 * Shows a modal dialog that lists the project's pending resource changes as a checkbox tree,
 * grouped by resource category, and returns the checked changes plus an "update before save" flag.
 * showDialog builds the dialog and blocks in setVisible until it is disposed. RootNode groups the
 * project's changes into ResourceTypeNode categories of ChangeNode leaves. getSelectedChanges
 * compares the current checks with the currentlySelected snapshot, so checking a change also
 * checks its ancestors and unchecking one clears its descendants. Window bounds and the pull
 * checkbox state are kept in static fields, so the next dialog reopens with them.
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
import com.garvozo.ignition.common.resourcecollection.ChangeOperation;
import com.garvozo.ignition.common.resourcecollection.ChangeOperation.ResourceChangeOperation;
import com.garvozo.ignition.common.resourcecollection.ResourcePath;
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
     * Null until the first dialog closes; while null, the dialog gets a 400x600 default size and
     * is centered on the frame when opened.
     */
    private static Rectangle stickyBounds = null;
    private static boolean stickyPullFist = true;

    private final DesignerContextImpl context;
    private final CheckBoxTree tree;
    private final RootNode root;
    private final JCheckBox pullBeforeSave;
    /**
     * Snapshot of the leaves that were checked at the last sync; getSelectedChanges diffs against
     * it to tell which nodes were just checked or unchecked. Nodes are matched by identity, which
     * works because the same ChangeNode instances live for the whole dialog.
     */
    private List<ChangeNode> currentlySelected = new ArrayList<>();

    /**
     * Stays true unless the save action runs, so closing by window button or Escape also counts as
     * cancel.
     */
    private boolean cancel = true;

    /**
     * Because the dialog is modal, setVisible returns only after dispose, so cancel and the
     * selection are final by the time they are read.
     */
    public static Optional<SaveDialogResponse> showDialog(DesignerContextImpl context) {
        var dialog = new SaveDialog(context);
        dialog.setVisible(true);

        if (dialog.cancel) {
            return Optional.empty();
        } else {
            return Optional.of(new SaveDialogResponse(
                dialog.getSelectedChanges(),
                dialog.pullBeforeSave.isSelected()
            ));
        }
    }

    private SaveDialog(DesignerContextImpl context) {
        super(context.getFrame(), "Save Project", true);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);

        this.context = context;

        if (stickyBounds != null) {
            setBounds(stickyBounds);
        } else {
            setSize(400, 600);
        }

        root = new RootNode(context.getProject());
        tree = new CheckBoxTree(new DefaultTreeModel(root));
        tree.setRootVisible(false);
        tree.setShowsRootHandles(true);
        // Dig-in mode lets checking a category node stand for all of its change leaves.
        tree.setDigIn(true);

        // Deferred so that checking every leaf and expanding the tree run after the tree is built
        // and placed in the dialog.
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

        // Each selection change, including those made inside getSelectedChanges, queues another
        // sync, and the save button is enabled only while at least one change is checked.
        tree.getCheckBoxTreeSelectionModel().addTreeSelectionListener(e ->
            EventQueue.invokeLater(() -> {
                // also syncs the selection of related nodes
                List<ChangeOperation> changes = getSelectedChanges();
                saveAction.setEnabled(!changes.isEmpty());
            }));

        this.addWindowListener(new WindowAdapter() {
            @Override
            public void windowOpened(WindowEvent e) {
                // Matches the state that selectAll sets up, so the first diff starts with every
                // leaf counted as checked.
                currentlySelected = root.getAllResourceNodes();
                if (stickyBounds == null) CommonUI.centerComponent(SaveDialog.this, context.getFrame());
            }

            @Override
            public void windowClosed(WindowEvent e) {
                currentlySelected.clear();
                // dispose from either button also fires windowClosed, so bounds and the pull
                // choice are remembered whatever way the dialog ends.
                stickyBounds = SaveDialog.this.getBounds();
                stickyPullFist = pullBeforeSave.isSelected();
            }
        });

        IgnitionSwingUtilities.installEscapeCloseAction(this);
    }

    /**
     * Also reconciles parent and child changes before returning the checked ChangeOperations.
     */
    private List<ChangeOperation> getSelectedChanges() {
        CheckBoxTreeSelectionModel selectionModel = tree.getCheckBoxTreeSelectionModel();
        List<ChangeNode> addedItems = new ArrayList<>();
        List<ChangeNode> removedItems = new ArrayList<>();

        // Passing true to isPathSelected also counts a leaf as checked when its category node is
        // checked.
        for (ChangeNode node : root.getAllResourceNodes()) {
            if (!selectionModel.isPathSelected(node.getTreePath(), true)) {
                if (currentlySelected.contains(node)) {
                    removedItems.add(node);
                    currentlySelected.remove(node);
                }
            } else {
                if (!currentlySelected.contains(node)) {
                    addedItems.add(node);
                    currentlySelected.add(node);
                }
            }
        }

        // For each newly checked node, checks every node whose path is an ancestor of it. For
        // example, checking "a/b" also checks a pending change for folder "a", so a child is not
        // saved without its parent.
        for (ChangeNode added : addedItems) {
            for (ChangeNode node : root.getAllResourceNodes()) {
                if (node.resourcePath.isAncestorOf(added.resourcePath)) {
                    selectionModel.addSelectionPath(node.getTreePath());
                }
            }
        }

        // For each newly unchecked node, unchecks every node beneath it. For example, unchecking
        // "a" also unchecks "a/b". These calls fire the listener again, and the next pass then
        // carries the cascade further.
        for (ChangeNode removed : removedItems) {
            for (ChangeNode node : root.getAllResourceNodes()) {
                if (removed.resourcePath.isAncestorOf(node.resourcePath)) {
                    selectionModel.removeSelectionPath(node.getTreePath());
                }
            }
        }


        // The result follows the order of the categories and of the changes within them, not the
        // order in which they were checked.
        return root.getAllResourceNodes().stream()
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

    /**
     * Checks only the leaf paths; in dig-in mode the category nodes then show as checked too.
     */
    private void selectAll() {
        tree.getCheckBoxTreeSelectionModel()
            .addSelectionPaths(root.getAllResourceNodes().stream().map(ChangeNode::getTreePath).toArray(TreePath[]::new));
    }

    private void selectNone() {
        tree.getCheckBoxTreeSelectionModel().clearSelection();
    }

    private Action saveAction = new BaseAction("Actions.Save") {
        @Override
        public void actionPerformed(ActionEvent e) {
            // Set before dispose so that showDialog, once it resumes, builds a response instead of
            // returning empty.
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

    /**
     * Invisible tree root whose children are one ResourceTypeNode per resource category key.
     */
    private class RootNode extends DefaultMutableTreeNode {
        final List<ResourceTypeNode> resourceTypes;

        RootNode(DesignerProjectTreeImpl project) {
            List<ChangeOperation> changes = project.getChanges();
            Multimap<String, ResourceChangeOperation> changesByType = ArrayListMultimap.create();

            // Keeps only ResourceChangeOperation entries; other change operations are left out of
            // the tree and can never be returned as selected.
            changes.stream()
                .filter(op -> op instanceof ResourceChangeOperation)
                .map(op -> (ResourceChangeOperation) op)
                .forEach(op -> {
                    String category = context.getResourceCategoryKey(op.getResourceId());
                    changesByType.put(category, op);
                });

            resourceTypes = changesByType.keySet().stream()
                .map(resourceType -> new ResourceTypeNode(resourceType, changesByType.get(resourceType)))
                .collect(Collectors.toList());

            resourceTypes.forEach(this::add);
        }

        /**
         * Builds a new flat list of every leaf on each call; callers in getSelectedChanges call it
         * again inside their loops.
         */
        List<ChangeNode> getAllResourceNodes() {
            List<ChangeNode> list = new ArrayList<>();
            resourceTypes.forEach(c -> list.addAll(c.changeNodes));
            return list;
        }
    }

    private class ResourceTypeNode extends DefaultMutableTreeNode {
        final List<ChangeNode> changeNodes;

        /**
         * The category key is looked up as an i18n key to produce the node's label.
         */
        ResourceTypeNode(String category, Collection<ResourceChangeOperation> changes) {
            super(BundleUtil.i18n(category));
            changeNodes = changes.stream()
                .map(resourceChange -> new ChangeNode(resourceChange))
                .collect(Collectors.toList());

            changeNodes.forEach(this::add);
        }
    }

    private class ChangeNode extends DefaultMutableTreeNode {
        private final ResourceChangeOperation change;
        private final ResourcePath resourcePath;

        ChangeNode(ResourceChangeOperation change) {
            // The label is the operation type followed by the resource's display name; the path is
            // kept so getSelectedChanges can test ancestry between leaves.
            super(change.getOperationType() + " " + context.getResourceDisplayName(change.getResourceId()));
            this.change = change;
            this.resourcePath = change.getResourceId().getResourcePath();
        }

        /**
         * Builds the full path from the root, which the checkbox selection model needs to identify
         * this leaf.
         */
        TreePath getTreePath() {
            return new TreePath(super.getPath());
        }

        public ResourceChangeOperation getChange() {
            return change;
        }
    }

    /**
     * Carries the checked changes and whether to update before saving; it is returned only when
     * the save action closed the dialog.
     */
    public record SaveDialogResponse(List<ChangeOperation> selectedChanges, boolean pullBeforeSave) {}
}
