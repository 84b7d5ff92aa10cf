/*
 * Base block that keeps listeners in a list and bases equality on the block's UUID. Subclasses
 * call fireBlockMoved or fireUIChanged to notify each listener in registration order.
 */
package com.garvozo.ignition.designer.blockandconnector.model.impl;

import com.google.common.base.Objects;
import com.garvozo.ignition.designer.blockandconnector.model.Block;
import com.garvozo.ignition.designer.blockandconnector.model.BlockListener;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractBlock implements Block {

    /**
     * Listeners are kept in registration order; the same listener may be added twice, and
     * removeBlockListener drops only the first match.
     */
    protected final List<BlockListener> listeners = new ArrayList<>();
    
    @Override
    public void addBlockListener(BlockListener l) {
        listeners.add(l);
    }

    @Override
    public void removeBlockListener(BlockListener l) {
        listeners.remove(l);
    }
    
    protected void fireBlockMoved() {
        // The list is iterated directly, so listeners must not add or remove listeners from inside
        // a callback.
        for (BlockListener l : listeners) {
            l.blockMoved(this);
        }
    }
    
    
    protected void fireUIChanged() {
        for (BlockListener l : listeners) {
            l.blockUIChanged(this);
        }
    }
    
    @Override
    public boolean equals(Object obj) {
        // Any Block with the same id is equal, whatever its class; hashCode calls
        // getId().hashCode(), so the id must not be null.
        return (obj instanceof Block && Objects.equal(this.getId(), ((Block)obj).getId()));
    }
    
    @Override
    public int hashCode() {
        return getId().hashCode();
    }
    
    
}
