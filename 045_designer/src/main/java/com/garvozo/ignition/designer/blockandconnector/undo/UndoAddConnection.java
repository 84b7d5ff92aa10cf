/*
 * Records a new connection between two anchor points so it can be undone and reapplied. The
 * endpoints are kept as AnchorPointId values rather than object references. Each undo or execute
 * looks them up again in whatever model the container holds at that moment.
 */
package com.garvozo.ignition.designer.blockandconnector.undo;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.designer.UndoManager;
import com.garvozo.ignition.designer.blockandconnector.BlockDesignableContainer;
import com.garvozo.ignition.designer.blockandconnector.model.AnchorPoint;
import com.garvozo.ignition.designer.blockandconnector.model.BlockDiagramModel;
import com.garvozo.ignition.designer.blockandconnector.model.impl.AnchorPointId;

public class UndoAddConnection implements UndoManager.UndoAction {

    private final BlockDesignableContainer pdc;
    /**
     * Only identifiers are captured at construction; the AnchorPoint objects passed in are not
     * kept.
     */
    private final AnchorPointId origin;
    private final AnchorPointId terminus;

    public UndoAddConnection(BlockDesignableContainer pdc, AnchorPoint origin, AnchorPoint terminus) {
        this.pdc = pdc;
        this.origin = new AnchorPointId(origin);
        this.terminus = new AnchorPointId(terminus);
    }

    @Override
    public String getDescription() {
        return BundleUtil.i18n("BlockAndConnector.UndoAddConnector");
    }

    @Override
    public boolean undo() {
        BlockDiagramModel model = pdc.getModel();
        // If either endpoint no longer resolves in the model, nothing is deleted and false is
        // returned.
        AnchorPoint originAP = origin.find(model);
        AnchorPoint terminusAP = terminus.find(model);
        if (originAP != null &&  terminusAP != null) {
            model.deleteConnection(originAP, terminusAP);
            return true;
        }
        return false;
    }

    @Override
    public boolean execute() {
        BlockDiagramModel model = pdc.getModel();
        AnchorPoint originAP = origin.find(model);
        AnchorPoint terminusAP = terminus.find(model);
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
