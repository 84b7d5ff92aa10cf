// Stand-in for com.serotonin.bacnet4j.service.unconfirmed.WhoIsRequest of BACnet4J (no registry serves it).
package com.serotonin.bacnet4j.service.unconfirmed;

import com.serotonin.bacnet4j.type.primitive.UnsignedInteger;
import java.util.Objects;

/** Asks the devices whose instance numbers lie in the range (every device when it has none) to announce themselves. */
public class WhoIsRequest extends UnconfirmedRequestService {
    private final UnsignedInteger deviceInstanceRangeLowLimit;
    private final UnsignedInteger deviceInstanceRangeHighLimit;

    public WhoIsRequest(UnsignedInteger deviceInstanceRangeLowLimit, UnsignedInteger deviceInstanceRangeHighLimit) {
        this.deviceInstanceRangeLowLimit = deviceInstanceRangeLowLimit;
        this.deviceInstanceRangeHighLimit = deviceInstanceRangeHighLimit;
    }

    public WhoIsRequest() {
        this(null, null);
    }

    public WhoIsRequest(int deviceInstanceRangeLowLimit, int deviceInstanceRangeHighLimit) {
        this(new UnsignedInteger(deviceInstanceRangeLowLimit), new UnsignedInteger(deviceInstanceRangeHighLimit));
    }

    public UnsignedInteger getDeviceInstanceRangeLowLimit() {
        return deviceInstanceRangeLowLimit;
    }

    public UnsignedInteger getDeviceInstanceRangeHighLimit() {
        return deviceInstanceRangeHighLimit;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof WhoIsRequest x && Objects.equals(x.deviceInstanceRangeLowLimit, deviceInstanceRangeLowLimit) && Objects.equals(x.deviceInstanceRangeHighLimit, deviceInstanceRangeHighLimit);
    }

    @Override
    public int hashCode() {
        return Objects.hash(deviceInstanceRangeLowLimit, deviceInstanceRangeHighLimit);
    }

    @Override
    public String toString() {
        return "WhoIsRequest [" + "deviceInstanceRangeLowLimit=" + deviceInstanceRangeLowLimit + ", " + "deviceInstanceRangeHighLimit=" + deviceInstanceRangeHighLimit + "]";
    }
}
