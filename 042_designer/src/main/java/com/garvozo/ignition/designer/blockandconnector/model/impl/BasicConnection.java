/*
 * Connection that simply holds the origin and terminus anchor points it was built with. Equality
 * and hashing are derived from those two ends.
 */
package com.garvozo.ignition.designer.blockandconnector.model.impl;

import com.google.common.base.Objects;
import com.garvozo.ignition.designer.blockandconnector.model.AnchorPoint;
import com.garvozo.ignition.designer.blockandconnector.model.Connection;

public class BasicConnection implements Connection {

    /**
     * Package-private and not final, so code in this package can reassign the ends. Because
     * hashCode depends on them, changing an end after the connection is placed in a hash-based
     * collection would make it unfindable there.
     */
    AnchorPoint origin;
    AnchorPoint terminus;

    public BasicConnection(AnchorPoint origin, AnchorPoint terminus) {
        this.origin = origin;
        this.terminus = terminus;
    }

    @Override
    public AnchorPoint getOrigin() {
        return origin;
    }

    @Override
    public AnchorPoint getTerminus() {
        return terminus;
    }

    /**
     * Any Connection implementation counts as equal when both ends match by AnchorPoint equality.
     * hashCode is built from the same two ends.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Connection that) {
            // Direction matters: a connection from A to B is not equal to one from B to A, since
            // origin is compared only with origin.
            return Objects.equal(this.getOrigin(), that.getOrigin()) && Objects.equal(this.getTerminus(), that.getTerminus());
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(this.getOrigin(), this.getTerminus());
    }

}
