// Stand-in for com.serotonin.bacnet4j.service.unconfirmed.UTCTimeSynchronizationRequest of BACnet4J (no registry serves it).
package com.serotonin.bacnet4j.service.unconfirmed;

import com.serotonin.bacnet4j.type.constructed.DateTime;
import java.util.Objects;

/** Tells a device the UTC date and time. */
public class UTCTimeSynchronizationRequest extends UnconfirmedRequestService {
    private final DateTime time;

    public UTCTimeSynchronizationRequest(DateTime time) {
        this.time = time;
    }

    public DateTime getTime() {
        return time;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof UTCTimeSynchronizationRequest x && Objects.equals(x.time, time);
    }

    @Override
    public int hashCode() {
        return Objects.hash(time);
    }

    @Override
    public String toString() {
        return "UTCTimeSynchronizationRequest [" + "time=" + time + "]";
    }
}
