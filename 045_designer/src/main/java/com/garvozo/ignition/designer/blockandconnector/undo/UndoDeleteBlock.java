/*
 * Records the deletion or cut of one block so it can be reversed. Undo adds the same Block object
 * back to the model and execute deletes it again. The cut flag only changes the description shown.
 */
package com.garvozo.ignition.designer.blockandconnector.undo;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.designer.UndoManager;
import com.garvozo.ignition.designer.blockandconnector.model.Block;
import com.garvozo.ignition.designer.blockandconnector.model.BlockDiagramModel;

public class UndoDeleteBlock implements UndoManager.UndoAction {
    BlockDiagramModel model;
    Block block;
    boolean cut;

    public UndoDeleteBlock(BlockDiagramModel model, Block block, boolean cut) {
        this.model = model;
        this.block = block;
        this.cut = cut;
    }

    @Override
    public String getDescription() {
        // Cut and delete differ only in this label; undo and execute behave the same for both.
        return cut ? BundleUtil.i18n("BlockAndConnector.UndoCut")
                     : BundleUtil.i18n("BlockAndConnector.UndoDelete");
    }

    @Override
    public boolean undo() {
        model.addBlock(block);
        return true;
    }

    @Override
    public boolean execute() {
        model.deleteBlock(block);
        return true;
    }

    @Override
    public boolean isGroupSequenceIndependent() {
        return false;
    }
}
