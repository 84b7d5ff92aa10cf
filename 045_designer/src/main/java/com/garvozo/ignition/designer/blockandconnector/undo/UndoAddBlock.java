/*
 * Records the addition or paste of one block so it can be reversed and reapplied: undo resets the
 * workspace selection to its container and removes the block, while execute adds the same Block
 * object to the model again.
 */
package com.garvozo.ignition.designer.blockandconnector.undo;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.designer.UndoManager;
import com.garvozo.ignition.designer.blockandconnector.AbstractBlockWorkspace;
import com.garvozo.ignition.designer.blockandconnector.model.Block;
import com.garvozo.ignition.designer.blockandconnector.model.BlockDiagramModel;

public class UndoAddBlock implements UndoManager.UndoAction {
    AbstractBlockWorkspace workspace;
    BlockDiagramModel model;
    Block block;
    boolean paste;

    public UndoAddBlock(AbstractBlockWorkspace workspace, BlockDiagramModel model, Block block, boolean paste) {
        this.workspace = workspace;
        this.model = model;
        this.block = block;
        this.paste = paste;
    }

    @Override
    public String getDescription() {
        return paste ? BundleUtil.i18n("BlockAndConnector.UndoPaste")
                     : BundleUtil.i18n("BlockAndConnector.UndoAdd");
    }

    @Override
    public boolean undo() {
        // The selection is moved to the container before the block is removed, so the workspace is
        // not left holding the removed block as a selected item.
        workspace.setSelectedItems(workspace.getSelectedContainer());
        model.deleteBlock(block);
        return true;
    }

    @Override
    public boolean execute() {
        model.addBlock(block);
        return true;
    }

    @Override
    public boolean isGroupSequenceIndependent() {
        return false;
    }
}
