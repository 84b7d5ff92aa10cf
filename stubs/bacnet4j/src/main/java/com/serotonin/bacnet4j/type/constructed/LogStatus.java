// Stand-in for com.serotonin.bacnet4j.type.constructed.LogStatus of BACnet4J (no registry serves it).
package com.serotonin.bacnet4j.type.constructed;

import com.serotonin.bacnet4j.type.primitive.BitString;

/** The status flags of a log: disabled, buffer purged, log interrupted. */
public class LogStatus extends BitString {
    public LogStatus(boolean[] value) {
        super(value);
    }
}
