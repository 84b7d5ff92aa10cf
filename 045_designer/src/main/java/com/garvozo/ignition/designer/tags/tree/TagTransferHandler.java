/*
 * Handles drag-and-drop, cut, copy and paste of tags within the Designer's tag browse tree, and
 * drops of OPC browse items onto that tree. Outgoing transfers go through createTransferable,
 * which rejects selections inside UDT instances, puts the selected tag paths on the tag manager's
 * clipboard and wraps the nodes in a NodeListTransferable. Incoming drops pass through
 * canPerformAction for highlighting and then executeDrop. executeDrop checks the target, asks the
 * user how to treat OPC items dropped under _types_, and hands the work to a background task run
 * by ClientProgressManager. TagPasteTask pastes the tag manager's clipboard into a destination,
 * and OpcImportTask imports OPC browse elements while polling so the user can cancel.
 */
package com.garvozo.ignition.designer.tags.tree;

import com.google.common.collect.Lists;
import com.garvozo.ignition.client.gateway_interface.GatewayConnectionManager;
import com.garvozo.ignition.client.tags.tree.node.BrowseTreeNode;
import com.garvozo.ignition.client.tags.tree.node.FolderNode;
import com.garvozo.ignition.client.tags.tree.node.InfoNode;
import com.garvozo.ignition.client.tags.tree.node.TagProviderNode;
import com.garvozo.ignition.client.tags.tree.node.TagTreeNode;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.client.util.gui.progress.AsyncClientTask;
import com.garvozo.ignition.client.util.gui.progress.ClientProgressManager;
import com.garvozo.ignition.client.util.gui.tree.AbstractTreeTransferHandler;
import com.garvozo.ignition.client.util.gui.tree.AutoscrollingJTree;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.TagPathUtils;
import com.garvozo.ignition.common.gui.progress.TaskProgressListener;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.opc.BrowseElement;
import com.garvozo.ignition.common.tags.browsing.NodeBrowseInfo;
import com.garvozo.ignition.common.tags.config.BasicTagConfigurationModel;
import com.garvozo.ignition.common.tags.config.CollisionPolicy;
import com.garvozo.ignition.common.tags.model.SecurityContext;
import com.garvozo.ignition.common.tags.config.types.TagObjectType;
import com.garvozo.ignition.common.tags.model.TagConstants;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.util.Futures;
import com.garvozo.ignition.common.util.NameUtil;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.sqltags.opcbrowser.OPCItemTransferable;
import com.garvozo.ignition.designer.sqltags.opcbrowser.OPCItemType;
import com.garvozo.ignition.designer.sqltags.opcbrowser.OPCTreeNode;
import com.garvozo.ignition.designer.tags.tree.dnd.NodeListTransferable;
import com.garvozo.ignition.designer.tags.util.TagUtilities;

import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.TransferHandler;
import javax.swing.tree.TreePath;

public class TagTransferHandler extends AbstractTreeTransferHandler {

    /**
     * Number of tags an OPC import would create at which confirmImportThreshold asks the user
     * first. The comparison is >=, so exactly 1000 tags already brings up the prompt.
     */
    static final int TAG_IMPORT_CONFIRM_THRESHHOLD = 1000;

    /**
     * Supplies the frame, tag manager and OPC browser used by the drop, paste and import paths.
     */
    DesignerContext context;
    public TagTransferHandler(AutoscrollingJTree tree, DesignerContext context) {
        // Registers copy, move and link as the drag actions this handler supports.
        super(tree, DnDConstants.ACTION_COPY_OR_MOVE | DnDConstants.ACTION_LINK, true);
        this.context = context;
    }

    /**
     * Decides whether the transferable may land on parentTreePath and starts the matching
     * background task, returning true when the drop is accepted. Tag node lists become a
     * TagPasteTask (copy or move), and OPC items become an OpcImportTask, possibly after a new UDT
     * type is created. The unchecked casts on getTransferData are why the warning is suppressed.
     */
    @SuppressWarnings("unchecked")
    protected boolean executeDrop(AutoscrollingJTree tree, Transferable transferable, TreePath parentTreePath, int action) {
        // The highlight drawn by canPerformAction is removed first, so it disappears on every
        // return path, including the early rejections below.
        clearHighlight();

        if (parentTreePath == null) {
            return false;
        }

        BrowseTreeNode dropNode = (BrowseTreeNode) parentTreePath.getLastPathComponent();

        // Don't allow drops onto "/" node
        if (dropNode.isMetaNode()) {
            return false;
        }

        // Don't allow drops onto specified local, remote, and UDT definition node, unless they are for nodes within
        // their own folder.
        BrowseTreeNode baseNode = TagUtilities.getBaseNode(dropNode);

        // The drop node must be the same path as the base node TagUtilities.getBaseNode returns
        // for it; any node whose path differs from that base is refused.
        if (!dropNode.getTagPath().equals(baseNode.getTagPath())) {
            return false;
        }

        // Checked once here because it drives both the dialog below and the later choice between
        // the node-list and OPC branches.
        boolean opcFlavor = transferable.isDataFlavorSupported(OPCItemTransferable.OPC_TREENODE_DATAFLAVOR);

        TagPath dest = dropNode.getTagPath();
        boolean makeType = false;
        boolean addToType = false;

        // OPC items dropped under the type definitions path need a user decision: build a new UDT,
        // add to an existing one, or create plain tags in the provider instead.
        boolean destTypePath = TagConstants.isTypePath(dest);
        if (opcFlavor && destTypePath) {
            if (isFolder(dropNode)) {
                // drop on folder in _types_ left tree
                int ret = JOptionPane.showOptionDialog(context.getFrame(), BundleUtil.get().getString("tags.udt.droppedOpc.folderMessage"),
                        BundleUtil.get().getString("tags.udt.droppedOpc.title"), JOptionPane.YES_NO_OPTION,
                        JOptionPane.QUESTION_MESSAGE, null, new String[]{"Create Type", "Create Tags", "Cancel"}, null);
                // showOptionDialog returns the index of the clicked button. With these three
                // labels, YES_OPTION (0) is "Create Type", NO_OPTION (1) is "Create Tags", and 2
                // ("Cancel") or -1 for a closed dialog reaches default and refuses the drop.
                switch (ret) {
                    case JOptionPane.NO_OPTION:
                        // "Create Tags" retargets the drop to the nearest TagProviderNode
                        // ancestor, so dest becomes that provider's path instead of a location
                        // under _types_.
                        dropNode = getSourceNode(dropNode);
                        dest = dropNode.getTagPath();
                        break;
                    case JOptionPane.YES_OPTION:
                        makeType = true;
                        break;
                    default:
                        return false;
                }
            } else {
                int ret = JOptionPane.showOptionDialog(context.getFrame(), BundleUtil.get().getString("tags.udt.droppedOpc.leafMessage"),
                        BundleUtil.get().getString("tags.udt.droppedOpc.title"), JOptionPane.YES_NO_OPTION,
                        JOptionPane.QUESTION_MESSAGE, null, new String[]{"Create Type", "Add To Type", "Create Tags", "Cancel"}, null);
                // With four labels, index 0 is "Create Type", 1 is "Add To Type" and 2 is "Create
                // Tags". Index 3 ("Cancel") or -1 for a closed dialog goes to default. "Add To
                // Type" leaves dropNode and dest unchanged, so the import below targets the leaf's
                // own type path.
                switch (ret) {
                    case JOptionPane.YES_OPTION:
                        makeType = true;
                        break;
                    case 1:
                        addToType = true;
                        break;
                    case 2: // Create Tags
                        dropNode = getSourceNode(dropNode);
                        dest = dropNode.getTagPath();
                        break;
                    default:
                        return false;
                }
            }
        }

        // Outside the type tree, a drop onto a non-folder InfoNode targets its parent. For
        // example, dropping onto a tag at Area/Motor1 gives dest Area, so the new items become
        // siblings of Motor1. A path with no components is skipped because it has no parent to
        // move to.
        if (!destTypePath && dest != null && dest.getPathLength() > 0) {
            if (dropNode instanceof InfoNode && dropNode.getTagType() != TagObjectType.Folder) {
                // If dropNode is a tag, we gotta drop on the parent node to avoid dropping into a type hierarchy
                dest = dest.getParentPath();
            }
        }

        // The pasted content itself comes from the tag manager's clipboard, which was filled when
        // the transferable was created. The paths read here are used only for validation and for
        // the same-folder check.
        if (transferable.isDataFlavorSupported(NodeListTransferable.FLAVOR_NODE_INFO_LIST)) {
            try {
                List<TagPath> paths;
                // A transferable that offers the path list flavor is used as is and skips
                // validateDataTypesDrop. Only the node info list goes through the UDT definition
                // checks.
                if (transferable.isDataFlavorSupported(NodeListTransferable.FLAVOR_PATH_LIST)) {
                    paths = (List<TagPath>) transferable.getTransferData(NodeListTransferable.FLAVOR_PATH_LIST);
                } else {
                    List<NodeBrowseInfo> nodes = (List<NodeBrowseInfo>) transferable.getTransferData(NodeListTransferable.FLAVOR_NODE_INFO_LIST);

                    TagPath dropPath = dropNode.getTagPath();

                    if (!validateDataTypesDrop(nodes, dropPath)) {
                        return false;
                    }

                    // Node infos are reduced to full paths, so both branches feed the same checks
                    // below.
                    paths = nodes.stream()
                            .map(NodeBrowseInfo::getFullPath)
                            .collect(Collectors.toList());
                }

                // Dragging the _types_ root itself is refused. Only a path whose partial string is
                // exactly "_types_" matches, not items beneath it.
                boolean itemIsUdtRoot = paths.stream()
                        .anyMatch(path -> "_types_".equals(path.toStringPartial()));

                if (itemIsUdtRoot) {
                    return false;
                }

                // A copy starts its paste without the same-folder check that a move gets.
                if (action == TransferHandler.COPY) {

                    ClientProgressManager.getInstance().runTask(new TagPasteTask(context, dest, true));

                    return true;
                }
                else if (action == TransferHandler.MOVE) {
                    // the move may be in the same folder - if so, do nothing
                    boolean ignore = !paths.isEmpty() &&
                        (Objects.equals(dest, paths.get(0)) || Objects.equals(dest, paths.get(0).getParentPath()));

                    // Because of the short-circuit, confirmMove runs only when the move is not
                    // ignored, so a same-folder move never shows a dialog. Declining the dialog
                    // also returns false.
                    if (!ignore && confirmMove()) {
                        ClientProgressManager.getInstance().runTask(new TagPasteTask(context, dest, false));

                        return true;
                    }
                    else {
                        return false;
                    }
                }
                else if (action == TransferHandler.LINK) {
                    return true;
                }

                return true;

			} catch (Exception e) {
			    // Any failure while reading the transfer data or starting the task is shown to the
			    // user, and the drop reports failure.
			    ErrorUtil.showError(e);
			    return false;
			}
        }
        else if (opcFlavor) {
			try {

				List<OPCTreeNode> items = (List<OPCTreeNode>) transferable.getTransferData(OPCItemTransferable.OPC_TREENODE_DATAFLAVOR);
                if (items == null || items.isEmpty()) {
                    //true indicates that the import was "successful" even if nothing was added.
                    return true;
                }

                OpcImportTask task;
                if (makeType) {
                    // A single dropped branch with "Create Type" names the new type after the OPC
                    // folder and fills it with the folder's direct children from a fresh browse.
                    // Any other selection gets the default type name and the selected items
                    // themselves.
                    if(items.size() == 1 && items.get(0).getItemType() == OPCItemType.BRANCH){
                        // create type from folder
                        OPCTreeNode folder = items.get(0);
                        // createNewType blocks until the gateway has saved the type, so dest is an
                        // existing type path before the import task is built.
                        dest = createNewType(dropNode, folder.getBrowseElement().getItemName());

                        List<BrowseElement> elems = getChildElements(folder);
                        if (elems.isEmpty()) {
                            // A folder with no children, or a failed browse that getChildElements
                            // reported and turned into an empty list, leaves the new type empty
                            // and reports success.
                            return true;
                        }

                        task = new OpcImportTask(context, dest, elems);
                    } else {
                        // create new type from selected leaves
                        dest = createNewType(dropNode, null);

                        task = new OpcImportTask(context, dest, OpcImportTask.toElems(items));
                    }
                } else {
                    // import the selected items into the destination path
                    task = new OpcImportTask(context, dest, OpcImportTask.toElems(items));
                }

                // If the user declines the size prompt, the gateway is sent the same destination
                // and elements through cancelImport, and the drop reports failure.
                if (!confirmImportThreshold(dest, task)) {
                    cancelImport(dest, task);
                    return false;
                } else {
                    // The import runs in the background, and OpcImportTask reports its own
                    // failures rather than this method.
                    ClientProgressManager.getInstance().runTask(task);
                }

                return true;
			} catch (Exception e) {
				// Unlike the node-list branch, this error path falls through to the final return
				// false.
				ErrorUtil.showError(e);
			}
		}

        // Reached when neither supported flavor is offered, or after an exception in the OPC
        // branch.
        return false;
    }

    /**
     * Maps the confirm dialog's answer to true or false. A null or false answer, such as from a
     * closed dialog, counts as declined, so the Boolean returned is never null.
     */
    private Boolean confirmMove()
    {
        Boolean confirmation = ErrorUtil.showConfirm(BundleUtil.i18n("Designer.Actions.TagMoveConfirmation"), BundleUtil.i18n("words.confirm"));
        if (Boolean.TRUE.equals(confirmation))
            return true;
        else {
            return false;
        }
    }

    /**
     * Applies UDT placement rules to a node-list drop. Definitions may go only inside _types_ and
     * not onto another definition. Ordinary tags may go anywhere outside _types_, or inside it
     * only onto a definition. For example, dragging a plain tag onto a _types_ subfolder that is
     * not itself a definition returns false.
     */
    private boolean validateDataTypesDrop(List<NodeBrowseInfo> nodes, TagPath dropPath) {
        // Check if we are dealing with UDT definitions (dragging a folder or leaf beneath the _types_ folder)
        boolean dropContainsDefinitions = nodes
                .stream()
                .map(NodeBrowseInfo::getObjectType)
                .anyMatch(type -> type.equals(TagObjectType.UdtType));

        // Check if the drop path is a UDT definition
        boolean droppingOnDefinition = context.getTagManager().getTypeDefinition(dropPath) != null;

        // Check if drop path is beneath _types_ folder.
        boolean droppingInsideTypes = false;
        String pathComponent;
        try {
            // An empty drop path has no first component. The exception becomes an empty string,
            // which the check below reads as outside _types_.
            pathComponent = dropPath.getPathComponent(0);
        } catch (IndexOutOfBoundsException ignored) {
            pathComponent = "";
        }

        if (pathComponent.equals("_types_")) {
            droppingInsideTypes = true;
        }

        // If we are trying to paste a UDT definition:
        //  If we are dropping on a definition, abort. Only allow this if we are dropping inside the _types_ folder.
        if (dropContainsDefinitions) {
            return !droppingOnDefinition && droppingInsideTypes;
        }

        // If any other paste: inside the _types_ folder, only allow dropping on a UDT definition
        else {
            return !droppingInsideTypes || droppingOnDefinition;
        }
    }

    /**
     * Creates an empty UDT definition directly under the types root and returns its path; a null
     * name means the localized default name. The name is sanitized and made unique against the
     * children of the _types_ node above dropNode. With CollisionPolicy.Abort and the awaited
     * future, any save failure is thrown from get and reaches executeDrop's handler.
     */
    private TagPath createNewType(BrowseTreeNode dropNode, String name) throws Exception {
        if (name == null) {
            name = BundleUtil.i18n("tags.NewDataType.DefaultName");
        }

        // UDT Type
        BasicTagConfigurationModel model = BasicTagConfigurationModel.newTag(TagConstants.UDT_ROOT_PATH);
        model.setType(TagObjectType.UdtType);

        model.setName(makeUnique(dropNode, TagPathUtils.sanitizeName(name)));

        // The save is asynchronous; its future is awaited so the returned path exists before the
        // import task starts.
        this.context.getTagManager().saveTagConfigsAsync(
                Collections.singletonList(model.getLocalConfiguration()), CollisionPolicy.Abort,
                SecurityContext.emptyContext()).get();

        // Built from the model's final name, so the path matches what was saved even when
        // makeUnique changed the requested name.
        return TagConstants.UDT_ROOT_PATH.getChildPath(model.getName());
    }

    /**
     * Comparison is in lower case, so "Pump" collides with an existing "pump". NameUtil.nextName
     * keeps proposing candidates from origName until the predicate reports no match. With no
     * _types_ ancestor the name list is empty, so no candidate counts as taken.
     */
    private String makeUnique(BrowseTreeNode node, String origName) {
        // get the _types_ node
        List<BrowseTreeNode> childNodes = Collections.emptyList();
        node = getTypesNode(node);
        if (node != null) {
            // children() returns a raw Enumeration, so it is cast through the raw type to
            // BrowseTreeNode elements for Collections.list to copy.
            childNodes = Collections.list((Enumeration<BrowseTreeNode>) (Enumeration) node.children());
        }

        // get the folder's children names
        List<String> childNames = childNodes
                .stream()
                .map(n -> n.getName().toLowerCase()).collect(Collectors.toList());

        // for each version of the desired name, check for collision until we find a name not in use
        return NameUtil.nextName(origName, value -> childNames.contains(value.toLowerCase()));
    }

    /**
     * Walks up from node, including node itself, and returns the first node that
     * TagProviderNode.isTypesFolderNode accepts, or null if the parent chain ends first.
     */
    protected BrowseTreeNode getTypesNode(BrowseTreeNode node) {
        while (node != null) {
            if(TagProviderNode.isTypesFolderNode(node)) {
                return node;
            }
            node = node.getParent();
        }

        return null;
    }

    /**
     * Browses one level below an OPC branch through the Designer's OPC browser. A null browse
     * result or a failure yields an empty list, with the failure shown to the user, so callers
     * never receive null.
     */
    private List<BrowseElement> getChildElements(OPCTreeNode node) {
        List<BrowseElement> children = null;
        try {
            Collection<BrowseElement> br = context.getOPCBrowser().getBrowser().browse(node.getBrowseElement());
            children = br == null ? Collections.emptyList() : new ArrayList<>(br);
        } catch (Exception e) {
            ErrorUtil.showError(e);
        }

        return children == null ? Collections.emptyList() : children;
    }

    /**
     * Asks the gateway over RPC how many tags importing these elements into dest would create,
     * using Rename as the collision policy, and prompts only when the count reaches the threshold.
     * For example, 999 proceeds silently, while 1000 shows the dialog with the count formatted
     * into the message. RPC or cast failures propagate to executeDrop's handler.
     */
    private boolean confirmImportThreshold(TagPath dest, OpcImportTask task) throws Exception{
        int count = Integer.class.cast(
                GatewayConnectionManager.getInstance().getGatewayInterface().invoke("TagProviderRpc.getImportOpcCount",
                        new Serializable[] {dest, CollisionPolicy.Rename, Lists.newArrayList(task.getElems())} ));

        if (count >= TAG_IMPORT_CONFIRM_THRESHHOLD) {
            String msg = BundleUtil.get().getString("Designer.Actions.TagImportConfirmation");
            String title = BundleUtil.get().getString("Designer.Actions.TagImportTitle");
            int result = JOptionPane.showConfirmDialog(null, String.format(msg, count), title, JOptionPane.OK_CANCEL_OPTION);
            // Only OK goes ahead; Cancel or closing the dialog aborts.
            return result == JOptionPane.OK_OPTION;
        }

        return true;
    }

    /**
     * Sends the declined destination and element list to the gateway's cancel call, with the same
     * arguments as the count request except for the Ignore collision policy.
     */
    private void cancelImport(TagPath dest, OpcImportTask task) throws Exception{
        GatewayConnectionManager.getInstance().getGatewayInterface().invoke("TagProviderRpc.cancelOpcImport",
                new Serializable[] {dest, CollisionPolicy.Ignore, Lists.newArrayList(task.getElems())});
    }

    private boolean isFolder(BrowseTreeNode dropNode) {
        return dropNode != null && (dropNode instanceof InfoNode) && dropNode.getTagType() == TagObjectType.Folder;
    }

    /**
     * Returns the nearest TagProviderNode at or above dropNode, or null when the parent chain
     * holds none.
     */
    @Nullable
    private BrowseTreeNode getSourceNode(BrowseTreeNode dropNode) {
        while (dropNode != null && !(dropNode instanceof TagProviderNode)) {
            dropNode = dropNode.getParent();
        }

        return dropNode;
    }

    /**
     * Move is offered only if every selected node is a BrowseTreeNode that is neither a provider
     * nor the _types_ folder and has delete rights. If any node fails, only copy and link are
     * offered. A null array offers nothing, while an empty array leaves good true and offers all
     * three actions.
     */
    public int getSourceActions(TreePath[] paths) {
        if (paths == null) {
            return TransferHandler.NONE;
        }
        boolean good = true;

        for (TreePath path : paths) {
            Object last = path.getLastPathComponent();
            good &= last instanceof BrowseTreeNode && (!(last instanceof TagProviderNode)) && !TagProviderNode.isTypesFolderNode((BrowseTreeNode) last) &&
                    ((BrowseTreeNode) last).getEditRights().canDelete();
        }
        return good ? DnDConstants.ACTION_COPY_OR_MOVE | DnDConstants.ACTION_LINK : TransferHandler.COPY | DnDConstants.ACTION_LINK;
    }

    /**
     * A drag starts only when the selection is non-empty and every last path component passes
     * isTagNode, so one non-tag node blocks the whole drag.
     */
    protected boolean canStartDrag(TreePath[] paths) {
        if (paths == null || paths.length <1) {
            return false;
        }

        boolean good = true;
        for (TreePath path : paths) {
            Object last = path.getLastPathComponent();
            good &= isTagNode(last);
        }
        return good;
    }

    /**
     * Whether the tree node is a tag node that may be dragged.
     */
    protected boolean isTagNode(Object node) {
        return node instanceof TagTreeNode;
    }

    /**
     * Builds the transferable through createTransferable(comp, int), so cut and copy fill the tag
     * manager's clipboard with the action narrowed to what getSourceActions allows. Each path
     * calls exportDone once: with the action on success, or with NONE when nothing could be
     * exported or the clipboard threw, in which case the exception is rethrown afterwards.
     */
    public void exportToClipboard(JComponent comp, Clipboard clip, int action) throws IllegalStateException {
        int clipboardAction = getSourceActions(comp) & action;

        if (clipboardAction != NONE) {
            Transferable t = createTransferable(comp, clipboardAction);
            if (t != null) {
                try {
                    clip.setContents(t, null);
                    exportDone(comp, t, clipboardAction);
                    return;
                } catch (IllegalStateException ise) {
                    exportDone(comp, t, NONE);
                    throw ise;
                }
            }
        }
        exportDone(comp, null, NONE);
    }

    /**
     * Drag transfers are always built as moves and do not run the UDT instance check. The non-drag
     * form becomes a copy through the action-based overload, which does run that check.
     */
    public Transferable createTransferable(JComponent c, boolean drag) {
        final TreePath[] paths = tree.getSelectionPaths();

        if (paths == null || paths.length < 1) {
            return null;
        }

        if (drag) {
            return createTransferableForDrag(paths);
        }
        // Copy Action
        else {
            return createTransferable(c, TransferHandler.COPY);
        }
    }

    public Transferable createTransferable(JComponent c, int action) {
        final TreePath[] paths = tree.getSelectionPaths();

        if (paths == null || paths.length < 1) {
            return null;
        }

        // Any selected tag inside a UDT instance cancels the whole cut or copy, and the null
        // return keeps anything from reaching the clipboard.
        for (TreePath path : paths) {
            Object obj = path.getLastPathComponent();
            if(obj instanceof TagTreeNode) {
                if(isInUdtInstance((TagTreeNode) obj)) {
                    return null;
                }
            }
        }

        return createTransferableForCutCopy(paths, action);
    }

    /**
     * Walks every ancestor, not just the parent, so a tag in a subfolder of an instance is also
     * caught. Only FolderNode ancestors have their tag type tested.
     */
    private boolean isInUdtInstance(TagTreeNode obj) {
        BrowseTreeNode parent = obj.getParent();
        while(parent != null) {
            if(parent instanceof FolderNode) {
                if(TagObjectType.UdtInstance.equals(parent.getTagType())){
                    return true;
                }
            }
            parent = parent.getParent();
        }
        return false;
    }

    /**
     * Before the NodeListTransferable is returned, the tag manager's clipboard receives the
     * selected tag paths, flagged as a cut when action is MOVE; this is what TagPasteTask later
     * pastes. Any failure shows an error and returns null, which cancels the transfer.
     */
    protected Transferable createTransferableForCutCopy(final TreePath[] paths, int action) {
        java.util.List<BrowseTreeNode> nodes = new ArrayList<>(paths.length);
        for (TreePath path : paths) {
            nodes.add((BrowseTreeNode) path.getLastPathComponent());
        }
        try {
            List<TagPath> tagPaths = nodes.stream().map(BrowseTreeNode::getTagPath).collect(Collectors.toList());

            boolean cutAction = action == TransferHandler.MOVE;
            context.getTagManager().copyTagsToClipboard(tagPaths, cutAction);

            return new NodeListTransferable(nodes, action);
        } catch (Exception e) {
            ErrorUtil.showError(e);
            return null;
        }
    }

    protected Transferable createTransferableForDrag(TreePath[] paths) {
        return createTransferableForCutCopy(paths, TransferHandler.MOVE);
    }

    /**
     * The overload without an action treats the transfer as a copy.
     */
    protected Transferable createTransferableForCutCopy(TreePath[] paths) {
        return createTransferableForCutCopy(paths, TransferHandler.COPY);
    }

    /**
     * Called while a drag hovers. It highlights the hovered path and accepts when a supported
     * flavor is offered and the nearest provider ancestor grants create rights, or clears the
     * highlight when no path is under the cursor. Tag and non-tag nodes are accepted alike, and
     * executeDrop applies the finer target checks.
     */
    protected boolean canPerformAction(AutoscrollingJTree target, List<DataFlavor> flavors, int action, Point location, TreePath pathTarget) {
        if (pathTarget == null) {
            clearHighlight();
            return false;
        } else {
            drawHighlight(pathTarget);

            boolean ret = false;
            if (isAcceptableDropFlavor(flavors)) {
                BrowseTreeNode node = (BrowseTreeNode) pathTarget.getLastPathComponent();
                TagProviderNode provNode = findProviderParent(node);
                if (provNode != null && provNode.getEditRights().canCreate()) {
                    if (node instanceof TagTreeNode) {
                        ret = true;
                    } else {
                        ret = true;
                    }
                }
            }
            return ret;
        }
    }

    /**
     * Recursive walk up the parent chain that returns null for a node outside any provider.
     */
    private TagProviderNode findProviderParent(BrowseTreeNode node) {
        if (node == null)
            return null;
        else if (node instanceof TagProviderNode)
            return (TagProviderNode)node;
        else
            return findProviderParent(node.getParent());
    }

    public boolean isAcceptableDropFlavor(List<DataFlavor> flavors) {
        for (DataFlavor flavor : flavors) {
            // Identity comparison: the flavor must be the very DataFlavor instance held in one of
            // the two constants, not merely an equal one.
            if (flavor == NodeListTransferable.FLAVOR_NODE_INFO_LIST ||
                flavor == OPCItemTransferable.OPC_TREENODE_DATAFLAVOR) {

                return true;
            }
        }

        return false;
    }

    /**
     * A clipboard paste uses the tree's current selection as the drop location, with the action
     * read from the transferable by NodeListTransferable.getAction. With no selection, nothing is
     * pasted.
     */
    public boolean importData(JComponent comp, Transferable t) {
        TreePath selectedPath = tree.getSelectionPath();

        if (selectedPath != null) {
            return executeDrop(tree, t, selectedPath, NodeListTransferable.getAction(t));
        } else {
            return false;
        }
    }

    /**
     * Pastes the tag manager's clipboard into destination and blocks until the paste future
     * completes. The copy flag affects only the title and whether the system clipboard is cleared
     * afterwards.
     */
    public static class TagPasteTask implements AsyncClientTask {
        private DesignerContext context;
        private TagPath destination;
        private boolean copy;

        TagPasteTask(DesignerContext context, TagPath destination, boolean copy) {
            this.context = context;
            this.destination = destination;
            this.copy = copy;
        }

        @Override
        public String getTaskTitle() {
            // Looks up the "Copy" or "Cut" variant of the task title key through the lenient
            // getter.
            return BundleUtil.get().getStringLenient("Designer.Tasks.Tags." + (copy ? "Copy" : "Cut"));
        }

        @Override
        public boolean canCancel() {
            // The paste is awaited in full and cannot be cancelled from the progress dialog.
            return false;
        }

        @Override
        public void run(TaskProgressListener progressListener) throws Exception {
            Futures.getSafe(this.context.getTagManager().pasteFromClipboard(destination));

            if(!copy) {
                // Need to clear the clipboard so that tag objects aren't duplicated from a second paste.
                Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(""), null);
            }
        }
    }

    /**
     * Imports a list of OPC browse elements as tags under folderPath through the tag manager. The
     * same list, read through getElems, also feeds confirmImportThreshold and cancelImport before
     * the task runs.
     */
    public static class OpcImportTask implements AsyncClientTask {

        DesignerContext context;
        TagPath folderPath;
        List<BrowseElement> elems;

        public OpcImportTask(DesignerContext context,
                             TagPath folderPath,
                             List<BrowseElement> elems) {
            this.context = context;
            this.folderPath = folderPath;
            this.elems = elems;
        }

        /**
         * Extracts the browse element from each node in list order; an empty list gives an empty
         * result.
         */
        public static List<BrowseElement> toElems(List<OPCTreeNode> nodes) {
            List<BrowseElement> elems = Lists.newArrayList();
            for (OPCTreeNode tn : nodes)
                elems.add(tn.getBrowseElement());
            return elems;
        }

        public String getTaskTitle() {
            return BundleUtil.get().getStringLenient("tasks.ImportingOPCTags.Title");
        }

        public boolean canCancel() {
            return true;
        }

        public List<BrowseElement> getElems() {
            return elems;
        }

        @Override
        public void run(TaskProgressListener progressListener) throws Exception {
            // Subclasses can refuse the import by overriding canManagerAccept; in this class it
            // returns true.
            if (!canManagerAccept()) {
                throw new Exception(BundleUtil.get().getStringLenient("tasks.ImportingOPCTags.ProviderAddError"));
            }

            progressListener.setIndeterminate(true);
            progressListener.setNote("Importing items...");

            CompletableFuture<QualityCode> cf = this.context.getTagManager().importTagDataSourcesAsync(folderPath, elems);

            QualityCode res = null;
            // Polls in one-second slices instead of a plain get, so a user cancel is noticed
            // within about a second. Cancelling only ends this wait loop.
            while (!cf.isDone() && !progressListener.isCanceled()) {
                try {
                    res = cf.get(1, TimeUnit.SECONDS);
                } catch (TimeoutException ignored) {
                    // still running; poll again so cancellation is noticed
                }
            }
            // Covers a future that completed just as a timed get ran out, leaving res null. If the
            // user cancelled while the import was still running, res stays null and nothing is
            // reported.
            if (res == null && cf.isDone()) {
                res = cf.get();
            }

            // Only a completed, non-good quality is reported; an exception thrown by the future
            // propagates from get.
            if (res != null && res.isGood() == false) {
                ErrorUtil.showError(String.format("Result from import: %s", res));
            }
        }

        /**
         * Always permits the import in this class.
         */
        protected boolean canManagerAccept() {
            return true;
        }
    }

}
