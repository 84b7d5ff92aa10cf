/*
 * Icon button that opens a popup listing the gateway's config resource types, grouped under their
 * module ids in a tree, and writes the chosen type into the given editor. rebuildTree fetches the
 * types on a background thread through the autocomplete RPC and rebuilds the tree on the event
 * thread. The fetched list is cached in a static field shared by every instance, so later buttons
 * skip the RPC. Enter or Space inserts keyword arguments, a double click inserts only the quoted
 * id, and the copy shortcut puts the quoted id on the clipboard. If a fetch fails, an error is
 * shown and a refresh button appears so the fetch can be retried.
 */
package com.garvozo.ignition.designer.scripteditor.workspace;

import com.garvozo.ignition.client.icons.InteractiveVectorIcon;
import com.garvozo.ignition.client.icons.VectorIcon;
import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.rpc.PlatformRpcInstances;
import com.garvozo.ignition.client.util.ClipboardUtil;
import com.garvozo.ignition.client.util.action.BaseAction;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.client.util.gui.HeaderLabel;
import com.garvozo.ignition.client.util.gui.IconButton;
import com.garvozo.ignition.client.util.gui.InlineTipLabel;
import com.garvozo.ignition.client.util.gui.Listen;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.resourcecollection.ResourceType;
import com.garvozo.ignition.common.rpc.impl.AutocompleteRpc;
import com.garvozo.ignition.designer.util.TextlikeComponent;
import com.jidesoft.popup.JidePopup;
import com.jidesoft.swing.TreeSearchable;
import com.jidesoft.tree.TreeUtils;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import net.miginfocom.swing.MigLayout;

public class BrowseConfigResourcesButton extends IconButton {

    /**
     * Types from the "ignition" module sort first, because false orders before true. Ties are
     * broken by module id and then by type id, with null type ids last. For example, ("ignition",
     * "x") precedes ("abc", "a"), even though "abc" is alphabetically earlier.
     */
    private static final Comparator<ResourceType> RESOURCE_TYPE_COMPARATOR = Comparator.comparing((ResourceType type) -> !type.moduleId().equals("ignition"))
        .thenComparing(ResourceType::moduleId)
        .thenComparing(ResourceType::typeId, Comparator.nullsLast(Comparator.naturalOrder()));

    /**
     * FOLDER is drawn for module nodes and NODE for type nodes; when they are interactive, their
     * selected variants are used for highlighted rows.
     */
    private static final VectorIcon FOLDER = VectorIcons.getInteractive("node");
    private static final VectorIcon NODE = VectorIcons.getInteractive("tree-node");

    private final JidePopup popup;
    private final JTree tree;

    /**
     * Hidden at first and shown only after a failed fetch; pressing it reruns rebuildTree.
     */
    private final IconButton refreshButton = new IconButton(
        VectorIcons.get("refresh"),
        "ScriptWorkspace.ConfigSelector.Refresh",
        this::rebuildTree
    );


    /**
     * Static, so one fetched list serves every button in the designer. It stays null until a fetch
     * succeeds.
     */
    private static final AtomicReference<List<AutocompleteRpc.ResourceTypeMetaDescriptor>> cached =
        new AtomicReference<>();

    /**
     * Blocking call, run only from rebuildTree's background task. If the RPC throws, the exception
     * propagates and the cache stays null, so the next rebuild tries again.
     */
    private static List<AutocompleteRpc.ResourceTypeMetaDescriptor> getConfigResourceTypes() {
        var current = cached.get();

        if (current == null) {
            return cached.updateAndGet(t -> PlatformRpcInstances.AUTOCOMPLETE_RPC.getConfigResourceTypes());
        } else {
            return current;
        }
    }

    public BrowseConfigResourcesButton(TextlikeComponent editor) {
        super(VectorIcons.get("gateway"), null);


        // Placeholder model with a hidden root. rebuildTree replaces it once the types arrive.
        tree = new JTree(new DefaultTreeModel(new DefaultMutableTreeNode("root")));
        tree.setRootVisible(false);
        tree.setShowsRootHandles(true);
        refreshButton.setVisible(false);

        // Returns at once; the tree stays empty until the asynchronous fetch completes on the
        // event thread.
        rebuildTree();


        popup = new JidePopup();

        // For a type node this writes text such as moduleId="ignition", typeId="x"; for a module
        // node, getSelectedType gives a null typeId, so only moduleId="ignition" is written.
        BaseAction insertKwargs = new BaseAction("ScriptWorkspace.ConfigSelector.Actions.InsertKwargs") {
            @Override
            public void actionPerformed(ActionEvent e) {
                getSelectedType().ifPresent(type -> {
                    if (type.typeId() != null) {
                        editor.setText("moduleId=\"%s\", typeId=\"%s\"".formatted(type.moduleId(), type.typeId()));
                    } else {
                        editor.setText("moduleId=\"%s\"".formatted(type.moduleId()));
                    }
                    // Focus is queued on the event thread, so it runs after the popup has been
                    // hidden just below.
                    EventQueue.invokeLater(editor::requestFocus);
                    popup.hidePopup();
                });
            }

            // Enabled only while a tree row is selected; the selection listener below refreshes
            // this state.
            protected boolean evaluateEnabled() {
                return getSelectedType().isPresent();
            }
        };


        // Single selection matches getSelectedType, which reads only one selection path.
        tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        tree.getSelectionModel().addTreeSelectionListener(e -> insertKwargs.updateEnabled());

        // Type-to-search matches type nodes by their type id and module nodes by their module id.
        // Any other node is searched as an empty string.
        TreeSearchable treeSearchable = new TreeSearchable(tree) {
            @Override
            protected String convertElementToString(Object o) {
                if (o instanceof TreePath path
                    && path.getLastPathComponent() instanceof DefaultMutableTreeNode treeNode
                ) {
                    Object userObject = treeNode.getUserObject();
                    if (userObject instanceof AutocompleteRpc.ResourceTypeMetaDescriptor descriptor) {
                        return descriptor.type().typeId();
                    }

                    if (userObject instanceof String moduleId) {
                        return moduleId;
                    }
                }

                return "";
            }
        };

        // Searches repeat, ignore case and also look inside nested nodes.
        treeSearchable.setRepeats(true);
        treeSearchable.setCaseSensitive(false);
        treeSearchable.setRecursive(true);

        // Unlike Enter or Space, a double click inserts only the quoted id, for example "x" or
        // "ignition". The popup closes even when nothing is selected.
        Listen.toDoubleClick(tree, () -> {
            getSelectedType().ifPresent(type -> {
                if (type.typeId() != null) {
                    editor.setText("\"" + type.typeId() + "\"");
                } else {
                    editor.setText("\"" + type.moduleId() + "\"");
                }
                EventQueue.invokeLater(editor::requestFocus);
            });
            popup.hidePopup();
        });

        // Enter and Space both run the insert-kwargs action registered in the action map below.
        tree.getInputMap()
            .put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "insertKwargs");

        tree.getInputMap()
            .put(KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, 0), "insertKwargs");

        tree.getActionMap()
            .put("insertKwargs", insertKwargs);

        // Uses the platform menu shortcut modifier, so this is Ctrl+C or Cmd+C depending on the
        // system.
        tree.getInputMap()
            .put(KeyStroke.getKeyStroke(KeyEvent.VK_C, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()), "copy");

        // Copies the same quoted id that a double click would insert, but leaves the popup open
        // and the editor unchanged.
        tree.getActionMap().put("copy", BaseAction.create("Actions.Copy", null, () -> {
            getSelectedType().ifPresent(type -> {
                if (type.typeId() != null) {
                    ClipboardUtil.doCopyTransferableToClipboard(new StringSelection("\"" + type.typeId() + "\""));
                } else {
                    ClipboardUtil.doCopyTransferableToClipboard(new StringSelection("\"" + type.moduleId() + "\""));
                }
            });
        }));


        // Type nodes show their type id with the category name as a tooltip. Module nodes show
        // their id with no tooltip. Each node kind switches to its selected icon when the row is
        // selected or focused.
        tree.setCellRenderer(new DefaultTreeCellRenderer() {
            @Override
            public Component getTreeCellRendererComponent(JTree tree,
                                                          Object value,
                                                          boolean selected,
                                                          boolean expanded,
                                                          boolean leaf,
                                                          int row,
                                                          boolean hasFocus) {
                super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
                setFont(Font.getFont("Monospaced"));

                if (value instanceof DefaultMutableTreeNode treeNode) {
                    Object userObject = treeNode.getUserObject();
                    if (userObject instanceof AutocompleteRpc.ResourceTypeMetaDescriptor descriptor) {
                        ResourceType type = descriptor.type();
                        setText(type.typeId());
                        setToolTipText(descriptor.categoryName());
                        if ((selected || hasFocus) && NODE instanceof InteractiveVectorIcon interactiveIcon) {
                            setIcon(interactiveIcon.getSelected());
                        } else {
                            setIcon(NODE);
                        }
                    } else if (userObject instanceof String moduleId) {
                        setText(moduleId);
                        setToolTipText(null);
                        if ((selected || hasFocus) && FOLDER instanceof InteractiveVectorIcon interactiveIcon) {
                            setIcon(interactiveIcon.getSelected());
                        } else {
                            setIcon(FOLDER);
                        }
                    }
                }

                return this;
            }
        });


        // hidemode 3 means the hidden refresh button takes no space. split 2 puts the header and
        // that button on one row. The scroll pane takes all remaining height.
        JPanel main = new JPanel(new MigLayout("ins 6 6 6 6, gap 3, wrap 1, hidemode 3"));
        main.add(HeaderLabel.forKey("ScriptWorkspace.ConfigSelector.Title"), "growx, split 2");
        main.add(refreshButton);
        main.add(
            new InlineTipLabel(BundleUtil.i18n("ScriptWorkspace.ConfigSelector.Tip")),
            "newline, growx"
        );
        main.add(new JScrollPane(tree), "newline, push, grow");
        main.add(new JButton(insertKwargs), "ax center");
        main.setPreferredSize(new Dimension(500, 700));


        popup.setContentPane(main);
        // Focusing the tree on open lets the keyboard bindings and type-to-search work without a
        // click.
        popup.setDefaultFocusComponent(tree);

    }

    /**
     * The fetch runs on the common pool, and the completion step is handed to
     * EventQueue.invokeLater, so all Swing updates happen on the event thread.
     */
    private void rebuildTree() {
        CompletableFuture.supplyAsync(BrowseConfigResourcesButton::getConfigResourceTypes)
            .whenCompleteAsync((resourceTypes, exception) -> {
            // On failure the previous tree model is kept and the refresh button is revealed.
            if (exception != null) {
                ErrorUtil.showError(exception);
                refreshButton.setVisible(true);
                return;
            }

            DefaultMutableTreeNode rootNode = new DefaultMutableTreeNode("root");

            // Sorts a copy, so the shared cached list is never reordered.
            var sortedTypes = new ArrayList<>(resourceTypes);
            sortedTypes.sort(Comparator.comparing(
                AutocompleteRpc.ResourceTypeMetaDescriptor::type,
                RESOURCE_TYPE_COMPARATOR
            ));

            // Insertion order follows the sorted list, so module folders appear with "ignition"
            // first and then alphabetically.
            Map<String, DefaultMutableTreeNode> moduleNodes = new LinkedHashMap<>();

            for (AutocompleteRpc.ResourceTypeMetaDescriptor descriptor : sortedTypes) {
                String moduleId = descriptor.type().moduleId();

                // The first type seen for a module creates that module's folder and attaches it to
                // the root; later types reuse it.
                DefaultMutableTreeNode moduleNode = moduleNodes.computeIfAbsent(
                    moduleId,
                    id -> {
                        DefaultMutableTreeNode node = new DefaultMutableTreeNode(id);
                        rootNode.add(node);
                        return node;
                    }
                );

                moduleNode.add(new DefaultMutableTreeNode(descriptor));
            }
            // A fresh model replaces the old one, and every folder is expanded so all types are
            // visible.
            tree.setModel(new DefaultTreeModel(rootNode));
            TreeUtils.expandAll(tree);

            refreshButton.setVisible(false);
        }, EventQueue::invokeLater);
    }

    /**
     * A module node becomes a ResourceType with a null type id. Callers use that null to write
     * only the module id.
     */
    private Optional<ResourceType> getSelectedType() {
        TreePath selectionPath = tree.getSelectionPath();
        if (selectionPath == null)
            return Optional.empty();

        Object node = selectionPath.getLastPathComponent();
        if (node instanceof DefaultMutableTreeNode treeNode) {

            Object userObject = treeNode.getUserObject();

            if (userObject instanceof AutocompleteRpc.ResourceTypeMetaDescriptor descriptor) {
                return Optional.of(descriptor.type());
            }

            if (userObject instanceof String moduleId) {
                return Optional.of(new ResourceType(moduleId, null));
            }

            return Optional.empty();
        } else {
            return Optional.empty();
        }

    }


    /**
     * Each press toggles the popup.
     */
    protected void onPress(MouseEvent e) {
        showPopup();
    }

    private void showPopup() {
        // The owner is set before every toggle so the popup is positioned against this button.
        popup.setOwner(this);

        if (popup.isPopupVisible()) {
            popup.hidePopup();
        } else {
            // Expands again before showing, in case folders were collapsed while the popup was
            // hidden.
            TreeUtils.expandAll(tree);
            popup.showPopup();
        }
    }
}
