/*
 * A connection links an origin anchor point to a terminus anchor point.
 */
package com.garvozo.ignition.designer.blockandconnector.model;

public interface Connection {
    
    public AnchorPoint getOrigin();
    
    public AnchorPoint getTerminus();
    
}
