// Stand-in for com.serotonin.bacnet4j.util.RequestUtils of BACnet4J (no registry serves it).
package com.serotonin.bacnet4j.util;

import com.serotonin.bacnet4j.LocalDevice;
import com.serotonin.bacnet4j.RemoteDevice;
import com.serotonin.bacnet4j.exception.BACnetException;
import com.serotonin.bacnet4j.service.acknowledgement.AcknowledgementService;
import com.serotonin.bacnet4j.service.acknowledgement.ReadPropertyAck;
import com.serotonin.bacnet4j.service.confirmed.ReadPropertyRequest;
import com.serotonin.bacnet4j.service.confirmed.WritePropertyRequest;
import com.serotonin.bacnet4j.type.Encodable;
import com.serotonin.bacnet4j.type.constructed.ObjectPropertyReference;
import com.serotonin.bacnet4j.type.enumerated.PropertyIdentifier;
import com.serotonin.bacnet4j.type.primitive.ObjectIdentifier;
import com.serotonin.bacnet4j.type.primitive.UnsignedInteger;
import java.util.ArrayList;
import java.util.List;
import org.apache.commons.lang3.tuple.Pair;

/** Reads and writes the properties of a remote device. */
public final class RequestUtils {
    private RequestUtils() {
    }

    public static Encodable readProperty(LocalDevice localDevice, RemoteDevice d, ObjectIdentifier oid,
                                         PropertyIdentifier pid, UnsignedInteger propertyArrayIndex) throws BACnetException {
        ReadPropertyAck ack = localDevice.send(d, new ReadPropertyRequest(oid, pid, propertyArrayIndex)).get();
        return ack.getValue();
    }

    /**
     * Reads the properties one after another; the result holds each reference with its value, in
     * order. The listener, when given, is told of each value and may cancel the rest.
     */
    public static List<Pair<ObjectPropertyReference, Encodable>> readProperties(
        LocalDevice localDevice, RemoteDevice d, List<ObjectPropertyReference> refs, boolean sequenceRequired,
        ReadListener callback) throws BACnetException {
        List<Pair<ObjectPropertyReference, Encodable>> result = new ArrayList<>(refs.size());
        // sequenceRequired is ignored here and every reference gets its own ReadProperty request;
        // BACnet4J can group them into ReadPropertyMultiple requests when the remote device
        // supports that service.
        for (ObjectPropertyReference ref : refs) {
            Encodable value = readProperty(localDevice, d, ref.getObjectIdentifier(), ref.getPropertyIdentifier(),
                ref.getPropertyArrayIndex());
            result.add(Pair.of(ref, value));
            if (callback != null && callback.progress((double) result.size() / refs.size(), d.getInstanceNumber(),
                ref.getObjectIdentifier(), ref.getPropertyIdentifier(), ref.getPropertyArrayIndex(), value)) {
                break;
            }
        }
        return result;
    }

    public static AcknowledgementService writeProperty(LocalDevice localDevice, RemoteDevice d, ObjectIdentifier oid,
                                                       PropertyIdentifier pid, Encodable value, int priority)
        throws BACnetException {
        return localDevice.send(d, new WritePropertyRequest(oid, pid, null, value, new UnsignedInteger(priority))).get();
    }

    public static AcknowledgementService writeProperty(LocalDevice localDevice, RemoteDevice d, ObjectIdentifier oid,
                                                       PropertyIdentifier pid, int propertyArrayIndex, Encodable value,
                                                       int priority) throws BACnetException {
        return localDevice.send(d, new WritePropertyRequest(oid, pid, new UnsignedInteger(propertyArrayIndex), value,
            new UnsignedInteger(priority))).get();
    }
}
