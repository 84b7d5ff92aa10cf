/*
 * Shows the designer's project as a dockable, filterable tree and routes renames, drag-and-drop
 * and clipboard actions to the tree's nodes. The constructor builds the tree, filter field and
 * toolbar once, and init must then be called with a project and context before the tree is used,
 * because selection handling and refresh events dereference the root and context; init may be
 * called again to swap projects. Selection flows through SelectionListener, which uses
 * ActionSelection to find the node that handles edits for the whole selection; the transfer
 * handler uses the same lookup for drags and drops. Thumbnail tooltips pass from the renderer to
 * the custom tooltip through the static cache, keyed by a prefixed node name.
 */
package com.garvozo.ignition.designer.navtree;

import com.google.common.eventbus.Subscribe;
import com.garvozo.ignition.client.IgnitionLookAndFeel;
import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.util.EDTUtil;
import com.garvozo.ignition.client.util.LocalObjectTransferable;
import com.garvozo.ignition.client.util.MultiplexedTransferable;
import com.garvozo.ignition.client.util.gui.tree.AbstractTreeTransferHandler;
import com.garvozo.ignition.client.util.gui.tree.AutoscrollingJTree;
import com.garvozo.ignition.client.util.gui.tree.Badge;
import com.garvozo.ignition.client.util.gui.tree.PanelBasedTreeCellRenderer;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.designer.EditHandlingFrame;
import com.garvozo.ignition.designer.IgnitionDesigner;
import com.garvozo.ignition.designer.WorkspaceManager;
import com.garvozo.ignition.designer.event.NavTreePanelRefreshEvent;
import com.garvozo.ignition.designer.gui.IconUtil;
import com.garvozo.ignition.designer.model.AbstractEditActionHandler;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.model.EditActionHandler;
import com.garvozo.ignition.designer.navtree.model.AbstractNavTreeNode;
import com.garvozo.ignition.designer.navtree.model.AbstractResourceNavTreeNode;
import com.garvozo.ignition.designer.navtree.model.BadgeTreeCellRenderer;
import com.garvozo.ignition.designer.navtree.model.ProjectBrowserRoot;
import com.garvozo.ignition.designer.project.DesignableProject;
import com.garvozo.ignition.designer.util.F2OnlyTreeCellEditor;
import com.jidesoft.docking.DockableFrame;
import com.jidesoft.docking.event.DockableFrameAdapter;
import com.jidesoft.docking.event.DockableFrameEvent;
import com.jidesoft.tree.QuickTreeFilterField;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.JToolTip;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.ToolTipManager;
import javax.swing.TransferHandler;
import javax.swing.UIManager;
import javax.swing.border.MatteBorder;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.plaf.synth.SynthTreeUI;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.apache.log4j.Logger;

public class NavTreePanel extends DockableFrame implements EditHandlingFrame {

    /**
     * Flavor of the local TreePathList that each drag carries beside the node's own data, so
     * exportDone can find the dragged paths again after a move.
     */
    public static DataFlavor TREEPATH_FLAVOR = LocalObjectTransferable.flavorForClass(TreePathList.class);

    public static final String DOCKING_KEY = "Project Browser";
    /**
     * A tooltip string starting with this prefix is a key into THUMBNAIL_CACHE rather than text to
     * show; CustomTooltip tests for it with startsWith.
     */
    private static final String THUMBNAIL_TOOLTIP_PREFX = "$$$THUMB!";
    /**
     * Filled by the renderer and read by CustomTooltip. The key is the prefix plus the node name,
     * so two nodes with the same name share one entry and the last one rendered wins; init clears
     * it for each new project.
     */
    static final Map<String, BufferedImage> THUMBNAIL_CACHE = new HashMap<>();
    private static boolean treeDragging = false;

    public static boolean isTreeDragging() {
        return treeDragging;
    }

    ProjectBrowserRoot root;
    /**
     * Underlying model holding the real nodes; it is replaced on every init, and the tree itself
     * shows the filter field's display model wrapped around it.
     */
    EditableTreeModel model;
    CustomTooltipTree tree;
    JScrollPane jsp;
    private QuickTreeFilterField filterField;
    /**
     * Serves both as a tree selection listener and as the EditActionHandler that
     * getEditActionHandler hands to the edit framework.
     */
    SelectionListener selectionListener = new SelectionListener();
    private NavTreeTransferHandler transferHandler;
    private DesignerContext context;

    public NavTreePanel(final IgnitionDesigner designer) {
        super(DOCKING_KEY, VectorIcons.get("project"));

        model = new EditableTreeModel();

        // Only nodes that report themselves editable can be renamed in place; the cell editor
        // below applies the same node check.
        tree = new CustomTooltipTree() {
            @Override
            public boolean isPathEditable(TreePath path) {
                AbstractNavTreeNode node = (AbstractNavTreeNode) path.getLastPathComponent();
                return node.isEditable();
            }
        };
        // Shifts every row 8 pixels to the right of where the Synth UI would place it.
        tree.setUI(new SynthTreeUI() {
            @Override
            protected int getRowX(int row, int depth) {
                return super.getRowX(row, depth) + 8;
            }
        });
        tree.setRowHeight(24);

        // Filtering happens in the filter field's display model, so rows are hidden without
        // changing the underlying model; folder nodes can match as well as leaves, and wildcards
        // are allowed.
        filterField = new QuickTreeFilterField(model);
        filterField.setMatchesLeafNodeOnly(false);
        filterField.setWildcardEnabled(true);
        filterField.setHintText(BundleUtil.i18n("words.filter"));
        // The tree renders the filter's display model rather than the model itself; init repeats
        // this wrapping whenever it replaces the model.
        tree.setModel(filterField.getDisplayTreeModel());
        filterField.setTree(tree);

        tree.setRootVisible(false);
        tree.setShowsRootHandles(true);

        tree.setCellRenderer(new Renderer());
        // Opens only when the superclass check passes and the last selected node is editable; the
        // node is taken from the selection, not from the event location.
        tree.setCellEditor(new F2OnlyTreeCellEditor(tree) {
            @Override
            public boolean isCellEditable(EventObject event) {
                AbstractNavTreeNode node = (AbstractNavTreeNode) tree.getLastSelectedPathComponent();
                return super.isCellEditable(event) && node != null && node.isEditable();
            }
        });
        tree.setEditable(true);
        tree.addTreeSelectionListener(selectionListener);
        // Second selection listener, separate from selectionListener, that only scrolls the new
        // lead path into view.
        tree.addTreeSelectionListener(new ScrollToVisibleListener());
        tree.addMouseListener(new MouseListener());
        tree.addKeyListener(new TreeKeyExpansionListener());
        tree.setDragEnabled(true);

        Color borderColor = Color.WHITE;

        // make room for a focus indicator on the top
        tree.setBorder(new MatteBorder(8, 0, 0, 0, borderColor));

        // Now initialize the DnD handler. The instantiation does the installation automatically.
        transferHandler = new NavTreeTransferHandler(tree, model);

        // Now for removal of CUT, COPY, PASTE key bindings - needs to happen on several input maps up
        // the chain
        InputMap input = tree.getInputMap();

        // Removes the cut, copy and paste bindings from the tree's own input map and then from
        // each parent map, so these keys are not consumed by the tree's transfer actions. The
        // first map is always cleaned; climbing stops at the top or at the first parent that no
        // longer binds shortcut-X.
        do {
            input.remove(KeyStroke.getKeyStroke(KeyEvent.VK_X, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
            input.remove(KeyStroke.getKeyStroke(KeyEvent.VK_C, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
            input.remove(KeyStroke.getKeyStroke(KeyEvent.VK_V, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
            input.remove(KeyStroke.getKeyStroke("pressed COPY"));
            input.remove(KeyStroke.getKeyStroke("pressed CUT"));
            input.remove(KeyStroke.getKeyStroke("pressed PASTE"));
            input = input.getParent();
        } while (input != null && input.get(KeyStroke.getKeyStroke(KeyEvent.VK_X, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask())) != null);

        JPanel main = new JPanel(new BorderLayout());

        jsp = new JScrollPane();
        // The preferred width of 355 sits just above the 350 threshold that the resize listener
        // below uses for the properties button label.
        jsp.setPreferredSize(new Dimension(355, 300));
        jsp.getViewport().add(tree);
        main.add(jsp, BorderLayout.CENTER);

        JToolBar tBar = new JToolBar(JToolBar.HORIZONTAL);
        tBar.setFloatable(false);
        tBar.setRollover(true);
        IgnitionLookAndFeel.setOpaque(tBar, false);

        tBar.add(filterField);

        JButton properties = new JButton(new AbstractAction(BundleUtil.i18n("Actions.ProjectProps.Name"), IconUtil.getRootIconScaled("nav/preferences.png", 16)) {
            public void actionPerformed(ActionEvent e) {
                designer.showProjectPropertyEditor();
            }
        });
        properties.setHorizontalTextPosition(JButton.LEADING);

        properties.setToolTipText(BundleUtil.get().getString("Actions.ProjectProps.Desc"));

        // Checks the frame's preferred width, not its current width: below 350 the button shows
        // only its icon, so a preferred width of 300 hides the label and 400 restores it.
        addComponentListener(new ComponentAdapter() {
            public void componentResized(ComponentEvent e) {
                Dimension size = e.getComponent().getPreferredSize();

                if (size.width < 350) {
                    properties.setText(null);
                } else {
                    properties.setText(BundleUtil.i18n("Actions.ProjectProps.Name"));
                }
            }

        });

        tBar.add(properties);

        main.add(tBar, BorderLayout.NORTH);

        // Registration is needed for the tree's tooltips to appear at all, including the thumbnail
        // tooltips set by the renderer.
        ToolTipManager.sharedInstance().registerComponent(tree);

        setContentPane(main);

        // When the frame loses activation, a rename in progress is ended through stopEditing,
        // which commits the edited text by way of EditableTreeModel.valueForPathChanged.
        addDockableFrameListener(new DockableFrameAdapter() {
            @Override
            public void dockableFrameDeactivated(DockableFrameEvent dockableFrameEvent) {
                if (tree.isEditing()) {
                    tree.stopEditing();
                }
            }
        });

    }

    public JTree getTree() {
        return tree;
    }

    @Override
    public EditActionHandler getEditActionHandler() {
        return selectionListener;
    }

    /**
     * Placeholder root that each new EditableTreeModel starts with until init installs a project
     * root; it is never shown because the root row is hidden.
     */
    private static class EmptyRoot extends AbstractNavTreeNode {
        EmptyRoot() {
            setText("EMPTY");
        }
    }

    /**
     * May be called again for a new project. The old event bus subscription is dropped before the
     * context is replaced, so a refresh event is not delivered twice, and the old root is
     * uninstalled before the new one is built. A fresh model is created each time and handed to
     * the transfer handler built at construction.
     */
    public void init(DesignableProject project, DesignerContext context) {
        if (this.context != null) {
            this.context.getUIEventBus().unregister(this);
        }

        this.context = context;
        // Cached thumbnails are keyed by node names from the previous project, so they are dropped
        // and the renderer fills the cache again as rows are painted.
        THUMBNAIL_CACHE.clear(); // We just clear and rely on it being populated later

        // Clearing the selection first fires SelectionListener with no paths, which resets its
        // action root and disables edit actions before the old nodes are uninstalled.
        tree.clearSelection();
        if (root != null) {
            root.uninstall();
        }

        model = new EditableTreeModel();

        root = new ProjectBrowserRoot(project, model, tree.getSelectionModel(), context);
        model.setRoot(root);
        // The transfer handler keeps its own model reference for exportDone's path lookup, so it
        // must be pointed at the new model.
        transferHandler.editableTreeModel = model;
        filterField.setTreeModel(model);
        tree.setModel(filterField.getDisplayTreeModel());

        // Registering only after the new root exists means onRefreshEvent never sees a stale or
        // missing root from this project switch.
        this.context.getUIEventBus().register(this);
    }

    public ProjectBrowserRoot getRootNode() {
        return root;
    }

    /**
     * Drag source and drop target for the tree; every decision about whether to drag, copy, drop
     * or delete is delegated to the nodes found through ActionSelection or findDropHandler.
     */
    private static class NavTreeTransferHandler extends AbstractTreeTransferHandler {
        private final Logger log = Logger.getLogger(getClass());
        private EditableTreeModel editableTreeModel;

        protected NavTreeTransferHandler(AutoscrollingJTree tree, EditableTreeModel model) {
            super(tree, DnDConstants.ACTION_COPY_OR_MOVE, true);

            this.editableTreeModel = model;
        }

        @Override
        protected boolean canPerformAction(AutoscrollingJTree target, List<DataFlavor> flavors, int action, Point location, TreePath dropPath) {
            // With no path under the pointer the drop is refused; otherwise the handler found
            // along the path is asked whether it accepts the offered flavors on the node under the
            // pointer.
            if (dropPath != null) {
                AbstractNavTreeNode node = AbstractNavTreeNode.findDropHandler(dropPath);
                AbstractNavTreeNode child = ((AbstractNavTreeNode) dropPath.getLastPathComponent());
                return node != null && node.canDrop(child, flavors);
            }

            return false;
        }

        @Override
        protected boolean canStartDrag(TreePath[] paths) {
            ActionSelection sel = new ActionSelection(paths);
            return sel.actionRoot != null && sel.actionRoot.canDrag(sel.children);
        }


        @Override
        protected Transferable createTransferableForCutCopy(TreePath[] paths) {
            // Cut-copy is same handling for a drag operation!
            return createTransferableForDrag(paths);
        }

        @Override
        protected Transferable createTransferableForDrag(TreePath[] paths) {
            ActionSelection sel = new ActionSelection(paths);

            if (sel.actionRoot == null || !sel.actionRoot.canCopy(sel.children)) {
                return null;
            } else {
                List<TreePath> pathList = new TreePathList(paths);

                Transferable transferable = sel.actionRoot.doCopy(sel.children);
                return new MultiplexedTransferable(new Transferable[]{
                    new LocalObjectTransferable(pathList),
                    transferable
                });

            }
        }


        /**
         * Passes true as the last argument of doPaste, whereas a paste from the clipboard through
         * SelectionListener passes false.
         */
        @Override
        protected boolean executeDrop(AutoscrollingJTree tree, Transferable transferable, TreePath path, int action) {

            AbstractNavTreeNode node = AbstractNavTreeNode.findDropHandler(path);

            AbstractNavTreeNode child = (AbstractNavTreeNode) path.getLastPathComponent();

            if (node != null) {
                if (log.isDebugEnabled()) {
                    log.debug("Dropping " + transferable + " onto " + child);
                }
                return node.doPaste(Collections.singletonList(child), transferable, true);
            }

            return false;
        }

        /**
         * On a move, each dragged path is first mapped by names onto the current model with
         * findCurrent, because the drop may have rebuilt the nodes, and the nodes found are then
         * deleted with reason Move. Copy actions leave the source unchanged.
         */
        @Override
        protected void exportDone(JComponent source, Transferable data, int action) {
            // On a move, the moved nodes still have to be removed from where they came from.

            if (action == TransferHandler.MOVE) {
                try {
                    @SuppressWarnings({"unchecked"})
                    List<TreePath> paths = (List<TreePath>) data.getTransferData(TREEPATH_FLAVOR);
                    TreePath[] copiedPaths = new TreePath[paths.size()];
                    int count = 0;
                    for (TreePath tp : paths) {
                        copiedPaths[count++] = editableTreeModel.findCurrent(tp);
                    }
                    ActionSelection sel = new ActionSelection(copiedPaths);
                    if (sel.actionRoot != null) {
                        sel.actionRoot.doDelete(sel.children, AbstractNavTreeNode.DeleteReason.Move);
                    }
                } catch (UnsupportedFlavorException e) {
                    log.warn("Export done, but transferable not a TreePathArrayTransferable", e);
                } catch (IOException e) {
                    log.error("Error removing transferable after move", e);
                }
            }
        }

        /**
         * Builds a bitmask of allowed drag actions: copy allowed gives COPY (1), delete allowed
         * adds MOVE (2), so both give 3 and neither gives 0, which permits no drag.
         */
        protected int getSourceActions(TreePath[] selPaths) {
            ActionSelection sel = new ActionSelection(selPaths);

            int ret = 0;

            if (sel.actionRoot != null) {
                if (sel.actionRoot.canCopy(sel.children)) {
                    ret |= TransferHandler.COPY;
                }

                if (sel.actionRoot.canDelete(sel.children)) {
                    ret |= TransferHandler.MOVE;
                }
            }

            return ret;
        }
    }

    /**
     * Inner class so that editing, expansion and expansion queries can reach this panel's tree.
     */
    public class EditableTreeModel extends DefaultTreeModel {

        public EditableTreeModel() {
            super(new EmptyRoot());
        }


        /**
         * Renames through the node's onEdit only when the node is editable and the new value
         * differs from its toString; the superclass method is not called, so the model never
         * replaces the node's user object itself.
         */
        @Override
        public void valueForPathChanged(TreePath path, Object newValue) {
            AbstractNavTreeNode node = (AbstractNavTreeNode) path.getLastPathComponent();
            if (node.isEditable() && !TypeUtilities.equals(node.toString(), newValue)) {
                node.onEdit((String) newValue);
            }

        }

        public void startEditing(AbstractNavTreeNode node) {
            TreeNode[] path = getPathToRoot(node);
            tree.startEditingAtPath(new TreePath(path));
        }

        public void expandNode(AbstractNavTreeNode node) {
            tree.expandPath(node.pathToRoot());
        }

        public boolean isExpanded(AbstractNavTreeNode node) {
            return tree.isExpanded(node.pathToRoot());
        }

        /**
         * Rebuilds a path against the current root by matching each later element by name with
         * findChild; the first element is always replaced by the current root. For example, a path
         * root/Views/Main whose Views node was recreated comes back with the new Views and Main
         * nodes.
         */
        public TreePath findCurrent(TreePath path) {
            Object[] arr = path.getPath();
            Object[] dest = new Object[arr.length];

            AbstractNavTreeNode node = (AbstractNavTreeNode) getRoot();
            dest[0] = node;

            for (int i = 1; i < arr.length; i++) {
                AbstractNavTreeNode existing = (AbstractNavTreeNode) arr[i];
                node = node.findChild(existing.getName());
                dest[i] = node;
                // At the first name with no match, the original path is returned as it is and the
                // partly filled result is thrown away.
                if (node == null) {
                    return path;
                }
            }

            return new TreePath(dest);
        }
    }

    /**
     * Debounces scrolling: every selection change replaces lastRunner, and a runner scrolls only
     * if it is still the latest when it runs, so three quick selections scroll only to the last
     * one. valueChanged must run on the event dispatch thread.
     */
    private class ScrollToVisibleListener implements TreeSelectionListener {
        ScrollRunner lastRunner;

        @Override
        public void valueChanged(TreeSelectionEvent e) {
            assert EventQueue.isDispatchThread();
            TreePath newPath = e.getNewLeadSelectionPath();
            // Setting this to null when the selection empties also cancels any scroll still
            // waiting to run.
            lastRunner = null;
            if (newPath != null) {
                lastRunner = new ScrollRunner(newPath);
                EDTUtil.invokeLater(lastRunner, 100);
            }
        }

        private class ScrollRunner implements Runnable {
            TreePath path;

            public ScrollRunner(TreePath path) {
                this.path = path;
            }

            @Override
            public void run() {
                if (lastRunner == this) {
                    tree.scrollPathToVisible(path);
                    lastRunner = null;
                }
            }
        }
    }

    /**
     * Resolves a selection to the node that handles edits for all of it plus the selected nodes
     * themselves, kept in path order in a read-only list. Both fields are null for a null or empty
     * selection or when no common handler exists.
     */
    private static class ActionSelection {
        AbstractNavTreeNode actionRoot = null;
        List<AbstractNavTreeNode> children;

        ActionSelection(TreePath[] paths) {
            if (paths == null || paths.length <= 0) {
                actionRoot = null;
                children = null;
            } else {
                AbstractNavTreeNode commonParent = AbstractNavTreeNode.findCommonEditActionHandler(paths);

                if (commonParent != null) {
                    actionRoot = commonParent;
                    children = new ArrayList<>(paths.length);
                    for (TreePath path : paths) {
                        children.add((AbstractNavTreeNode) path.getLastPathComponent());
                    }

                    children = Collections.unmodifiableList(children);
                } else {
                    actionRoot = null;
                    children = null;
                }
            }
        }
    }

    /**
     * Keeps the action root and children for the current selection and answers the edit
     * framework's copy, cut, delete and paste requests from them; it also tracks whether Alt is
     * down so a selection can skip switching workspaces.
     */
    private class SelectionListener extends AbstractEditActionHandler implements TreeSelectionListener {
        AbstractNavTreeNode actionRoot = null;
        List<AbstractNavTreeNode> children;
        boolean altKeyDown = false;

        SelectionListener() {
            // This listener sees every key event in the application, not only the tree's, and
            // records whether Alt was held on the latest one.
            Toolkit.getDefaultToolkit().addAWTEventListener(event -> {
                if (event instanceof KeyEvent) {
                    altKeyDown = ((KeyEvent) event).isAltDown();
                }
            }, AWTEvent.KEY_EVENT_MASK);

            // Any window focus change resets the flag, so an Alt press whose release went to
            // another window does not stay stuck.
            Toolkit.getDefaultToolkit().addAWTEventListener(
                    awtEvent -> altKeyDown = false,
                    AWTEvent.WINDOW_FOCUS_EVENT_MASK
            );
        }

        @Override
        public void valueChanged(TreeSelectionEvent e) {
            // Reads the whole current selection from the tree rather than only the change
            // described by the event.
            TreePath[] paths = tree.getSelectionPaths();

            if ((paths != null) && (paths.length > 0)) {
                List<TreePath> pathList = Arrays.asList(paths);
                root.dispatchSelectionEvent(pathList);

                ActionSelection sel = new ActionSelection(paths);
                actionRoot = sel.actionRoot;
                children = sel.children;

                // Posts a workspace switch only when every selected node has the same workspace
                // name and Alt is not held, so holding Alt changes the selection without switching
                // workspaces.
                String workspace = findCommonWorkspaceName(paths);
                if (workspace != null && !altKeyDown) {
                    context.getUIEventBus().post(new WorkspaceManager.SelectWorkspaceEvent(workspace));
                }
            } else {
                actionRoot = null;
                children = null;
            }

            // Fired for both a new and an emptied selection, so listeners re-check which edit
            // actions are enabled.
            fireChangeEvent();
        }

        /**
         * Returns the name only when exactly one distinct value is found: two nodes in workspace a
         * give a, while adding a node in b gives null. If every node returns null, the set holds
         * just null and null is returned.
         */
        private String findCommonWorkspaceName(TreePath[] paths) {
            Set<String> all = new HashSet<>(4);
            for (TreePath path : paths) {
                all.add(((AbstractNavTreeNode) path.getLastPathComponent()).getWorkspaceName());
            }

            return all.size() == 1 ? all.iterator().next() : null;
        }

        public boolean canCopy() {
            return actionRoot != null && actionRoot.canCopy(children);
        }

        public boolean canDelete() {
            return actionRoot != null && actionRoot.canDelete(children);
        }

        /**
         * An IllegalStateException, which the clipboard throws while it is unavailable, or an
         * IllegalArgumentException from the check is treated as nothing to paste.
         */
        public boolean canPaste(Clipboard clipboard) {
            try {
                return actionRoot != null && actionRoot.canPaste(children, clipboard.getContents(null));
            } catch (IllegalArgumentException | IllegalStateException e) {
                return false;
            }
        }

        public Transferable doCopy() {
            return actionRoot != null ? actionRoot.doCopy(children) : null;
        }

        public Transferable doCut() {
            return actionRoot != null ? actionRoot.doCut(children) : null;
        }

        /**
         * The handler is asked to confirm first; a refusal deletes nothing. The reason Delete
         * distinguishes this path from the Move deletion in exportDone.
         */
        public void doDelete() {
            if (actionRoot != null && actionRoot.confirmDelete(children)) {
                actionRoot.doDelete(children, AbstractNavTreeNode.DeleteReason.Delete);
            }
        }

        /**
         * Passes false as the last argument of doPaste, where a drop passes true.
         */
        public void doPaste(Transferable clipboardContents) {
            if (actionRoot != null) {
                actionRoot.doPaste(children, clipboardContents, false);
            }
        }


    }

    /**
     * Concrete list type so that TREEPATH_FLAVOR can be built for it; the constructor copies the
     * array's elements into the list.
     */
    public static class TreePathList extends ArrayList<TreePath> {
        public TreePathList(TreePath[] paths) {
            super(Arrays.asList(paths));
        }
    }

    /**
     * Listener to handle safely refreshing nodes in the tree
     *
     * @param e The event to use for refreshing the tree
     */
    @Subscribe
    public void onRefreshEvent(NavTreePanelRefreshEvent e) {
        // Only nodes that are already loaded are visited, and of those only the ones matching the
        // event's predicate are refreshed.
        root.visitIfLoaded(node -> {
            if (e.predicate.test(node)) {
                node.refresh();
            }
        });
    }

    /**
     * Popup triggers are checked on both press and release because platforms differ in which mouse
     * event reports the trigger.
     */
    private class MouseListener extends MouseAdapter {
        boolean popup = false;

        public void mouseReleased(MouseEvent e) {
            if (e.isPopupTrigger()) {
                int selRow = tree.getRowForLocation(e.getX(), e.getY());
                TreePath selPath = tree.getPathForLocation(e.getX(), e.getY());
                // A menu opens only when the click lands on a row that is already selected.
                if (selRow != -1 && tree.isPathSelected(selPath)) {
                    popup(e, selPath);
                }
            }
        }

        private void popup(MouseEvent e, TreePath selPath) {
            TreePath[] paths = tree.getSelectionPaths();

            if (paths == null || paths.length == 0) {
                return;
            }

            // The menu comes from the node under the cursor but receives every selected path and
            // node, so a multi-selection can be acted on as a whole.
            List<AbstractNavTreeNode> nodes = new ArrayList<AbstractNavTreeNode>(paths.length);
            for (TreePath path : paths) {
                nodes.add((AbstractNavTreeNode) path.getLastPathComponent());
            }

            ((AbstractNavTreeNode) selPath.getLastPathComponent()).showPopupMenu((Component) e.getSource(), e.getX(), e.getY(), e.getModifiersEx(), paths, nodes);
        }

        public void mousePressed(MouseEvent e) {
            int selRow = tree.getRowForLocation(e.getX(), e.getY());
            TreePath selPath = tree.getPathForLocation(e.getX(), e.getY());

            // A left double-click on a row defers the node's onDoubleClick with invokeLater, so it
            // runs after the current mouse event has been processed.
            if (e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() == 2) {
                if (selRow != -1) {
                    AbstractNavTreeNode node = (AbstractNavTreeNode) selPath.getLastPathComponent();
                    if (node != null) {
                        EventQueue.invokeLater(() -> node.onDoubleClick());
                    }
                }
            } else if (e.getButton() == MouseEvent.BUTTON3 && e.getClickCount() == 1) {
                // A right-click on an unselected row replaces the selection with that row; on a
                // row that is already selected the existing multi-selection is kept.
                if (selRow != -1 && !tree.isPathSelected(selPath)) {
                    tree.setSelectionPath(selPath);
                }
            }

            // On platforms that report the trigger on press, the selection change just above
            // ensures the row counts as selected here.
            if (e.isPopupTrigger()) {
                if (selRow != -1 && tree.isPathSelected(selPath)) {
                    popup(e, selPath);
                }
            }
        }

    }

    /**
     * Draws each node as an icon, its text and trailing badges, with fonts derived once from the
     * look-and-feel tree font when the renderer is created.
     */
    private static class Renderer extends PanelBasedTreeCellRenderer implements BadgeTreeCellRenderer {

        public Renderer() {
            setLayout(new FlowLayout(FlowLayout.LEADING, 0, 1));
        }

        Font normal = UIManager.getFont("Tree.font");
        Font italic = normal.deriveFont(Font.ITALIC);
        Font bold = normal.deriveFont(Font.BOLD);
        Font boldAndItalic = normal.deriveFont(Font.BOLD | Font.ITALIC);


        public Component getTreeCellRendererComponent(JTree tree, Object value,
                                                      boolean sel, boolean expanded, boolean leaf, int row,
                                                      boolean hasFocus) {
            super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);

            AbstractNavTreeNode node = (AbstractNavTreeNode) value;

            Icon icon = expanded ? node.getExpandedIcon() : node.getIcon();

            // At most one icon variant applies, in order of priority: selected, then focused, then
            // dimmed for an inherited resource node.
            if (sel) {
                icon = IconUtil.getSelected(icon);
            } else if (hasFocus) {
                icon = IconUtil.getFocused(icon);
            } else if (value instanceof AbstractResourceNavTreeNode && ((AbstractResourceNavTreeNode) value).isInherited()) {
                icon = IconUtil.getDisabled(icon);
            }

            // The protected badge is overlaid after the variant is chosen, so it appears in every
            // state, but only when there is an icon to overlay.
            if (node.isRestricted() && icon != null) {
                icon = IconUtil.applyBadge(icon, IconUtil.getRootIcon("protected_badge.png"));
            }

            setIcon(icon);

            // The thumbnail is stored on every render and the tooltip text is set to its cache
            // key, which CustomTooltip later resolves back into the image.
            if (node.useThumbnailTooltip()) {
                BufferedImage thumb = node.getThumbnail();
                THUMBNAIL_CACHE.put(THUMBNAIL_TOOLTIP_PREFX + node.getName(), thumb);
                setToolTipText(THUMBNAIL_TOOLTIP_PREFX + node.getName());
            } else {
                setToolTipText(node.getTooltip());
            }

            // Inherited resource nodes get muted text except when selected, so that the selection
            // colors stay intact.
            if (!sel && value instanceof AbstractResourceNavTreeNode && ((AbstractResourceNavTreeNode) value).isInherited()) {
                label.setForeground(IgnitionLookAndFeel.Colors.Base800);
            }

            if (node.isItalic() && node.isBold()) {
                setFont(boldAndItalic);
            } else if (node.isItalic()) {
                setFont(italic);
            } else if (node.isBold()) {
                setFont(bold);
            } else {
                setFont(normal);
            }

            // Badges use their selected look only if the tree has a selection and this node is selected.
            TreePath path = tree.getSelectionPath();
            boolean treeSelected = (path != null);
            boolean selectionModel = treeSelected && sel;

            node.addBadges(this, selectionModel);
            return this;
        }

        /**
         * Row text comes from getText, while valueForPathChanged compares the edited value against
         * toString.
         */
        protected String valueToText(Object value) {
            return ((AbstractNavTreeNode) value).getText();
        }

        /**
         * Without a selection flag, the badge's default icon is used.
         */
        public void addBadge(Badge badge) {
            addIcon(badge.getIcon(), badge.getTooltip());
        }

        /**
         * Add a badge to the cell renderer.
         *
         * @param badge    the badge to add
         * @param selected true if the selected icon should be used, false otherwise.
         */
        public void addBadge(Badge badge, boolean selected) {
            addIcon(badge.getIcon(selected), badge.getTooltip());
        }
    }


    private static class CustomTooltipTree extends AutoscrollingJTree {

        /**
         * Fallback image drawn when no thumbnail is cached, for example after init has cleared the
         * cache; noThumbnailSize is the fixed size reported in that case.
         */
        static Image noThumbnailImage = IconUtil.getRootIcon("no_thumb.png").getImage();
        static Dimension noThumbnailSize = new Dimension(192, 131);

        /**
         * Every tooltip this tree creates is a CustomTooltip, so prefixed keys are turned into
         * images and never shown as text.
         */
        public JToolTip createToolTip() {
            JToolTip tip = new CustomTooltip();
            tip.setComponent(this);
            return tip;
        }


        private static class CustomTooltip extends JToolTip {

            Dimension tempDim = new Dimension();

            /**
             * For a thumbnail key it reports the cached image's size, reusing one mutable
             * Dimension for every call; any other tip uses the normal text sizing.
             */
            public Dimension getPreferredSize() {
                String tip = getTipText();


                if (tip != null && tip.startsWith(THUMBNAIL_TOOLTIP_PREFX)) {
                    BufferedImage thumb = THUMBNAIL_CACHE.get(tip);
                    if (thumb == null)
                        return noThumbnailSize;
                    tempDim.setSize(thumb.getWidth(), thumb.getHeight());
                    return tempDim;
                } else {
                    return super.getPreferredSize();
                }
            }

            /**
             * Draws the thumbnail, or the fallback image, at the top-left corner at its natural
             * size, with no text or border.
             */
            public void paint(Graphics g) {
                String tip = getTipText();

                if (tip != null && tip.startsWith(THUMBNAIL_TOOLTIP_PREFX)) {
                    Image thumb = THUMBNAIL_CACHE.get(tip);
                    if (thumb == null)
                        thumb = noThumbnailImage;

                    g.drawImage(thumb, 0, 0, null);
                } else {
                    super.paint(g);
                }
            }
        }
    }

    /**
     * Acts on the first selected path only: plus expands it, minus collapses it, and Enter calls
     * onDoubleClick directly rather than deferring it as a mouse double-click does.
     */
    private class TreeKeyExpansionListener extends KeyAdapter {
        @Override
        public void keyPressed(KeyEvent e) {
            TreePath treePath = tree.getSelectionPath();

            if (treePath != null) {
                if (e.getKeyChar() == '+') {
                    tree.expandPath(treePath);
                } else if (e.getKeyChar() == '-') {
                    tree.collapsePath(treePath);
                } else if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                    AbstractNavTreeNode obj = (AbstractNavTreeNode) treePath.getLastPathComponent();
                    obj.onDoubleClick();
                }
            }
        }
    }

}
