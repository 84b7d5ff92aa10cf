/*
 * Records removal of a connection between two anchor points, the inverse of the add-connection
 * action: execute deletes the connection and undo restores it. Both endpoints are held as
 * AnchorPointId values and looked up in the container's current model on every call.
 */
package com.garvozo.ignition.designer.blockandconnector.undo;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.designer.UndoManager;
import com.garvozo.ignition.designer.blockandconnector.BlockDesignableContainer;
import com.garvozo.ignition.designer.blockandconnector.model.AnchorPoint;
import com.garvozo.ignition.designer.blockandconnector.model.BlockDiagramModel;
import com.garvozo.ignition.designer.blockandconnector.model.impl.AnchorPointId;

public class UndoDeleteConnection implements UndoManager.UndoAction {

    private final BlockDesignableContainer pdc;
    private final AnchorPointId origin;
    private final AnchorPointId terminus;

    public UndoDeleteConnection(BlockDesignableContainer pdc, AnchorPoint origin, AnchorPoint terminus) {
        this.pdc = pdc;
        // Only ids are kept, so undo resolves the anchors afresh instead of relying on the
        // original objects.
        this.origin = new AnchorPointId(origin);
        this.terminus = new AnchorPointId(terminus);
    }

    @Override
    public String getDescription() {
        return BundleUtil.i18n("BlockAndConnector.UndoDeleteConnector");
    }

    @Override
    public boolean execute() {
        BlockDiagramModel model = pdc.getModel();
        AnchorPoint originAP = origin.find(model);
        AnchorPoint terminusAP = terminus.find(model);
        // A missing endpoint makes the call a no-op that returns false rather than throwing.
        if (originAP != null &&  terminusAP != null) {
            model.deleteConnection(originAP, terminusAP);
            return true;
        }
        return false;
    }

    @Override
    public boolean undo() {
        BlockDiagramModel model = pdc.getModel();
        AnchorPoint originAP = origin.find(model);
        AnchorPoint terminusAP = terminus.find(model);
        // The connection is restored only when both ids still resolve; otherwise the model is left
        // unchanged and false is returned.
        if (originAP != null &&  terminusAP != null) {
            model.addConnection(originAP, terminusAP);
            return true;
        }
        return false;
    }

    @Override
    public boolean isGroupSequenceIndependent() {
        return false;
    }
}
