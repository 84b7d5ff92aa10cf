/*
 * Builds the designer's project browser: a dockable frame holding a filterable tree of nav-tree
 * nodes, a filter field and a project-properties button. The constructor wires the tree's UI,
 * renderer, F2-only editor, listeners and drag handler against a placeholder model. init must then
 * be called for each project: it builds a fresh EditableTreeModel rooted at a ProjectBrowserRoot,
 * repoints the filter field and transfer handler at it, and registers the panel on the UI event
 * bus for refresh events. Selection changes go through SelectionListener, which caches the common
 * action root that the copy, cut, paste, delete and rename actions use. The renderer fills a
 * static thumbnail cache that the custom tooltip reads to size and paint itself.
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
import com.jidesoft.filter.Filter;
import com.jidesoft.tree.FilterableTreeModel;
import com.jidesoft.tree.QuickTreeFilterField;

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
import java.util.Enumeration;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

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
import javax.swing.SwingConstants;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;
import javax.swing.border.MatteBorder;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.plaf.synth.SynthTreeUI;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Satisfies EditHandlingFrame by handing out the selection listener, so designer-level edit
 * actions always work on the current tree selection.
 */
public class NavTreePanel extends DockableFrame implements EditHandlingFrame {

    /**
     * Flavor under which the dragged TreePathList travels beside the nodes' own copy data;
     * executeDrop and exportDone both read it back out of the same transferable.
     */
    public static DataFlavor TREEPATH_FLAVOR = LocalObjectTransferable.flavorForClass(TreePathList.class);
    /**
     * Used as the frame's docking key and title, and again when a right-click asks the docking
     * manager to activate this frame.
     */
    public static final String DOCKING_KEY = "Project Browser";

    // the base prefix used for the tooltip key.  We need
    // to know if a tooltip belongs to the thumbnail tips,
    // so we need a convention that will let us know.
    private final static String THUMBNAIL_TOOLTIP_PREFX = "$$$THUMB!";

    // The renderer will populate this map with the thumbnails for each
    // nav-tree node.  CustomTooltip will check this Map for it's
    // image when it needs to be drawn.
    static final Map<String, BufferedImage> THUMBNAIL_CACHE = new HashMap<>();

    /**
     * Null until init runs, so onRefreshEvent and the selection listener depend on init having
     * been called first.
     */
    ProjectBrowserRoot root;
    /**
     * Raw model holding the nav nodes; the tree itself shows the filter field's display model,
     * which wraps this one.
     */
    EditableTreeModel model;
    CustomTooltipTree tree;
    JScrollPane jsp;
    private final QuickTreeFilterField filterField;

    /**
     * Created at field initialisation so the constructor can register it on the tree and
     * getEditActionHandler can return it.
     */
    SelectionListener selectionListener = new SelectionListener();
    private NavTreeTransferHandler transferHandler;

    private DesignerContext context;


    /**
     * Until init runs, the tree shows a model whose root is an EmptyRoot; the filter field and
     * transfer handler start pointed at that placeholder model.
     */
    @SuppressWarnings("ConstantConditions")
    public NavTreePanel(IgnitionDesigner designer) {
        super(DOCKING_KEY, VectorIcons.get("project"));

        model = new EditableTreeModel();
        tree = new CustomTooltipTree() {
            @Override
            public boolean isPathEditable(TreePath path) {
                AbstractNavTreeNode node = (AbstractNavTreeNode) path.getLastPathComponent();
                return node.isEditable();
            }


        };
        // Shifts every row 8 pixels to the right of where SynthTreeUI would place it.
        tree.setUI(new SynthTreeUI() {
            @Override
            protected int getRowX(int row, int depth) {
                return super.getRowX(row, depth) + 8;
            }
        });
        tree.setRowHeight(24);

        // The filter field wraps the raw model in its own display model, and the tree is switched
        // to that display model, so filtering never touches the raw model.
        filterField = new NavTreeFilterField(tree, model);
        tree.setModel(filterField.getDisplayTreeModel());

        tree.setRootVisible(false);
        tree.setShowsRootHandles(true);
        tree.setCellRenderer(new Renderer());
        // Editing needs both the F2 rule of the base editor and a selected node that reports
        // itself editable; with no selection the node is null and editing is refused.
        tree.setCellEditor(new F2OnlyTreeCellEditor(tree) {
            @Override
            public boolean isCellEditable(EventObject event) {
                AbstractNavTreeNode node = (AbstractNavTreeNode) tree.getLastSelectedPathComponent();
                return super.isCellEditable(event) && (node != null && node.isEditable());
            }
        });

        tree.setEditable(true);
        tree.addTreeSelectionListener(selectionListener);
        tree.addTreeSelectionListener(new ScrollToVisibleListener());
        tree.addMouseListener(new MouseListener());
        tree.addKeyListener(new TreeKeyExpansionListener());
        tree.setDragEnabled(true);

        tree.setBorder(new MatteBorder(8, 0, 0, 0, Color.WHITE));

        // Kept so init can swap its model; the handler attaches itself to the tree in its
        // constructor via the base class.
        transferHandler = new NavTreeTransferHandler(tree, model);

        // Remove default cut, copy, and paste keystroke.
        InputMap input = tree.getInputMap();
        // Walks up the chain of parent input maps removing the clipboard keystrokes from each, and
        // keeps going only while the next parent still binds menu-shortcut X, so the tree's
        // built-in cut, copy and paste bindings are not left in an ancestor map.
        do {
            input.remove(KeyStroke.getKeyStroke(KeyEvent.VK_X, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
            input.remove(KeyStroke.getKeyStroke(KeyEvent.VK_C, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
            input.remove(KeyStroke.getKeyStroke(KeyEvent.VK_V, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
            input.remove(KeyStroke.getKeyStroke("pressed COPY"));
            input.remove(KeyStroke.getKeyStroke("pressed CUT"));
            input.remove(KeyStroke.getKeyStroke("pressed PASTE"));
            input = input.getParent();
        } while (input != null && input.get(KeyStroke.getKeyStroke(KeyEvent.VK_X,
            Toolkit.getDefaultToolkit().getMenuShortcutKeyMask())) != null);

        JPanel main = new JPanel(new BorderLayout());

        jsp = new JScrollPane();
        // The 355 width sits just above the 350 threshold the resize listener uses, so at the
        // default size the properties button keeps its text.
        jsp.setPreferredSize(new Dimension(355, 300));
        jsp.getViewport().add(tree);
        main.add(jsp, BorderLayout.CENTER);

        JToolBar tBar = new JToolBar(SwingConstants.HORIZONTAL);
        tBar.setFloatable(false);
        tBar.setRollover(true);
        IgnitionLookAndFeel.setOpaque(tBar, false);

        tBar.add(filterField);

        JButton properties = new JButton(new AbstractAction(BundleUtil.i18n("Actions.ProjectProps.Name"),
            IconUtil.getRootIconScaled("nav/preferences.png", 16)) {
            @Override
            public void actionPerformed(ActionEvent e) {
                designer.showProjectPropertyEditor();
            }
        });
        properties.setHorizontalTextPosition(SwingConstants.LEADING);
        properties.setToolTipText(BundleUtil.get().getString("Actions.ProjectProps.Desc"));

        // Reads the preferred width, not the actual width; for example a preferred width of 300
        // makes the button icon-only, while 400 restores the localized label.
        addComponentListener(new ComponentAdapter() {
            @Override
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

        // Registration lets the tree's per-row tooltip text, including the thumbnail keys the
        // renderer sets, reach the custom tooltip.
        ToolTipManager.sharedInstance().registerComponent(tree);

        setContentPane(main);
        // If the frame is deactivated while a cell editor is active, stop editing.
        addDockableFrameListener(new DockableFrameAdapter() {
            @Override
            public void dockableFrameDeactivated(DockableFrameEvent dockableFrameEvent) {
                if (tree.isEditing()) {
                    tree.stopEditing();
                }
            }
        });
    }

    /**
     * Exposes the display tree; its model is the filter's display model, not the
     * EditableTreeModel.
     */
    public JTree getTree() {
        return tree;
    }

    @Override
    public EditActionHandler getEditActionHandler() {
        return selectionListener;
    }

    /**
     * Placeholder root so a new EditableTreeModel is never rootless before a ProjectBrowserRoot is
     * set.
     */
    @SuppressWarnings("ConstantConditions")
    private static class EmptyRoot extends AbstractNavTreeNode {
        EmptyRoot() {
            setText("EMPTY");
        }
    }

    /**
     * Safe to call again for another project: it unregisters from the previous context's event bus
     * first, so refresh events from the old bus stop reaching this panel, and registers on the new
     * bus only after the new tree is fully in place.
     */
    public void init(DesignableProject project, DesignerContext context) {
        if (this.context != null) {
            this.context.getUIEventBus().unregister(this);
        }
        this.context = context;

        // Cache keys are built from node names, so entries from a previous project are dropped
        // before the new tree renders.
        THUMBNAIL_CACHE.clear();
        tree.clearSelection();

        // The old root is uninstalled before the new one is built on the same selection model.
        if (root != null) {
            root.uninstall();
        }

        model = new EditableTreeModel();
        // The root receives the new model and the tree's selection model, both of which it keeps
        // working with for the life of this project.
        root = new ProjectBrowserRoot(project, model, tree.getSelectionModel(), context);
        model.setRoot(root);

        // The transfer handler built in the constructor is pointed at the new model, so
        // findCurrent runs against the loaded project's tree.
        transferHandler.editableTreeModel = model;
        // The filter field and tree are repointed after the root is set, so the display model is
        // built over the populated model.
        filterField.setTreeModel(model);
        tree.setModel(filterField.getDisplayTreeModel());

        this.context.getUIEventBus().register(this);
    }

    public ProjectBrowserRoot getRootNode() {
        return root;
    }

    /**
     * Drag-and-drop and cut/copy support for the tree; actions are decided by the common edit
     * action handler of the selected nodes, and a move deletes the originals only after a drop
     * reports success.
     */
    private static class NavTreeTransferHandler extends AbstractTreeTransferHandler {
        private final Logger log = Logger.getLogger(this.getClass());
        private EditableTreeModel editableTreeModel;

        // Paths that were accepted by the most recent successful drop
        private final Set<TreePath> exportedPaths = new HashSet<>();

        protected NavTreeTransferHandler(AutoscrollingJTree tree, EditableTreeModel model) {
            super(tree, DnDConstants.ACTION_COPY_OR_MOVE, true);
            // This model is set at construction and is replaced by init when the panel's model
            // changes.
            this.editableTreeModel = model;
        }

        /**
         * A null drop path always refuses; otherwise the drop handler found for the path decides,
         * given the node under the cursor and the offered flavors.
         */
        protected boolean canPerformAction(AutoscrollingJTree target, List<DataFlavor> flavors, int action, Point location, TreePath dropPath) {
            if (dropPath != null) {
                AbstractNavTreeNode node = AbstractNavTreeNode.findDropHandler(dropPath);
                AbstractNavTreeNode child = (AbstractNavTreeNode) dropPath.getLastPathComponent();
                return node != null && node.canDrop(child, flavors);
            } else {
                return false;
            }
        }

        /**
         * Dragging needs a common edit action handler for all the dragged paths, and that handler
         * must accept the set of dragged nodes.
         */
        protected boolean canStartDrag(TreePath[] paths) {
            ActionSelection sel = new ActionSelection(paths);
            return sel.actionRoot != null && sel.actionRoot.canDrag(sel.children);
        }

        /**
         * Cut and copy build the same transferable as a drag, so clipboard and drag data look
         * alike.
         */
        protected Transferable createTransferableForCutCopy(TreePath[] paths) {
            return createTransferableForDrag(paths);
        }

        /**
         * Wraps the handler's own copy data together with the source paths in one
         * MultiplexedTransferable, so a drop can later report which tree paths it took; returns
         * null when there is no common handler or it refuses to copy.
         */
        protected Transferable createTransferableForDrag(TreePath[] paths) {
            ActionSelection sel = new ActionSelection(paths);
            if (sel.actionRoot != null && sel.actionRoot.canCopy(sel.children)) {
                List<TreePath> pathList = new TreePathList(paths);
                Transferable transferable = sel.actionRoot.doCopy(sel.children);
                return new MultiplexedTransferable(
                    transferable, new LocalObjectTransferable(pathList));
            }

            return null;
        }

        /**
         * The node under the cursor is passed as a one-element list with the final doPaste
         * argument true, where SelectionListener.doPaste passes false.
         */
        protected boolean executeDrop(AutoscrollingJTree tree, Transferable transferable, TreePath path, int action) {
            AbstractNavTreeNode node = AbstractNavTreeNode.findDropHandler(path);
            AbstractNavTreeNode child = (AbstractNavTreeNode) path.getLastPathComponent();
            if (node != null) {
                if (log.isDebugEnabled()) {
                    log.debug("Dropping " + transferable + " onto " + child);
                }
                boolean pasted = node.doPaste(Collections.singletonList(child), transferable, true);
                // Cleared before the paste result is known, so a failed drop leaves the set empty
                // and a later move deletes nothing.
                exportedPaths.clear();
                if (pasted && transferable.isDataFlavorSupported(TREEPATH_FLAVOR)) {
                    try {
                        //noinspection unchecked
                        exportedPaths.addAll((List<TreePath>) transferable.getTransferData(TREEPATH_FLAVOR));
                    } catch (UnsupportedFlavorException | IOException ignored) {
                    }
                }

                return pasted;
            }

            return false;
        }

        /**
         * Both the recorded drop paths and the transferable's source paths are remapped through
         * findCurrent, because the drop may have changed the tree and the old path objects may no
         * longer match; only paths in both sets are deleted. For example, dragging A and B with a
         * drop that succeeds gives two matches and both are deleted with reason Move, while a
         * failed drop leaves the set empty and returns early.
         */
        @Override
        protected void exportDone(JComponent source, Transferable data, int action) {
            if (action == MOVE) {
                try {
                    Set<TreePath> exportedPathsCurrent = exportedPaths.stream()
                        .map(editableTreeModel::findCurrent)
                        .collect(Collectors.toSet());

                    @SuppressWarnings("unchecked")
                    List<TreePath> paths = (List<TreePath>) data.getTransferData(TREEPATH_FLAVOR);
                    TreePath[] filteredExportedPaths = paths.stream()
                        .map(editableTreeModel::findCurrent)
                        .filter(exportedPathsCurrent::contains)
                        .toArray(TreePath[]::new);

                    if (0 == filteredExportedPaths.length) {
                        return;
                    }

                    ActionSelection sel = new ActionSelection(filteredExportedPaths);
                    if (sel.actionRoot != null) {
                        sel.actionRoot.doDelete(sel.children, AbstractNavTreeNode.DeleteReason.Move);
                    }
                } catch (UnsupportedFlavorException e) {
                    // Reached when the transferable lacks TREEPATH_FLAVOR, so no delete is
                    // attempted.
                    log.warn("Export done, but transferable not a TreePathArrayTransferable", e);
                } catch (IOException e) {
                    log.error("Error removing transferable after move", e);
                }
            }
        }

        /**
         * Builds the allowed action bitmask: COPY if the handler can copy the nodes, MOVE if it
         * can delete them. For example, copyable but undeletable nodes yield COPY alone, so a move
         * is never offered; no common handler yields 0.
         */
        protected int getSourceActions(TreePath[] selPaths) {
            ActionSelection sel = new ActionSelection(selPaths);

            int ret = 0;
            if (sel.actionRoot != null) {
                if (sel.actionRoot.canCopy(sel.children)) {
                    ret |= COPY;
                }
                if (sel.actionRoot.canDelete(sel.children)) {
                    ret |= MOVE;
                }
            }
            return ret;
        }
    }

    /**
     * Inner, not static, so its helpers can drive the panel's tree directly; it starts with an
     * EmptyRoot until init sets a ProjectBrowserRoot.
     */
    @SuppressWarnings("ConstantConditions")
    public class EditableTreeModel extends DefaultTreeModel {
        public EditableTreeModel() {
            super(new EmptyRoot());
        }

        /**
         * Unlike the default model, it never stores the value itself; the node's onEdit receives
         * the new text only when the node is editable and TypeUtilities.equals does not report it
         * equal to the node's current toString. The value is cast to String.
         */
        @Override
        public void valueForPathChanged(TreePath path, Object newValue) {
            AbstractNavTreeNode node = (AbstractNavTreeNode) path.getLastPathComponent();
            if (node.isEditable() && !TypeUtilities.equals(node.toString(), newValue)) {
                node.onEdit((String) newValue);
            }
        }

        /**
         * Builds the path from this raw model's nodes and passes it to the tree.
         */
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
         * Find the "current" version of a given tree path. This is not guaranteed to be "correct",
         * especially if the paths children are removed from the tree concurrently. If all the
         * children still exist but are somewhere different in the tree, this should give a
         * reasonable value.
         *
         * @param path a path that, at some point in the past thought was valid.
         * @return the new equivalent of that path that currently represents the same nodes,
         *         or the original path if nothing could be found
         */
        public TreePath findCurrent(TreePath path) {
            // The first element of the given path is not examined; the walk always starts at this
            // model's current root and matches each later step by name using findChild. For
            // example, [root, Folder, View] becomes root.findChild("Folder").findChild("View"); a
            // path of length one yields just the current root.
            Object[] arr = path.getPath();
            Object[] dest = new Object[arr.length];

            AbstractNavTreeNode node = (AbstractNavTreeNode) getRoot();
            dest[0] = node;

            for (int i = 1; i < arr.length; i++) {
                AbstractNavTreeNode existing = (AbstractNavTreeNode) arr[i];
                node = node.findChild(existing.getName());
                dest[i] = node;
                // Any step that finds no child abandons the walk and hands back the caller's
                // original path unchanged.
                if (node == null) {
                    return path;
                }
            }

            return new TreePath(dest);
        }
    }

    /**
     * Debounces scrolling: each lead-selection change replaces lastRunner and schedules a runner
     * through EDTUtil.invokeLater with 100, and only the runner that is still the latest when it
     * runs scrolls.
     */
    private class ScrollToVisibleListener implements TreeSelectionListener {
        ScrollRunner lastRunner;

        public void valueChanged(TreeSelectionEvent e) {
            // lastRunner is read and written without locking, which relies on selection events and
            // the runners both running on the event dispatch thread.
            assert (EventQueue.isDispatchThread());

            TreePath newPath = e.getNewLeadSelectionPath();
            // Clearing first means a selection that loses its lead path also cancels any pending
            // scroll.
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

            public void run() {
                // A runner superseded by a newer selection finds lastRunner changed and does
                // nothing.
                if (lastRunner == this) {
                    tree.scrollPathToVisible(path);
                    lastRunner = null;
                }
            }
        }
    }

    /**
     * Resolves a set of paths to the common edit action handler and the list of their last nodes,
     * in path order; both stay null when the paths are null or empty or there is no common
     * handler.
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
                    // Wrapped read-only because the same list is handed to node copy, delete and
                    // paste calls.
                    children = Collections.unmodifiableList(children);
                } else {
                    actionRoot = null;
                    children = null;
                }
            }
        }
    }

    /**
     * Recomputes actionRoot and children on every selection change so the edit-action checks below
     * read cached state; fireChangeEvent runs for every change, including one that empties the
     * selection.
     */
    private class SelectionListener extends AbstractEditActionHandler implements TreeSelectionListener {
        AbstractNavTreeNode actionRoot = null;
        List<AbstractNavTreeNode> children;
        AltKeyTracker tracker = new AltKeyTracker();

        SelectionListener() {
        }

        public void valueChanged(TreeSelectionEvent e) {
            TreePath[] paths = tree.getSelectionPaths();
            if (paths == null || paths.length <= 0) {
                actionRoot = null;
                children = null;
            } else {

                // dispatch to all nodes that have interest
                @SuppressWarnings("Guava")
                List<TreePath> pathList = Arrays.asList(paths);
                // Selected paths go to the root for dispatch only when the selection is non-empty;
                // an emptied selection skips it.
                root.dispatchSelectionEvent(pathList);

                ActionSelection sel = new ActionSelection(paths);
                actionRoot = sel.actionRoot;
                children = sel.children;

                // When every selected node shares one workspace name, a workspace-switch event is
                // posted unless tracker.isAltKeyDown() reports true.
                String workspace = findCommonWorkspaceName(paths);
                if (workspace != null && !tracker.isAltKeyDown()) {
                    context.getUIEventBus().post(new WorkspaceManager.SelectWorkspaceEvent(workspace));
                }
            }

            fireChangeEvent();
        }

        /**
         * Returns the single distinct workspace name among the selected nodes, or null when they
         * differ. For example, two nodes in "A" give "A", while nodes in "A" and "B" give null.
         */
        private String findCommonWorkspaceName(TreePath[] paths) {
            Set<String> all = new HashSet<>(4);
            for (TreePath path : paths) {
                all.add(((AbstractNavTreeNode) path.getLastPathComponent()).getWorkspaceName());
            }
            return all.size() == 1 ? all.iterator().next() : null;
        }

        // Copy, Delete, and Paste handlers

        public boolean canCopy() {
            return actionRoot != null && actionRoot.canCopy(children);
        }

        public boolean canDelete() {
            return actionRoot != null && actionRoot.canDelete(children);
        }

        /**
         * Clipboard.getContents throws IllegalStateException when the clipboard is unavailable;
         * that and an IllegalArgumentException both count as not pasteable.
         */
        public boolean canPaste(Clipboard clipboard) {
            try {
                return actionRoot != null && actionRoot.canPaste(children, clipboard.getContents(null));
            } catch (IllegalArgumentException | IllegalStateException t) {
                return false;
            }
        }

        /**
         * Rename works on the lead selected path only, regardless of how many rows are selected.
         */
        public boolean canRename() {
            TreePath selectedPath = tree.getSelectionPath();
            if (selectedPath == null) return false;

            AbstractNavTreeNode selectedNode = (AbstractNavTreeNode) selectedPath.getLastPathComponent();
            return selectedNode.isEditable();
        }

        public void doRename() {
            TreePath selectedPath = tree.getSelectionPath();
            if (selectedPath == null) return;

            AbstractNavTreeNode selectedNode = (AbstractNavTreeNode) selectedPath.getLastPathComponent();
            // Skipped while an edit is already open, so a repeated rename request does not restart
            // the editor.
            if (selectedNode.isEditable() && !tree.isEditing()) {
                tree.startEditingAtPath(tree.getSelectionPath());
            }
        }

        public Transferable doCopy() {
            if (actionRoot != null) {
                return actionRoot.doCopy(children);
            } else {
                return null;
            }
        }

        public Transferable doCut() {
            if (actionRoot != null) {
                return actionRoot.doCut(children);
            } else {
                return null;
            }
        }

        /**
         * Nothing is deleted unless the handler's confirmDelete agrees; the reason passed is
         * Delete, unlike the Move reason used after a drag.
         */
        public void doDelete() {
            if (actionRoot != null && actionRoot.confirmDelete(children)) {
                actionRoot.doDelete(children, AbstractNavTreeNode.DeleteReason.Delete);
            }
        }

        public void doPaste(Transferable clipboardContents) {
            if (actionRoot != null) {
                // The final argument is false here, where a drop passes true.
                actionRoot.doPaste(children, clipboardContents, false);
            }
        }
    }

    /**
     * A concrete list type so TREEPATH_FLAVOR can be built from its class; the constructor copies
     * the given array into the list.
     */
    public static class TreePathList extends ArrayList<TreePath> {

        public TreePathList(TreePath[] paths) {
            super(Arrays.asList(paths));
        }
    }

    /**
     * Delivered by the UI event bus once init has registered the panel; it hands
     * root.visitIfLoaded a visitor that refreshes each visited node the event's predicate accepts.
     */
    @Subscribe
    @SuppressWarnings({"unused", "ConstantConditions"})
    public void onRefreshEvent(final NavTreePanelRefreshEvent e) {
        root.visitIfLoaded(node -> {
            if (e.predicate.test(node)) {
                node.refresh();
            }
        });
    }

    /**
     * The popup trigger is checked on both press and release because Swing reports it on press on
     * some platforms and on release on others; either way the menu opens only over a row that is
     * already selected.
     */
    private class MouseListener extends MouseAdapter {
        @Override
        public void mouseReleased(MouseEvent e) {
            if (e.isPopupTrigger()) {
                int selRow = tree.getRowForLocation(e.getX(), e.getY());
                TreePath selPath = tree.getPathForLocation(e.getX(), e.getY());
                if (selRow != -1 && tree.isPathSelected(selPath)) {
                    popup(e, selPath);
                }
            }
        }

        /**
         * The node under the mouse shows the menu, but it receives every selected path and node so
         * it can act on the whole selection.
         */
        private void popup(MouseEvent e, TreePath selPath) {
            TreePath[] paths = tree.getSelectionPaths();
            if (paths == null || paths.length == 0) {
                return;
            }
            List<AbstractNavTreeNode> nodes = new ArrayList<>(paths.length);
            for (TreePath path : paths) {
                nodes.add((AbstractNavTreeNode) path.getLastPathComponent());
            }
            ((AbstractNavTreeNode) selPath.getLastPathComponent()).showPopupMenu((Component) e.getSource(), e.getX(), e.getY(), e.getModifiersEx(), paths, nodes);
        }

        @Override
        public void mousePressed(MouseEvent e) {
            int selRow = tree.getRowForLocation(e.getX(), e.getY());
            TreePath selPath = tree.getPathForLocation(e.getX(), e.getY());
            // Clicks on empty space below the rows do nothing.
            if (selPath == null) {
                return;
            }

            // Double-click handling is queued for later on the event thread rather than run inside
            // the mouse event.
            if (e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() == 2) {
                if (selRow != -1) {
                    AbstractNavTreeNode node = (AbstractNavTreeNode) selPath.getLastPathComponent();
                    if (node != null)
                        EventQueue.invokeLater(node::onDoubleClick);
                }
            } else if (e.getButton() == MouseEvent.BUTTON3 && e.getClickCount() == 1) {
                // A single right-click on an unselected row replaces the selection with it first,
                // so the popup check at the end sees the row as selected.
                if (selRow != -1 && !tree.isPathSelected(selPath)) {
                    tree.setSelectionPath(selPath);
                }

                EventQueue.invokeLater(() ->
                    context.getDockingManager().activateFrame(DOCKING_KEY));
            }

            if (e.isPopupTrigger() && selRow != -1 && tree.isPathSelected(selPath)) {
                popup(e, selPath);
            }
        }
    }

    /**
     * Renders each nav node as a panel with icon, text and badges; the four fonts are derived once
     * per renderer from the look-and-feel Tree.font.
     */
    private static class Renderer extends PanelBasedTreeCellRenderer
        implements BadgeTreeCellRenderer {

        public Renderer() {
            setLayout(new FlowLayout(FlowLayout.LEADING, 0, 1));
        }

        Font normal = UIManager.getFont("Tree.font");
        Font italic = normal.deriveFont(Font.ITALIC);
        Font bold = normal.deriveFont(Font.BOLD);
        Font boldAndItalic = normal.deriveFont(Font.ITALIC | Font.BOLD);

        @Override
        public Component getTreeCellRendererComponent(JTree tree,
                                                         Object value,
                                                         boolean sel,
                                                         boolean expanded,
                                                         boolean leaf,
                                                         int row,
                                                         boolean hasFocus) {
            super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);


            AbstractNavTreeNode node = (AbstractNavTreeNode) value;

            // Icon precedence is selected, then focused, then inherited, so an inherited node that
            // is selected shows the selected variant instead.
            Icon icon = expanded ? node.getExpandedIcon() : node.getIcon();
            if (sel) {
                icon = IconUtil.getSelected(icon);
            } else if (hasFocus) {
                icon = IconUtil.getFocused(icon);
            } else {
                icon = getInheritedIcon(value, icon);
            }

            // The protected badge is laid over whichever variant was chosen, and only when there
            // is an icon to badge.
            if (node.isRestricted() && icon != null) {
                icon = IconUtil.applyBadge(icon, IconUtil.getRootIcon("protected_badge.png"));
            }

            setIcon(icon);

            // The thumbnail is re-cached on every render under the prefixed node name, and that
            // same key becomes the tooltip text, which is how CustomTooltip finds the image.
            if (node.useThumbnailTooltip()) {
                BufferedImage thumb = node.getThumbnail();
                NavTreePanel.THUMBNAIL_CACHE.put(THUMBNAIL_TOOLTIP_PREFX + node.getName(), thumb);
                setToolTipText(THUMBNAIL_TOOLTIP_PREFX + node.getName());
            } else {
                setToolTipText(node.getTooltip());
            }

            // Inherited nodes get the inherited colour only when unselected, leaving the selection
            // colours alone.
            if (!sel && isInherited(value)) {
                label.setForeground(IgnitionLookAndFeel.Colors.Inherited);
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

            // selected is true only if this is the 'Selected' node
            TreePath path = tree.getSelectionPath();
            // selectionModel is true only when this row is selected and the tree has a selection
            // at all.
            boolean treeSelected = path != null;
            boolean selectionModel = treeSelected && sel;
            node.addBadges(this, selectionModel);

            return this;
        }

        /**
         * Only resource nodes can be inherited; any other node keeps its icon unchanged.
         */
        private Icon getInheritedIcon(Object value, Icon icon) {
            if (value instanceof AbstractResourceNavTreeNode) {
                AbstractResourceNavTreeNode resourceNode = (AbstractResourceNavTreeNode) value;
                if (isInherited(resourceNode)) {
                    return IconUtil.getInherited(icon);
                }
            }
            return icon;
        }

        private boolean isInherited(AbstractResourceNavTreeNode node) {
            return node.isInherited();
        }

        private boolean isInherited(Object value) {
            if (value instanceof AbstractResourceNavTreeNode) {
                return isInherited((AbstractResourceNavTreeNode) value);
            } else {
                return false;
            }
        }

        @Override
        protected String valueToText(Object value) {
            // Row text comes from the node's getText, not from toString.
            return ((AbstractNavTreeNode) value).getText();
        }

        public void addBadge(Badge badge) {
            addIcon(badge.getIcon(), badge.getTooltip());
        }

        public void addBadge(Badge badge, boolean selected) {
            addIcon(badge.getIcon(selected), badge.getTooltip());
        }
    }

    /**
     * Tree whose tooltips can show a node thumbnail; the fallback image and its 192 by 131 size
     * are used whenever the cache has no image for a thumbnail key.
     */
    private static class CustomTooltipTree extends AutoscrollingJTree {
        static Image noThumbnailImage = IconUtil.getRootIcon("no_thumb.png").getImage();
        static Dimension noThumbnailSize = new Dimension(192, 131);

        /**
         * Returns the thumbnail-aware tooltip, bound to this tree so it receives the text set by
         * the renderer.
         */
        @Override
        public JToolTip createToolTip() {
            JToolTip tip = new CustomTooltip();
            tip.setComponent(this);
            return tip;
        }

        private static class CustomTooltip extends JToolTip {
            /**
             * Reused by every getPreferredSize call, so the returned Dimension changes on the next
             * call and callers should not keep it.
             */
            Dimension tempDim = new Dimension();

            /**
             * A thumbnail key sizes the tip to the cached image, for example a 200 by 150 image
             * gives a 200 by 150 tooltip; a key with no cached image gets the fallback size, and
             * plain text uses normal tooltip sizing.
             */
            @Override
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
             * For thumbnail keys the image is drawn at the origin in place of normal tooltip
             * painting, so no border or text is drawn; other tips paint normally.
             */
            @Override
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
     * Plus and minus expand or collapse the lead selected path, and Enter calls the node's
     * onDoubleClick directly, not deferred as a mouse double-click is; nothing happens with no
     * selection.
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

    /**
     * Filter field with wildcards that can match interior nodes as well as leaves; the filtered
     * flag tracks whether any text is entered.
     */
    private static class NavTreeFilterField extends QuickTreeFilterField {
        boolean filtered;

        public NavTreeFilterField(JTree tree, TreeModel treeModel) {
            super(treeModel);
            setMatchesLeafNodeOnly(false);
            setWildcardEnabled(true);
            setHintText(BundleUtil.i18n("words.filter"));

            setTree(tree);
        }

        @Override
        public void applyFilter(String s) {
            super.applyFilter(s);
           // Set after the base filter runs, so getFilters reports no filters whenever the text is
           // null or empty.
           filtered = StringUtils.isNotEmpty(s);
        }

        @Override
        protected FilterableTreeModel createDisplayTreeModel(TreeModel treeModel) {
           return new FilterableTreeModel(treeModel) {

               final Filter<?>[] emptyFilter = new Filter[0];

               @Override
               public Filter<?>[] getFilters() {
                   // With no filter text the display model sees an empty filter array, so every
                   // node is shown.
                   return !filtered ? emptyFilter : super.getFilters();
               }

               // Records which paths were expanded under the display root before the base update,
               // then re-expands those same paths on a later event-thread pass once the update has
               // finished.
               @Override
               protected void updateTreeOnNodeChanged(TreeModelEvent event) {

                   Enumeration<TreePath> expanded = null;
                   JTree tree = getTree();

                   Object root = tree.getModel().getRoot();
                   // getExpandedDescendants can return null, for example when the root is not
                   // expanded, in which case nothing is restored.
                   if (root instanceof TreeNode) {
                       expanded = tree.getExpandedDescendants(new TreePath(root));
                   }

                   super.updateTreeOnNodeChanged(event);

                   if (expanded != null) {
                       var e = expanded.asIterator();

                       EventQueue.invokeLater(() -> e.forEachRemaining(tree::expandPath));
                   }

               }
           };
        }
    }

}
