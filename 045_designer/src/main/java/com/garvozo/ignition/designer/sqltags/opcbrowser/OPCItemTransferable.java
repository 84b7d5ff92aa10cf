/*
 * Carries a list of OPC tree nodes through a Swing data transfer under one custom data flavor;
 * getTransferData hands back the very list that was passed to the constructor.
 */
package com.garvozo.ignition.designer.sqltags.opcbrowser;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.List;

public class OPCItemTransferable implements Transferable {

    public static final DataFlavor OPC_TREENODE_DATAFLAVOR = new DataFlavor(ListOfOPCTreeNodes.class, "OPC Items");

    List<OPCTreeNode> items;

    public OPCItemTransferable(List<OPCTreeNode> items) {
        this.items = items;
    }

    @Override
    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
        // The flavor is compared by reference, so only the shared OPC_TREENODE_DATAFLAVOR constant
        // returns the data; any other flavor throws UnsupportedFlavorException.
        if (flavor == OPC_TREENODE_DATAFLAVOR) {
            return items;
        } else {
            throw new UnsupportedFlavorException(flavor);
        }
    }

    @Override
    public DataFlavor[] getTransferDataFlavors() {
        return new DataFlavor[]{OPC_TREENODE_DATAFLAVOR};
    }

    @Override
    public boolean isDataFlavorSupported(DataFlavor flavor) {
        return flavor == OPC_TREENODE_DATAFLAVOR;
    }
}
