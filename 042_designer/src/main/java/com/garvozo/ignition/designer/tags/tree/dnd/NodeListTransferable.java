/*
 * Packages tag-tree nodes for clipboard and drag-and-drop transfers. The node constructor drops
 * meta nodes and keeps each node's browse info. It then chooses the flavors to offer from the
 * action: node-info and path lists for a copy, plus a cut marker otherwise. A JSON text flavor is
 * added when any info exists, and a single-info flavor when exactly one does. getTransferData
 * serves those flavors, deriving and caching paths from the infos on first request, while
 * createPathCopy builds a path-only instance that has no infos.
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
import java.awt.dnd.DnDConstants;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * Holds a list of origin tree nodes for tags and folders that a transferable action should occur on.
 */
public class NodeListTransferable implements Transferable {

    /**
     * Gives DataFlavor a distinct representation class for a list of browse infos, since a generic
     * List<NodeBrowseInfo> has no class of its own.
     */
    public interface ListOfNodeBrowseInfo extends List<NodeBrowseInfo> {}

    public interface ListOfTagPath extends List<TagPath> {}

    public static final DataFlavor FLAVOR_NODE_INFO_LIST = new DataFlavor(ListOfNodeBrowseInfo.class, null);
    /**
     * Built from the same class as FLAVOR_NODE_INFO_LIST, so this class tells the two apart by
     * reference (==) rather than by equals.
     */
    public static final DataFlavor FLAVOR_NODE_INFO_LIST_FOR_CUT =
        new DataFlavor(ListOfNodeBrowseInfo.class, null);
    public static final DataFlavor FLAVOR_PATH_LIST = new DataFlavor(ListOfTagPath.class, null);

    private static final DataFlavor NODE_BROWSE_INFO_FLAVOR = LocalObjectTransferable.flavorForClass(NodeBrowseInfo.class);

    protected static final DataFlavor[] COPY_FLAVORS = {FLAVOR_NODE_INFO_LIST, FLAVOR_PATH_LIST};
    /**
     * Adds the cut marker flavor that getAction looks for.
     */
    protected static final DataFlavor[] CUT_FLAVORS = {FLAVOR_NODE_INFO_LIST,
                                                        FLAVOR_PATH_LIST, FLAVOR_NODE_INFO_LIST_FOR_CUT};

    protected List<NodeBrowseInfo> infos;
    protected List<TagPath> paths;
    protected int action;
    private JsonObject jsonRepresentation;
    private final List<DataFlavor> flavors;

    // Only called via create path copy
    private NodeListTransferable(int action, List<TagPath> paths) {
        // Leaves infos null, so a request for any flavor other than FLAVOR_PATH_LIST ends in
        // checkInfos with an IOException.
        this.action = action;
        this.flavors = List.of(FLAVOR_PATH_LIST);
        this.paths = paths;
    }

    public NodeListTransferable(List<BrowseTreeNode> nodes, int action) {
        this.action = action;

        // does not do anything for metanodes
        nodes.removeIf(BrowseTreeNode::isMetaNode);

        // Any action other than ACTION_COPY, such as move or copy-or-move, gets the cut list; it
        // is copied into an ArrayList because string and single-info flavors may be appended
        // below.
        this.flavors = new ArrayList<>(Arrays.asList(action == DnDConstants.ACTION_COPY ?
            COPY_FLAVORS : CUT_FLAVORS));

        // The caller's list has already lost its meta nodes here, because removeIf changed it in
        // place.
        infos = nodes
            .stream()
            .filter(Objects::nonNull)
            .map(BrowseTreeNode::getInfo).collect(Collectors.toList());

        //
        // Build the JSON representation in the event we are pasting in a JSON-based text format
        //

        if (!infos.isEmpty()) {

            Gson gson = new GsonBuilder()
                .registerTypeAdapter(NodeBrowseInfo.class, new NodeBrowseInfo.GsonAdapter())
                .create();

            JsonObject payload = new JsonObject();
            // Produces {type: tags, payload: {tags: [...]}}, with each info serialized by
            // NodeBrowseInfo.GsonAdapter.
            payload.add("tags", gson.toJsonTree(infos));
            jsonRepresentation = new JsonObject();
            jsonRepresentation.addProperty("type", "tags");
            jsonRepresentation.add("payload", payload);

            flavors.add(DataFlavor.stringFlavor);
        }

        // Example: one tag with ACTION_COPY offers node-info list, path list, string and this
        // single-info flavor; two tags stop at the string flavor.
        if (infos.size() == 1) {
            // Pure JVM flavor for a single node
            flavors.add(NODE_BROWSE_INFO_FLAVOR);
        }
    }

    /**
     * Grab the data, lazy generating the paths needed if this is a path-only flavor
     */
    @Override
    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {

        if (flavor == FLAVOR_PATH_LIST) {
            // Paths are built once from each info's full path and then cached; a path-copy
            // instance already has them and never reaches checkInfos.
            if (paths == null) {
                checkInfos();

                paths = infos
                    .stream()
                    .map(NodeBrowseInfo::getFullPath)
                    .collect(Collectors.toList());
            }

            return paths;
        }

        checkInfos();

        // Reference comparison; a FOR_CUT request returns the same list as the plain node-info
        // flavor.
        if (flavor == FLAVOR_NODE_INFO_LIST || flavor == FLAVOR_NODE_INFO_LIST_FOR_CUT) {
            return infos;
        } else if (jsonRepresentation != null && DataFlavor.stringFlavor.equals(flavor)) {
            return jsonRepresentation.toString();
        } else if (!infos.isEmpty() && NODE_BROWSE_INFO_FLAVOR.equals(flavor)) {
            return infos.get(0);
        } else {
            throw new java.awt.datatransfer.UnsupportedFlavorException(flavor);
        }
    }

    private void checkInfos() throws IOException {
        if (infos == null) {
            throw new IOException("No data available to transfer");
        }
    }

    public static int getAction(Transferable t) {
        // An instance built with ACTION_MOVE answers MOVE; copy, copy-or-move and path-copy
        // instances answer COPY, because isDataFlavorSupported reports the cut flavor only for
        // ACTION_MOVE.
        return t.isDataFlavorSupported(FLAVOR_NODE_INFO_LIST_FOR_CUT) ?
            DnDConstants.ACTION_MOVE : DnDConstants.ACTION_COPY;
    }

    @Override
    public DataFlavor[] getTransferDataFlavors() {
        return flavors.toArray(new DataFlavor[]{});
    }

    @Override
    public boolean isDataFlavorSupported(DataFlavor flavor) {
        // Checked before the list lookup because the cut flavor is listed for every non-copy
        // action but counts as supported only for a move.
        if (flavor == FLAVOR_NODE_INFO_LIST_FOR_CUT) {
            return action == DnDConstants.ACTION_MOVE;
        }

        return flavors.contains(flavor);
    }

    public static NodeListTransferable createPathCopy(List<TagPath> paths) {
        return new NodeListTransferable(DnDConstants.ACTION_COPY, paths);
    }

}
