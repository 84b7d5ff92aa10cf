/*
 * Connection that keeps only block and anchor ids and resolves the anchor points from the model on
 * each get call. It therefore follows anchors replaced in the model under the same ids, and it
 * returns null for an end whose block or anchor can no longer be found.
 */
package com.garvozo.ignition.designer.blockandconnector.model.impl;

import com.garvozo.ignition.designer.blockandconnector.model.AnchorPoint;
import com.garvozo.ignition.designer.blockandconnector.model.BlockDiagramModel;
import com.garvozo.ignition.designer.blockandconnector.model.Connection;

public class LookupConnection implements Connection {
    
    protected final BlockDiagramModel model;
    protected final AnchorPointId origin;
    protected final AnchorPointId terminus;
    
    /**
     * The ids are read from the given anchor points here, and the AnchorPoint objects themselves
     * are not kept.
     */
    public LookupConnection(BlockDiagramModel model, AnchorPoint o, AnchorPoint t) {
        this.model = model;
        this.origin = new AnchorPointId(o);
        this.terminus = new AnchorPointId(t);
    }

    public LookupConnection(BlockDiagramModel model, AnchorPointId o, AnchorPointId t) {
        this.model = model;
        this.origin = o;
        this.terminus = t;
    }
    
    
    @Override
    public AnchorPoint getOrigin() {
        return origin.find(model);
    }

    @Override
    public AnchorPoint getTerminus() {
        return terminus.find(model);
    }
}
