/*
 * Callbacks a block sends to its listeners when its look changes or it moves.
 */
package com.garvozo.ignition.designer.blockandconnector.model;

public interface BlockListener {
    
    public void blockUIChanged(Block source);
    
    public void blockMoved(Block source);
    
}
