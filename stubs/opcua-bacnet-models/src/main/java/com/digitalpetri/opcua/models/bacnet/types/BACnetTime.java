// Stand-in for BACnetTime of the BACnet OPC UA information model (com.digitalpetri.opcua.models.bacnet; no registry serves it).
package com.digitalpetri.opcua.models.bacnet.types;

import com.digitalpetri.opcua.models.bacnet.BacnetNodeIds;
import java.util.Objects;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UByte;
import org.eclipse.milo.opcua.stack.core.encoding.EncodingContext;
import org.eclipse.milo.opcua.stack.core.encoding.GenericDataTypeCodec;
import org.eclipse.milo.opcua.stack.core.encoding.UaDecoder;
import org.eclipse.milo.opcua.stack.core.encoding.UaEncoder;
import org.eclipse.milo.opcua.stack.core.types.UaStructuredType;
import org.eclipse.milo.opcua.stack.core.types.builtin.ExpandedNodeId;

public class BACnetTime implements UaStructuredType {
    public static final ExpandedNodeId TYPE_ID = BacnetNodeIds.id(3004);
    public static final ExpandedNodeId BINARY_ENCODING_ID = BacnetNodeIds.id(5004);
    public static final Codec CODEC = new Codec();

    private final UByte hour;
    private final UByte minute;
    private final UByte second;
    private final UByte hundredths;

    public BACnetTime(UByte hour, UByte minute, UByte second, UByte hundredths) {
        this.hour = hour;
        this.minute = minute;
        this.second = second;
        this.hundredths = hundredths;
    }

    public UByte getHour() {
        return hour;
    }

    public UByte getMinute() {
        return minute;
    }

    public UByte getSecond() {
        return second;
    }

    public UByte getHundredths() {
        return hundredths;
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
        if (!(o instanceof BACnetTime that)) return false;
        return Objects.equals(hour, that.hour) && Objects.equals(minute, that.minute) && Objects.equals(second, that.second) && Objects.equals(hundredths, that.hundredths);
    }

    @Override
    public int hashCode() {
        return Objects.hash(hour, minute, second, hundredths);
    }

    @Override
    public String toString() {
        return "BACnetTime{" + "hour=" + hour + ", " + "minute=" + minute + ", " + "second=" + second + ", " + "hundredths=" + hundredths + "}";
    }

    public static final class Codec extends GenericDataTypeCodec<BACnetTime> {
        @Override
        public Class<BACnetTime> getType() {
            return BACnetTime.class;
        }

        @Override
        public BACnetTime decodeType(EncodingContext context, UaDecoder decoder) {
            return new BACnetTime(
                decoder.decodeByte("Hour"),
                decoder.decodeByte("Minute"),
                decoder.decodeByte("Second"),
                decoder.decodeByte("Hundredths")
            );
        }

        @Override
        public void encodeType(EncodingContext context, UaEncoder encoder, BACnetTime value) {
            encoder.encodeByte("Hour", value.getHour());
            encoder.encodeByte("Minute", value.getMinute());
            encoder.encodeByte("Second", value.getSecond());
            encoder.encodeByte("Hundredths", value.getHundredths());
        }
    }
}
