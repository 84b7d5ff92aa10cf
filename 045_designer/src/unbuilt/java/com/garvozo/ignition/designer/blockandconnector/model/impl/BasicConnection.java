/*
 * Connection that holds its two anchor point objects directly. Two connections are equal when
 * their origins are equal and their terminuses are equal, as judged by AnchorPoint.equals.
 */
package com.garvozo.ignition.designer.blockandconnector.model.impl;

import com.garvozo.ignition.designer.blockandconnector.model.AnchorPoint;
import com.garvozo.ignition.designer.blockandconnector.model.Connection;

import org.python.google.common.base.Objects;

public class BasicConnection implements Connection {

    AnchorPoint origin;
    AnchorPoint terminus;
    
    public BasicConnection(AnchorPoint source, AnchorPoint dest) {
        this.origin = source;
        this.terminus = dest;
    }
    
    @Override
    public AnchorPoint getOrigin() {
        return origin;
    }

    @Override
    public AnchorPoint getTerminus() {
        return terminus;
    }
    
    
    @Override
    public boolean equals(Object obj) {
        // Compares against any Connection, so a BasicConnection can equal a LookupConnection whose
        // ends resolve to equal anchors. Direction matters: a connection with origin and terminus
        // swapped is not equal.
        if (obj instanceof Connection) {
            Connection that = (Connection)obj;
            
            // Uses AnchorPoint.equals, so the ends are matched by anchor and block ids. The
            // hashCode below matches this equals.
            return (Objects.equal(this.getOrigin(), that.getOrigin()) && Objects.equal(this.getTerminus(), that.getTerminus()));
        } else {
            return false;
        }
    }
    
    @Override
    public int hashCode() {
        return Objects.hashCode(this.getOrigin(), this.getTerminus());
    }
    
}
