// Stand-in for com.serotonin.bacnet4j.type.constructed.ResultFlags of BACnet4J (no registry serves it).
package com.serotonin.bacnet4j.type.constructed;

import com.serotonin.bacnet4j.type.primitive.BitString;

/** The flags of a range read result: first item, last item, more items. */
public class ResultFlags extends BitString {
    public ResultFlags(boolean[] value) {
        super(value);
    }
}
