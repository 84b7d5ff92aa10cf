package com.garvozo.ignition.alarming.designer.workspace;

import com.garvozo.ignition.alarming.designer.api.PipelineBlockPrototype;
import com.garvozo.ignition.client.util.LocalObjectTransferable;
import com.garvozo.ignition.common.config.ObservablePropertySet;

import java.awt.datatransfer.Transferable;

import javax.swing.JComponent;
import javax.swing.TransferHandler;

/**
 * Transfer handler of a pipeline palette item: dragging the item hands a new block of its
 * prototype, as an {@link ObservablePropertySet}, to the pipeline workspace, which places it where
 * it is dropped.
 */
public class PipelineBlockTransferHandler extends TransferHandler {

    /**
     * Each drag asks this prototype for a new block, so two drops never share one property set.
     */
    private final PipelineBlockPrototype prototype;

    public PipelineBlockTransferHandler(PipelineBlockPrototype prototype) {
        this.prototype = prototype;
    }

    @Override
    public int getSourceActions(JComponent c) {
        // The workspace accepts a palette drop only as a copy.
        return COPY;
    }

    @Override
    protected Transferable createTransferable(JComponent c) {
        // A new block for every drag; its flavor is that of ObservablePropertySet, whatever the
        // set's own class, so the workspace's drop flavor matches.
        return new LocalObjectTransferable(prototype.createNewBlock(), ObservablePropertySet.class);
    }
}
