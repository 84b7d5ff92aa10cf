/*
 * Carries dragged browse-tree selections as either realtime nodes or historical qualified paths,
 * picked by the flavor passed to the constructor. A transfer built for realtime nodes can also
 * hand them out as a list of their full tag paths.
 */
package com.garvozo.ignition.client.tags.dnd;

import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.tags.browsing.NodeBrowseInfo;
import com.garvozo.ignition.common.tags.model.TagPath;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class BrowseTreeTransferable implements Transferable {

    List<NodeBrowseInfo> realtimeNodes;
    List<QualifiedPath> historicalNodes;
    DataFlavor[] flavors;

    public BrowseTreeTransferable(List<?> browseNodes, DataFlavor flavor) {
        // Flavors are compared by reference, so only the FLAVOR constants themselves pick a
        // branch. The list is stored as given, with an unchecked cast.
        if (ListOfNodeBrowseInfo.FLAVOR == flavor) {
            this.realtimeNodes = (List<NodeBrowseInfo>) browseNodes;
            this.flavors = new DataFlavor[]{ListOfNodeBrowseInfo.FLAVOR};
        } else if (ListOfQualifiedPath.FLAVOR == flavor) {
            this.historicalNodes = (List<QualifiedPath>) browseNodes;
            this.flavors = new DataFlavor[]{ListOfQualifiedPath.FLAVOR};
        }
    }

    @Override
    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
        if (flavor == ListOfNodeBrowseInfo.FLAVOR) {
            return realtimeNodes;
        } else if (flavor == ListOfTagPath.FLAVOR) {
            // Built anew on each call, one full path per realtime node, kept in the same order.
            List<TagPath> paths = new ArrayList<>(realtimeNodes.size());
            for (NodeBrowseInfo node : realtimeNodes) {
                paths.add(node.getFullPath());
            }
            return paths;
        } else if (flavor == ListOfQualifiedPath.FLAVOR) {
            return historicalNodes;
        } else {
            throw new UnsupportedFlavorException(flavor);
        }

    }

    @Override
    public DataFlavor[] getTransferDataFlavors() {
        return flavors;
    }

    @Override
    public boolean isDataFlavorSupported(DataFlavor flavor) {
        // Only the first advertised flavor counts as supported.
        return (flavors[0] == flavor);
    }
}
