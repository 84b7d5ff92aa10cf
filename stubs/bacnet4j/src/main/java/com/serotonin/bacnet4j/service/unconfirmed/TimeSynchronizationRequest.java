// Stand-in for com.serotonin.bacnet4j.service.unconfirmed.TimeSynchronizationRequest of BACnet4J (no registry serves it).
package com.serotonin.bacnet4j.service.unconfirmed;

import com.serotonin.bacnet4j.type.constructed.DateTime;
import java.util.Objects;

/** Tells a device the local date and time. */
public class TimeSynchronizationRequest extends UnconfirmedRequestService {
    private final DateTime time;

    public TimeSynchronizationRequest(DateTime time) {
        this.time = time;
    }

    public DateTime getTime() {
        return time;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TimeSynchronizationRequest x && Objects.equals(x.time, time);
    }

    @Override
    public int hashCode() {
        return Objects.hash(time);
    }

    @Override
    public String toString() {
        return "TimeSynchronizationRequest [" + "time=" + time + "]";
    }
}
