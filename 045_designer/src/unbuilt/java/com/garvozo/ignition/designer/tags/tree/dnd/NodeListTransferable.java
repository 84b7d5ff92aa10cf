/*
 * Packages selected tag-tree nodes for copy, cut or drag. The constructor turns the nodes into
 * browse infos and picks the offered flavors from the action and the node count. getTransferData
 * then serves the infos, their full paths, a JSON string or the single info, depending on the
 * flavor asked for. getAction lets the receiving side tell a move from a copy by whether the
 * cut-marker flavor is supported.
 */
package com.garvozo.ignition.designer.tags.tree.dnd;

import com.garvozo.ignition.client.tags.tree.node.BrowseTreeNode;
import com.garvozo.ignition.client.util.LocalObjectTransferable;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.tags.browsing.NodeBrowseInfo;
import com.garvozo.ignition.common.tags.model.TagPath;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.swing.TransferHandler;

public class NodeListTransferable implements Transferable {

    public static final DataFlavor FLAVOR_NODE_INFO_LIST = new DataFlavor(ListOfNodeBrowseInfo.class, null);
    /**
     * Shares its representation class with the plain info list, and getTransferData tells the two
     * apart by reference; offering this flavor is what marks a transfer as a cut.
     */
    public static final DataFlavor FLAVOR_NODE_INFO_LIST_FOR_CUT = new DataFlavor(ListOfNodeBrowseInfo.class, null);
    public static final DataFlavor FLAVOR_PATH_LIST = new DataFlavor(ListOfTagPath.class, null);

    private static final DataFlavor NODE_BROWSE_INFO_FLAVOR = LocalObjectTransferable.flavorForClass(NodeBrowseInfo.class);
    protected static final DataFlavor[] COPY_FLAVORS =
            new DataFlavor[]{FLAVOR_NODE_INFO_LIST, FLAVOR_PATH_LIST};

    protected static final DataFlavor[] CUT_FLAVORS =
            new DataFlavor[]{FLAVOR_NODE_INFO_LIST, FLAVOR_PATH_LIST, FLAVOR_NODE_INFO_LIST_FOR_CUT};

    protected List<NodeBrowseInfo> infos;
    protected List<TagPath> paths;
    protected int action;

    private JsonObject jsonRepresentation;
    private final List<DataFlavor> flavors;

    public NodeListTransferable(List<BrowseTreeNode> nodes, int action) {
        this.action = action;
        // Removes meta nodes from the caller's list in place, before anything else reads it.
        nodes.removeIf(BrowseTreeNode::isMetaNode);

        // Copied into a mutable list so the string and single-info flavors can be appended. For
        // example, a copy of one node offers four flavors: info list, path list, string and single
        // info.
        flavors = new ArrayList<>(Arrays.asList(action == TransferHandler.COPY ? COPY_FLAVORS : CUT_FLAVORS));

        infos = nodes.stream().filter(Objects::nonNull).map(BrowseTreeNode::getInfo).collect(Collectors.toList());

        // The JSON string form exists for any non-empty transfer, built as
        // {"type":"tags","payload":{"tags":[...]}}.
        if (!infos.isEmpty()) {
            Gson gson = new GsonBuilder().registerTypeAdapter(NodeBrowseInfo.class, new NodeBrowseInfo.GsonAdapter()).create();
            JsonObject payload = new JsonObject();
            payload.add("tags", gson.toJsonTree(infos));
            jsonRepresentation = new JsonObject();
            jsonRepresentation.addProperty("type", "tags");
            jsonRepresentation.add("payload", payload);
            flavors.add(DataFlavor.stringFlavor);
        }

        // The single-info flavor appears only for exactly one node, so a move of three nodes
        // offers the three cut flavors plus the string flavor.
        if (infos.size() == 1) {
            flavors.add(NODE_BROWSE_INFO_FLAVOR);
        }
    }

    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
        if (infos == null) {
            throw new IOException("No data available to transfer");
        }

        if (flavor == FLAVOR_NODE_INFO_LIST || flavor == FLAVOR_NODE_INFO_LIST_FOR_CUT) {
            return infos;
        } else if (flavor == FLAVOR_PATH_LIST) {
            if (paths == null) {
                // Full paths are computed on the first request and cached for later calls.
                paths = infos.stream().map(NodeBrowseInfo::getFullPath).collect(Collectors.toList());
            }
            return paths;
        } else if (jsonRepresentation != null && DataFlavor.stringFlavor.equals(flavor)) {
            return jsonRepresentation.toString();
        } else if (!infos.isEmpty() && NODE_BROWSE_INFO_FLAVOR.equals(flavor)) {
            return infos.get(0);
        } else {
            throw new UnsupportedFlavorException(flavor);
        }
    }

    public static int getAction(Transferable t) {
        // Any transferable that does not offer the cut-marker flavor is treated as a copy.
        return t.isDataFlavorSupported(FLAVOR_NODE_INFO_LIST_FOR_CUT) ? TransferHandler.MOVE : TransferHandler.COPY;
    }

    public DataFlavor[] getTransferDataFlavors() {
        return flavors.toArray(new DataFlavor[0]);
    }

    public boolean isDataFlavorSupported(DataFlavor flavor) {
        if (flavor == FLAVOR_NODE_INFO_LIST_FOR_CUT) {
            // Answers for the cut marker from the stored action alone, not from the flavor list.
            return action == TransferHandler.MOVE;
        }

        return flavors.contains(flavor);
    }

    /**
     * These interfaces serve only as representation classes for the flavors; the data returned is
     * the plain list built in the constructor.
     */
    public interface ListOfNodeBrowseInfo extends List<NodeBrowseInfo> {

    }

    public interface ListOfTagPath extends List<TagPath> {

    }
}
