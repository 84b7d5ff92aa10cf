// Stand-in for BACnetDateTime of the BACnet OPC UA information model (com.digitalpetri.opcua.models.bacnet; no registry serves it).
package com.digitalpetri.opcua.models.bacnet.types;

import com.digitalpetri.opcua.models.bacnet.BacnetNodeIds;
import java.util.Objects;

import org.eclipse.milo.opcua.stack.core.encoding.EncodingContext;
import org.eclipse.milo.opcua.stack.core.encoding.GenericDataTypeCodec;
import org.eclipse.milo.opcua.stack.core.encoding.UaDecoder;
import org.eclipse.milo.opcua.stack.core.encoding.UaEncoder;
import org.eclipse.milo.opcua.stack.core.types.UaStructuredType;
import org.eclipse.milo.opcua.stack.core.types.builtin.ExpandedNodeId;

public class BACnetDateTime implements UaStructuredType {
    public static final ExpandedNodeId TYPE_ID = BacnetNodeIds.id(3005);
    public static final ExpandedNodeId BINARY_ENCODING_ID = BacnetNodeIds.id(5005);
    public static final Codec CODEC = new Codec();

    private final BACnetDate date;
    private final BACnetTime time;

    public BACnetDateTime(BACnetDate date, BACnetTime time) {
        this.date = date;
        this.time = time;
    }

    public BACnetDate getDate() {
        return date;
    }

    public BACnetTime getTime() {
        return time;
    }

    @Override
    public ExpandedNodeId getTypeId() {
        return TYPE_ID;
    }

    @Override
    public ExpandedNodeId getBinaryEncodingId() {
        return BINARY_ENCODING_ID;
    }

    @Override
    public ExpandedNodeId getXmlEncodingId() {
        return ExpandedNodeId.NULL_VALUE;
    }

    @Override
    public ExpandedNodeId getJsonEncodingId() {
        return ExpandedNodeId.NULL_VALUE;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof BACnetDateTime that)) return false;
        return Objects.equals(date, that.date) && Objects.equals(time, that.time);
    }

    @Override
    public int hashCode() {
        return Objects.hash(date, time);
    }

    @Override
    public String toString() {
        return "BACnetDateTime{" + "date=" + date + ", " + "time=" + time + "}";
    }

    public static final class Codec extends GenericDataTypeCodec<BACnetDateTime> {
        @Override
        public Class<BACnetDateTime> getType() {
            return BACnetDateTime.class;
        }

        @Override
        public BACnetDateTime decodeType(EncodingContext context, UaDecoder decoder) {
            return new BACnetDateTime(
                (BACnetDate) decoder.decodeStruct("Date", BACnetDate.CODEC),
                (BACnetTime) decoder.decodeStruct("Time", BACnetTime.CODEC)
            );
        }

        @Override
        public void encodeType(EncodingContext context, UaEncoder encoder, BACnetDateTime value) {
            encoder.encodeStruct("Date", value.getDate(), BACnetDate.CODEC);
            encoder.encodeStruct("Time", value.getTime(), BACnetTime.CODEC);
        }
    }
}
