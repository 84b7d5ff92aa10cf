/*
 * Request with no fields beyond its serialVersionUID; shouldLog returns true.
 */
package com.garvozo.catapult.requests;

public class GetMainContextDetailsRequest implements GcuRequest {

    private static final long serialVersionUID = 448434353142036151L;

    @Override
    public boolean shouldLog() {
        return true;
    }

}
