/*
 * Lazily built Swing tree node for the designer's navigation tree. Children are loaded on first
 * access through checkChildren and loadChildren. Each child is installed with its parent's model
 * and selection model and a depth one greater, and is uninstalled recursively when the child list
 * is replaced. Static popup actions (cut, copy, paste, delete, rename, copy path) are bound on
 * each right-click by setupEditActions to the nearest ancestor that reports itself as an edit
 * action handler; they ask that handler's can* methods for enablement and call its do* methods
 * when run. Selection events flow downward through dispatchSelectionEvent, while recreate reloads
 * children and restores expansion and selection on the event dispatch thread.
 */
package com.garvozo.ignition.designer.navtree.model;

import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.util.ClipboardUtil;
import com.garvozo.ignition.client.util.ResourceTransferUtil;
import com.garvozo.ignition.client.util.action.BaseAction;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.common.util.ResourceUtil;
import com.garvozo.ignition.designer.navtree.NavTreePanel;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.swing.Icon;
import javax.swing.JPopupMenu;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * The TreeNode accessors getChildAt, getChildCount and getIndex are final and each runs
 * checkChildren first, so a subclass shapes its children only by overriding loadChildren or by
 * calling setChildren.
 */
public abstract class AbstractNavTreeNode implements TreeNode, Iterable<AbstractNavTreeNode> {

    /**
     * Null is allowed and read as "no children": the count is 0, getChildAt returns null and
     * getIndex returns -1.
     */
    protected List<AbstractNavTreeNode> children;
    /**
     * Set to true by setChildren; forceChildrenReload clears it so that the next child access
     * loads the children again.
     */
    protected boolean childrenLoaded = false;
    /**
     * These three fields are copied from the parent in install; a node never installed keeps null
     * unless a subclass sets them.
     */
    protected AbstractNavTreeNode parent;
    protected NavTreePanel.EditableTreeModel model;
    protected TreeSelectionModel selectionModel;

    protected String name;
    protected String text;
    protected String tooltip;
    protected BufferedImage thumbnail;
    /**
     * Once setThumbnail has been called this stays true, even if the image passed was null, and
     * useThumbnailTooltip reports it.
     */
    private boolean thumbnailSet = false;
    protected Icon icon;

    protected boolean italic = false;
    protected boolean bold = false;

    /**
     * Built during field initialization through the overridable newLogger, so a subclass override
     * runs before that subclass's own fields are set; the logger is named after the runtime class.
     */
    protected LoggerEx log = newLogger();

    protected LoggerEx newLogger() {
        return LogUtil.getLogger(getClass().getSimpleName());
    }

    /**
     * Stays -1 until install sets it to the parent's depth plus one. dispatchSelectionEvent reads
     * it as this node's index within a TreePath, so a direct child sits at index depth + 1.
     */
    protected int depth = -1;
    /**
     * One menu is shared by every node; showPopupMenu empties it and fills it again each time it
     * opens.
     */
    private static JPopupMenu sharedPopupMenu = new JPopupMenu();
    /**
     * Bumped by onChildrenSelected and compared by recreate's deferred selection restore, which
     * detects any selection made in between.
     */
    private long selectionChangeSequence = 0;

    /**
     * The action instances are static and shared by all nodes, so setSelection must bind
     * actionHandler and selection before each menu is shown. Cut puts whatever the handler's doCut
     * returns onto the system clipboard; a null result leaves the clipboard untouched.
     */
    protected static final AbstractNavTreeNode.PopupAction cutAction =
            new AbstractNavTreeNode.PopupAction("Actions.Cut", VectorIcons.get("cut")) {
                @Override
                public void actionPerformed(ActionEvent e) {
                    if (actionHandler != null) {
                        Transferable contents = actionHandler.doCut(selection);
                        if (contents != null) {
                            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(contents, null);
                        }
                    }
                }

                @Override
                protected boolean deriveEnabled(
                        @Nonnull AbstractNavTreeNode actionHandler,
                        @Nonnull List<AbstractNavTreeNode> selection
                ) {
                    // Cut removes the originals, so it requires the handler to allow both copying
                    // and deleting the same selection.
                    return actionHandler.canCopy(selection) && actionHandler.canDelete(selection);
                }
            };

    protected static final AbstractNavTreeNode.PopupAction copyAction =
            new AbstractNavTreeNode.PopupAction("Actions.Copy", VectorIcons.get("copy")) {
                @Override
                public void actionPerformed(ActionEvent e) {
                    if (actionHandler != null) {
                        Transferable contents = actionHandler.doCopy(selection);
                        if (contents != null) {
                            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(contents, null);
                        }
                    }
                }

                @Override
                protected boolean deriveEnabled(
                        @Nonnull AbstractNavTreeNode actionHandler,
                        @Nonnull List<AbstractNavTreeNode> selection
                ) {
                    return actionHandler.canCopy(selection);
                }
            };

    protected static final AbstractNavTreeNode.PopupAction pasteAction =
            new AbstractNavTreeNode.PopupAction(
                    "Actions.Paste",
                    VectorIcons.get("paste")
            ) {
                @Override
                public void actionPerformed(ActionEvent e) {
                    if (actionHandler != null) {
                        // The clipboard is read again at click time, so a paste uses the current
                        // contents rather than what deriveEnabled saw; isDrop is false because
                        // this path is not a drag and drop.
                        Transferable t = Toolkit.getDefaultToolkit().getSystemClipboard().getContents(null);
                        if (t != null) {
                            actionHandler.doPaste(selection, t, false);
                        }
                    }
                }

                @Override
                protected boolean deriveEnabled(
                        @Nonnull AbstractNavTreeNode actionHandler,
                        @Nonnull List<AbstractNavTreeNode> selection
                ) {
                    // Read while the menu is being built; the contents may be null, and canPaste
                    // accepts a nullable value.
                    Transferable clipboardContents = Toolkit
                            .getDefaultToolkit()
                            .getSystemClipboard()
                            .getContents(null);
                    return actionHandler.canPaste(selection, clipboardContents);
                }
            };

    protected static final AbstractNavTreeNode.PopupAction deleteAction =
            new AbstractNavTreeNode.PopupAction("Actions.Delete", VectorIcons.get("delete")) {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // Nothing is deleted unless confirmDelete returns true; a cancelled dialog
                    // leaves the selection as it is.
                    if (actionHandler != null && actionHandler.confirmDelete(selection)) {
                        actionHandler.doDelete(selection, DeleteReason.Delete);
                    }
                }

                @Override
                protected boolean deriveEnabled(
                        @Nonnull AbstractNavTreeNode actionHandler,
                        @Nonnull List<AbstractNavTreeNode> selection
                ) {
                    return actionHandler.canDelete(selection);
                }
            };

    /**
     * Takes the place of delete for resources the project overrides: the handler's delete drops
     * the overrides, putting back the inherited resources, once the user confirms.
     */
    protected static final AbstractNavTreeNode.PopupAction discardOverridesAction =
            new AbstractNavTreeNode.PopupAction("NavTree.Actions.DiscardOverrides", VectorIcons.get("delete")) {
                @Override
                public void actionPerformed(ActionEvent e) {
                    if (actionHandler != null && actionHandler.confirmDelete(selection)) {
                        actionHandler.doDelete(selection, DeleteReason.Delete);
                    }
                }

                @Override
                protected boolean deriveEnabled(
                        @Nonnull AbstractNavTreeNode actionHandler,
                        @Nonnull List<AbstractNavTreeNode> selection
                ) {
                    return actionHandler.canDelete(selection);
                }
            };

    protected static final AbstractNavTreeNode.PopupAction renameAction =
            new AbstractNavTreeNode.PopupAction("Actions.Rename", VectorIcons.get("rename")) {
                // Rename overrides setSelection without calling super, so the inherited selection
                // and actionHandler fields stay unset for it and this field holds the target node
                // instead.
                AbstractNavTreeNode node;

                @Override
                public void actionPerformed(ActionEvent e) {
                    if (node != null) {
                        // Starts inline editing through the model of the node being renamed.
                        node.getModel().startEditing(node);
                    }
                }

                @Override
                public void setSelection(
                        AbstractNavTreeNode source,
                        AbstractNavTreeNode actionHandler,
                        List<AbstractNavTreeNode> selection
                ) {
                    // Enabled only when the node whose menu is opening is editable and is the
                    // single selected node; the edit action handler plays no part here.
                    setEnabled(source.isEditable()
                            && selection != null
                            && selection.size() == 1
                            && selection.get(0) == source);
                    // The node tracks the first selected element even when the action is disabled;
                    // actionPerformed checks only for null.
                    node = selection == null ? null : selection.get(0);
                }
            };

    /**
     * Copy path also replaces setSelection and ignores the handler, so it can be enabled beneath
     * nodes that have no edit action handler.
     */
    protected static final AbstractNavTreeNode.PopupAction copyPathAction = new AbstractNavTreeNode.PopupAction(
            "Actions.CopyPath",
            VectorIcons.get("copy-path")
    ) {
        @Override
        public void actionPerformed(ActionEvent e) {
            if (selection != null) {
                AbstractNavTreeNode node = selection.get(0);
                if (node instanceof AbstractResourceNavTreeNode) {
                    // Only the first selected node is used; its resource path's folder path goes
                    // to the clipboard as plain text, and other selected nodes are ignored.
                    ClipboardUtil.doCopyTransferableToClipboard(
                            new StringSelection(
                                    ((AbstractResourceNavTreeNode) node).getResourcePath().getFolderPath()
                            )
                    );
                }
            }
        }

        @Override
        public void setSelection(
                @Nonnull AbstractNavTreeNode source,
                @Nullable AbstractNavTreeNode actionHandler,
                @Nullable List<AbstractNavTreeNode> selection
        ) {
            this.selection = selection;
            setEnabled(selection != null && !selection.isEmpty() && selection.get(0) instanceof AbstractResourceNavTreeNode);
        }
    };


    /**
     * Set for nodes that stand for a module's own resources rather than the project's; they are
     * never inherited or overridden.
     */
    private final boolean moduleNode;

    /**
     * Nodes built this way are not module nodes.
     */
    protected AbstractNavTreeNode() {
        this(false);
    }

    protected AbstractNavTreeNode(boolean isModuleNode) {
        this.moduleNode = isModuleNode;
    }

    public boolean isModuleNode() {
        return moduleNode;
    }

    /**
     * Runs the action on every descendant of the node, parents before their children; children
     * not loaded yet are loaded first.
     */
    protected static void performOnAllChildren(AbstractNavTreeNode node, Consumer<AbstractNavTreeNode> action) {
        // The children are gathered up front, loading them if needed, so an action that replaces
        // this node's child list does not disturb the walk. The order is preorder and the starting
        // node is not visited: for root → A(A1), B the action sees A, A1, B.
        List<AbstractNavTreeNode> kids = new ArrayList<>();
        for (int i = 0; i < node.getChildCount(); i++) {
            kids.add(node.getChildAt(i));
        }
        for (AbstractNavTreeNode child : kids) {
            action.accept(child);
            performOnAllChildren(child, action);
        }
    }

    @Override
    public String toString() {
        // Returns the raw name, which debug prints; it may be null.
        return name;
    }

    public int getSortOrder() {
        return 0;
    }

    protected void debug(String message) {
        // Prints as name@hashCode: message, so that same-named nodes can be told apart.
        log.debugf("%s@%s: %s", toString(), hashCode(), message);
    }

    @SuppressWarnings("EmptyMethod")
    protected void debug() {
    }

    public int getDepth() {
        return depth;
    }

    /**
     * Requires a non-null parent. The model, the selection model and the depth are all taken from
     * it, so a subtree follows its parent's tree.
     */
    public void install(AbstractNavTreeNode parent) {
        debug("install");
        this.parent = parent;
        this.model = parent.getModel();
        this.selectionModel = parent.getSelectionModel();
        this.depth = parent.depth + 1;
    }

    /**
     * Only the parent link is cleared; the model, the selection model and depth keep their values.
     */
    protected void uninstall() {
        debug("uninstall");
        this.parent = null;
    }

    /**
     * Recursion runs depth-first, so grandchildren are uninstalled before their parent. The child
     * list itself is left in place for setChildren to replace.
     */
    protected void uninstallChildren() {
        if (children != null) {
            debug("Uninstalling " + children.size() + " children");
            for (AbstractNavTreeNode child : this.children) {
                child.uninstallChildren();
                child.uninstall();
            }
        }
    }

    public boolean useThumbnailTooltip() {
        return thumbnailSet;
    }

    /**
     * Loads the children if needed, then returns a fresh enumeration that reads the children live
     * by index.
     */
    @Override
    public Enumeration children() {
        checkChildren();
        return new ChildEnumeration();
    }

    @Override
    @Nonnull
    public Iterator<AbstractNavTreeNode> iterator() {
        checkChildren();
        return new ChildEnumeration();
    }

    @Override
    public boolean getAllowsChildren() {
        return true;
    }

    /**
     * Loads on first access with notify false, so reading a node's children through the TreeNode
     * methods fires no structure-change event.
     */
    protected void checkChildren() {
        if (!childrenLoaded) {
            setChildren(loadChildren(), false);
        }
    }

    /**
     * Default for nodes with no children; a new mutable list is returned each time.
     */
    protected List<AbstractNavTreeNode> loadChildren() {
        return new LinkedList<>();
    }

    public void showPopupMenu(
            Component source,
            int x,
            int y,
            int modifiers,
            TreePath[] paths,
            List<AbstractNavTreeNode> selection
    ) {
        // The shared menu must be cleared first, or items from the previous node's menu would
        // remain.
        sharedPopupMenu.removeAll();
        initPopupMenu(sharedPopupMenu, paths, selection, modifiers);

        // A menu left empty by initPopupMenu is never shown.
        if (sharedPopupMenu.getComponentCount() > 0) {
            sharedPopupMenu.show(source, x, y);
        }
    }


    protected void initPopupMenu(
            JPopupMenu menu,
            TreePath[] paths,
            List<AbstractNavTreeNode> selection,
            int modifiers
    ) {
        // The static actions are bound to this selection and its handler before they are added, so
        // each menu item shows up already enabled or disabled correctly.
        setupEditActions(paths, selection);

        addEditActions(menu);
    }

    protected void addEditActions(JPopupMenu menu) {
        addEditActions(menu, false);
    }

    /**
     * A resource the project overrides keeps its name and place, since the inherited resource
     * stands under them: it gets no rename or cut, and its delete discards the overrides.
     */
    protected void addEditActions(JPopupMenu menu, boolean isOverridden) {
        if (!isOverridden) {
            menu.add(renameAction);
            menu.add(cutAction);
        }
        menu.add(copyAction);
        if (!isTopLevelNode()) {
            menu.add(copyPathAction);
        }
        menu.add(pasteAction);
        // Goes through getDeleteAction so that a subclass can put another delete action, such as
        // discard overrides, in this slot.
        menu.add(getDeleteAction());
    }

    protected Iterable<AbstractNavTreeNode.PopupAction> getPopupActions() {
        // Every action listed here is rebound on each menu, including rename and cut when the
        // overridden branch leaves them out, so none keeps a stale selection or handler.
        return List.of(renameAction, cutAction, copyAction, pasteAction, getDeleteAction(), copyPathAction);
    }

    @Nonnull
    protected AbstractNavTreeNode.PopupAction getDeleteAction() {
        return deleteAction;
    }

    protected void setupEditActions(TreePath[] paths, List<AbstractNavTreeNode> selection) {
        // May be null when the selected paths have different handlers or none; actions that use
        // the base setSelection are then disabled.
        AbstractNavTreeNode handler = findCommonEditActionHandler(paths);

        for (AbstractNavTreeNode.PopupAction action : getPopupActions()) {
            action.setSelection(this, handler, selection);
        }
    }

    public boolean isRestricted() {
        return false;
    }

    /**
     * Returns true if this node is the top-most node in the project navigation tree. These nodes don't get
     * "Copy Path" in their context menu.
     */
    protected boolean isTopLevelNode() {
        return false;
    }

    @Nullable
    public static AbstractNavTreeNode findCommonEditActionHandler(TreePath[] paths) {
        // An empty or missing selection has no handler.
        if (paths == null || paths.length == 0) {
            return null;
        }

        AbstractNavTreeNode commonParent = findEditActionHandler(paths[0]);
        // The handler is compared by identity, and a single mismatch yields null. Paths under the
        // same folder handler F give F; one path under F and another under G give null.
        for (int i = 1; i < paths.length; i++) {
            AbstractNavTreeNode n = findEditActionHandler(paths[i]);
            if (n != commonParent) {
                return null;
            }
        }
        return commonParent;
    }

    @Nullable
    public static AbstractNavTreeNode findEditActionHandler(TreePath path) {
        // The search starts at the parent of the last component and walks toward the root, so the
        // nearest handling ancestor wins. For the path [Root, H, X] it checks H first, then Root.
        for (int i = path.getPathCount() - 2; i >= 0; i--) {
            AbstractNavTreeNode node = (AbstractNavTreeNode) path.getPathComponent(i);
            if (node.isEditActionHandler()) {
                return node;
            }
        }

        // The selected node handles its own actions only when no ancestor does.
        AbstractNavTreeNode lastPathComponent = (AbstractNavTreeNode) path.getLastPathComponent();
        if (lastPathComponent.isEditActionHandler()) {
            return lastPathComponent;
        }

        return null;
    }

    @Nullable
    public static AbstractNavTreeNode findDropHandler(TreePath path) {
        // Unlike findEditActionHandler, the search starts at the last component, so a drop onto a
        // handler node is handled by that node.
        for (int i = path.getPathCount() - 1; i >= 0; i--) {
            AbstractNavTreeNode node = (AbstractNavTreeNode) path.getPathComponent(i);
            if (node.isEditActionHandler()) {
                return node;
            }
        }

        return null;
    }

    public boolean isEditable() {
        return false;
    }

    protected boolean isValidName(@Nonnull String aName) {
        // Subclasses may override this to add rules of their own on top of the legal-name check.
        return ResourceUtil.isLegalName(aName);
    }

    public void onEdit(String newTextValue) {
    } // Subclasses may take action on edit.

    public void onDoubleClick() {
    } // Subclasses may do something when they are double-clicked.

    public void onSelected() {
    } // Subclasses can use this event to hook into selection events.

    public void onChildrenSelected(List<TreePath> paths) {
        // Every time we receive a selection event, increment a change counter.
        // That way when we go to change the selection (after async loading/refreshing), we can
        // figure out if the selection has changed from when we started.
        selectionChangeSequence++;
    } // Subclasses may handle this event to hook into selection.


    public void select() {
        // Selects the path to this node.
        select(false);
    }

    /**
     * Needs an installed node with a selection model. With append the path is added to the
     * selection; otherwise it replaces the selection.
     */
    public void select(boolean append) {
        if (log.isTraceEnabled()) {
            log.trace("Selecting nav tree node: " + getText());
        }
        if (append) {
            // pathToRoot returns the cached path, or null when there is no model.
            selectionModel.addSelectionPath(pathToRoot());
        } else {
            selectionModel.setSelectionPath(pathToRoot());
        }
    }

    public void expand() {
        // Nodes without a model or a parent are never expanded here, so the root never is.
        if (model != null && parent != null) {
            // A leaf cannot expand, so its parent is expanded instead to reveal it.
            if (isLeaf()) {
                model.expandNode(parent);
            } else {
                model.expandNode(this);
            }
        }
    }

    @SuppressWarnings("unused")
    public void expandAndSelect() {
        expand();
        select();
    }

    /**
     * Built on the first pathToRoot call made with a model present, then reused on later calls.
     */
    private transient TreePath treePath = null;

    public TreePath pathToRoot() {
        if (treePath == null && model != null) {
            treePath = new TreePath(model.getPathToRoot(this));
        }
        return treePath;
    }

    @Override
    public final AbstractNavTreeNode getChildAt(int idx) {
        checkChildren();
        // If loadChildren returned null, this yields null instead of throwing.
        return children == null ? null : children.get(idx);
    }

    @Override
    public final int getChildCount() {
        checkChildren();
        return children == null ? 0 : children.size();
    }

    @Override
    public final int getIndex(TreeNode node) {
        checkChildren();
        return children == null ? -1 : children.indexOf(node);
    }

    @Override
    public boolean isLeaf() {
        // Asking for leaf status loads the children, so a tree that only renders this node still
        // triggers loadChildren.
        return getChildCount() == 0;
    }

    /**
     * The old children are uninstalled before the new ones are installed, and the list is assigned
     * only afterwards. A node present in both lists is uninstalled, then installed again.
     */
    protected final void setChildren(List<AbstractNavTreeNode> children, boolean notify) {
        uninstallChildren();

        if (children != null) {
            for (AbstractNavTreeNode node : children) {
                node.install(this);
            }
        }
        childrenLoaded = true;
        this.children = children;

        if (notify) {
            // Fires a structure change on the event dispatch thread, so the tree reads the new
            // children.
            reload();
        }
    }

    @Override
    public AbstractNavTreeNode getParent() {
        return parent;
    }

    public void refresh() {
        if (model != null) {
            // Swing models must be changed on the event dispatch thread, so calls from other
            // threads are deferred there.
            if (EventQueue.isDispatchThread()) {
                model.nodeChanged(this);
            } else {
                EventQueue.invokeLater(() -> model.nodeChanged(this));
            }
        }
    }

    public void reload() {
        if (model != null) {
            if (EventQueue.isDispatchThread()) {
                model.nodeStructureChanged(this);
            } else {
                EventQueue.invokeLater(() -> model.nodeStructureChanged(this));
            }
        }
    }

    protected void recreate() {
        recreate(true);
    }

    protected void recreate(boolean keepSelection) {
        // Tracks whether the selection changes while we are recreating this node. If it does,
        // we want to cancel restoring the selection.
        final long selectionSequence = this.selectionChangeSequence;

        // Both flags are read before the reload replaces the child nodes.
        boolean wasSelected = isSelected();
        boolean expanded = model != null && model.isExpanded(this);

        // Compute names of selected children so we can do actual refreshes later.
        List<String> selectedChildren = Collections.emptyList();
        if (keepSelection && selectionModel != null && children != null) {
            // Names are kept rather than node objects because setChildren replaces the children;
            // findChild matches them by name afterward. If b was selected among a, b, c and the
            // reload yields a, b', d, then b' is selected again.
            selectedChildren = children.stream()
                    .filter(AbstractNavTreeNode::isSelected)
                    .map(AbstractNavTreeNode::getName)
                    .collect(Collectors.toList());
        }

        debug("recreate()");
        // Fires a structure change for this subtree; the steps after it put back its expansion and
        // selection.
        setChildren(loadChildren(), true);
        if (expanded) {
            // Re-expand this node on the dispatch thread, since it's UI related.
            EventQueue.invokeLater(this::expand);
        }

        if (keepSelection) {
            // The actual restoration of any previous selection also runs on the EDT.
            List<AbstractNavTreeNode> toSelect = new ArrayList<>();

            // Always add this node if it was previously selected.
            if (wasSelected) {
                toSelect.add(this);
            }

            // Add the previously selected children that still exist after this recreation.
            selectedChildren.stream().map(this::findChild).filter(Objects::nonNull).forEach(toSelect::add);

            if (!toSelect.isEmpty()) {
                // Only restore the selection if nothing else was selected in the meantime.
                EventQueue.invokeLater(() -> {
                    // Only a selection that comes through this node's dispatchSelectionEvent (via
                    // onChildrenSelected) bumps the counter, so a selection made elsewhere does
                    // not cancel the restore.
                    if (selectionChangeSequence == selectionSequence) {
                        // The first node replaces the selection; the rest are appended to it.
                        for (int i = 0; i < toSelect.size(); i++) {
                            toSelect.get(i).select(i > 0);
                        }
                    }
                });
            }
        }
    }

    /**
     * Any child's rename reloads all of this node's children, which also re-sorts or re-filters
     * them through loadChildren.
     */
    protected void notifyChildNameChanged(AbstractNavTreeNode child) {
        debug("Child name changed, recreating");
        recreate();
    }

    public AbstractNavTreeNode findChild(String name) {
        // Loads children if needed, then returns the first child whose name matches; a null name
        // finds nothing.
        checkChildren();
        if (children != null && name != null) {
            for (AbstractNavTreeNode node : children) {
                if (name.equals(node.getName())) {
                    return node;
                }
            }
        }
        return null;
    }

    /**
     * Reads through getChildAt and getChildCount on every step, so if the child list is replaced
     * mid-iteration the rest of the loop sees the new list.
     */
    private class ChildEnumeration implements Enumeration<TreeNode>, Iterator<AbstractNavTreeNode> {

        int i = 0;

        @Override
        public boolean hasMoreElements() {
            return i < getChildCount();
        }

        @Override
        public TreeNode nextElement() {
            return getChildAt(i++);
        }

        @Override
        public boolean hasNext() {
            return hasMoreElements();
        }

        @Override
        public AbstractNavTreeNode next() {
            return getChildAt(i++);
        }

        @Override
        public void remove() {
            // Removal is unsupported; children change only through setChildren.
            throw new UnsupportedOperationException();
        }
    }

    public NavTreePanel.EditableTreeModel getModel() {
        return model;
    }

    public TreeSelectionModel getSelectionModel() {
        return selectionModel;
    }

    @SuppressWarnings("UnusedDeclaration")
    public boolean isSelected() {
        // Builds a fresh path from the model instead of the cached treePath; this requires both
        // the model and the selection model.
        return getSelectionModel()
                .isPathSelected(new TreePath(getModel().getPathToRoot(this)));
    }

    public String getText() {
        return text;
    }

    public String getTooltip() {
        return tooltip;
    }

    public BufferedImage getThumbnail() {
        return thumbnail;
    }

    public Icon getIcon() {
        return icon;
    }

    public Icon getExpandedIcon() {
        return getIcon(); // override in subclasses to provide an alternate icon for expanded nodes
    }

    public void addBadges(BadgeTreeCellRenderer renderer, boolean selected) {
    }

    public String getName() {
        return name;
    }

    @SuppressWarnings("UnusedDeclaration")
    public String getWorkspaceName() {
        // Asks up the parent chain; a root that does not override this returns null.
        if (parent != null) {
            return parent.getWorkspaceName();
        } else {
            return null;
        }
    }

    /**
     * Each path is sorted by its length relative to this node's depth d. For example, with d = 1,
     * the path [R, N, A] has d + 2 components, so A.onSelected() runs. The paths [R, N, B, B1] and
     * [R, N, B, B2] are longer and are grouped under B, which then gets one recursive call with
     * both. The path [R, N] is ignored.
     */
    public final void dispatchSelectionEvent(List<TreePath> selection) {
        // Group paths by the child elements, so we can dispatch to each child and all its children.
        Map<Object, List<TreePath>> childPaths = null;
        for (TreePath path : selection) {
            if (path.getPathCount() == depth + 2) {
                // no deeper than direct child - dispatch onSelected()
                ((AbstractNavTreeNode) path.getPathComponent(depth + 1)).onSelected();
            } else if (path.getPathCount() > depth + 2) {
                Object child = path.getPathComponent(depth + 1);
                if (childPaths == null) {
                    childPaths = new HashMap<>();
                }
                // Keys are the child nodes themselves, so all of a child's deeper paths reach it
                // in one call; the order in which children are visited is not fixed.
                List<TreePath> subList = childPaths.computeIfAbsent(child, k -> new ArrayList<>());
                subList.add(path);
            }
            // else: path doesn't reach a child of this node; ignore it
        }
        if (childPaths != null) {
            // onChildrenSelected runs after all children are handled and receives the full list,
            // including the paths that were ignored.
            for (Map.Entry<Object, List<TreePath>> entry : childPaths.entrySet()) {
                ((AbstractNavTreeNode) entry.getKey()).dispatchSelectionEvent(entry.getValue());
            }
        }
        // hook for subclasses
        onChildrenSelected(selection);
    }

    protected void setName(String name) {
        // A null-aware comparison means an unchanged name triggers nothing; a real change makes
        // the parent react, which by default means recreating its children.
        if (!TypeUtilities.equals(this.name, name)) {
            this.name = name;
            if (parent != null) {
                debug("Name changed - notifying parent");
                parent.notifyChildNameChanged(this);
            }
        }
    }

    protected void setText(String text) {
        // Repaints only when the text actually changes and the node has a model.
        if (!TypeUtilities.equals(this.text, text)) {
            this.text = text;
            if (model != null) {
                refresh();
            }
        }
    }

    public boolean isItalic() {
        return italic;
    }

    public void setItalic(boolean italic) {
        if (this.italic != italic) {
            this.italic = italic;
            if (model != null) {
                refresh();
            }
        }
    }

    public boolean isBold() {
        return bold;
    }

    public void setBold(boolean bold) {
        if (this.bold != bold) {
            this.bold = bold;
            if (model != null) {
                refresh();
            }
        }
    }

    protected void setTooltip(String tooltip) {
        // Unlike the other setters, this does not refresh, so a new tooltip takes effect only the
        // next time it is read.
        this.tooltip = tooltip;
    }

    protected void setThumbnail(BufferedImage thumbnail) {
        // Always refreshes, even when the same image is set again, and marks the thumbnail as set
        // for useThumbnailTooltip.
        this.thumbnail = thumbnail;
        this.thumbnailSet = true;
        if (model != null) {
            refresh();
        }
    }

    protected void setIcon(Icon icon) {
        this.icon = icon;
        if (model != null) {
            refresh();
        }
    }

    /**
     * Nodes that return true handle the edit actions and drops for their descendants, through the
     * can* and do* methods below.
     */
    public boolean isEditActionHandler() {
        return false;
    }

    /**
     * Each of these defaults refuses, so the actions stay disabled unless the handler subclass
     * overrides them.
     */
    public boolean canDelete(List<AbstractNavTreeNode> selectedChildren) {
        return false;
    }

    public boolean canCopy(List<AbstractNavTreeNode> selectedChildren) {
        return false;
    }

    public boolean canPaste(List<AbstractNavTreeNode> selectedChildren, @Nullable Transferable data) {
        return false;
    }

    public boolean canDrop(AbstractNavTreeNode dropTarget, List<DataFlavor> flavors) {
        return false;
    }

    @SuppressWarnings("SameReturnValue")
    public boolean canDrag(List<AbstractNavTreeNode> draggedChildren) {
        return false;
    }

    public void doDelete(List<? extends AbstractNavTreeNode> selectedChildren, DeleteReason reason) {
    }

    public boolean confirmDelete(List<? extends AbstractNavTreeNode> selectedChildren) {
        // A modal yes/no prompt; only an explicit Boolean.TRUE counts as yes, so a null or false
        // result cancels.
        return Boolean.TRUE.equals(
                ErrorUtil.showConfirm(
                        BundleUtil.get().getString("NavTree.ConfirmDelete"),
                        BundleUtil.get().getString("words.confirm")
                )
        );
    }

    @Nullable
    public Transferable doCopy(List<? extends AbstractNavTreeNode> selectedChildren) {
        return null;
    }

    protected Transferable createResourceCopy(@Nonnull List<Resource> resources) {
        // Subclasses can build their doCopy or doCut result from resources with this.
        return ResourceTransferUtil.toTransferable(resources);
    }

    public Transferable doCut(List<? extends AbstractNavTreeNode> selectedChildren) {
        return null;
    }

    public boolean doPaste(
            List<? extends AbstractNavTreeNode> selectedChildren,
            Transferable clipboardContents,
            boolean isDrop
    ) {
        return false;
    }


    protected Clipboard getClipboard() {
        // The edit actions above call the toolkit directly rather than this method.
        return Toolkit.getDefaultToolkit().getSystemClipboard();
    }

    public void forceChildrenReload() {
        // Only the flag is cleared. The current children stay installed until the next access
        // reloads them through setChildren, and no tree event is fired.
        childrenLoaded = false;
    }

    public enum DeleteReason {
        Delete,
        Cut,
        Move;

        public String getActionWordKey() {
            // Builds a lower-case resource key from the constant, so Delete gives "words.delete"
            // and Move gives "words.move".
            return "words." + this.name().toLowerCase();
        }
    }

    /**
     * Holds per-menu state in mutable fields, because one instance of each action is shared by all
     * nodes.
     */
    public abstract static class PopupAction extends BaseAction {

        @Nullable
        public List<AbstractNavTreeNode> selection;

        @Nullable
        protected AbstractNavTreeNode actionHandler;

        public PopupAction(String key, Icon icon) {
            super(key, icon);
        }

        public void setSelection(
                @Nonnull AbstractNavTreeNode source,
                @Nullable AbstractNavTreeNode actionHandler,
                @Nullable List<AbstractNavTreeNode> selection
        ) {
            // A missing handler or selection disables the action and clears both fields, so a
            // later click does nothing.
            if (actionHandler == null || selection == null) {
                setEnabled(false);
                this.actionHandler = null;
                this.selection = null;
            } else {
                // Enablement is derived before the new handler and selection are stored, so
                // deriveEnabled must work from its arguments alone.
                setEnabled(deriveEnabled(actionHandler, selection));
                this.actionHandler = actionHandler;
                this.selection = selection;
            }
        }

        protected boolean deriveEnabled(
                @Nonnull AbstractNavTreeNode actionHandler,
                @Nonnull List<AbstractNavTreeNode> selection
        ) {
            // Enabled by default
            return true;
        }
    }

    public void visitIfLoaded(Consumer<AbstractNavTreeNode> visitor) {
        // Never loads children, and visits children before the node itself (postorder). Unlike
        // performOnAllChildren, it includes the starting node.
        if (childrenLoaded && children != null && !children.isEmpty()) {
            children.forEach(c -> c.visitIfLoaded(visitor));
        }
        visitor.accept(this);
    }
}
