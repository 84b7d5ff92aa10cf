// Stand-in for BACnetTimeStamp of the BACnet OPC UA information model (com.digitalpetri.opcua.models.bacnet; no registry serves it).
package com.digitalpetri.opcua.models.bacnet.types;

import com.digitalpetri.opcua.models.bacnet.BacnetNodeIds;
import java.util.Objects;
import org.eclipse.milo.opcua.stack.core.UaSerializationException;
import org.eclipse.milo.opcua.stack.core.StatusCodes;
import org.eclipse.milo.opcua.stack.core.encoding.EncodingContext;
import org.eclipse.milo.opcua.stack.core.encoding.GenericDataTypeCodec;
import org.eclipse.milo.opcua.stack.core.encoding.UaDecoder;
import org.eclipse.milo.opcua.stack.core.encoding.UaEncoder;
import org.eclipse.milo.opcua.stack.core.types.UaStructuredType;
import org.eclipse.milo.opcua.stack.core.types.builtin.ExpandedNodeId;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.ULong;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UShort;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.Unsigned;

/** One of the three forms of a BACnet time stamp: a time, a sequence number or a date-time. The switch field (1..3) says which. */
public class BACnetTimeStamp implements UaStructuredType {
    public static final ExpandedNodeId TYPE_ID = BacnetNodeIds.id(3008);
    public static final ExpandedNodeId BINARY_ENCODING_ID = BacnetNodeIds.id(5008);
    public static final Codec CODEC = new Codec();

    private final int switchField;
    private final Object value;

    private BACnetTimeStamp(int switchField, Object value) {
        this.switchField = switchField;
        this.value = value;
    }

    public static BACnetTimeStamp ofTime(BACnetTime value) {
        return new BACnetTimeStamp(1, value);
    }

    public static BACnetTimeStamp ofSequenceNumber(UShort value) {
        return new BACnetTimeStamp(2, value);
    }

    public static BACnetTimeStamp ofDateTime(BACnetDateTime value) {
        return new BACnetTimeStamp(3, value);
    }

    public int getSwitchField() {
        return switchField;
    }

    public Object getValue() {
        return value;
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
        if (!(o instanceof BACnetTimeStamp that)) return false;
        return switchField == that.switchField && Objects.equals(value, that.value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(switchField, value);
    }

    @Override
    public String toString() {
        return "BACnetTimeStamp{switchField=" + switchField + ", value=" + value + "}";
    }

    public static final class Codec extends GenericDataTypeCodec<BACnetTimeStamp> {
        @Override
        public Class<BACnetTimeStamp> getType() {
            return BACnetTimeStamp.class;
        }

        @Override
        public BACnetTimeStamp decodeType(EncodingContext context, UaDecoder decoder) {
            int switchField = decoder.decodeUInt32("SwitchField").intValue();
            Object value = switch (switchField) {
                case 1 -> (BACnetTime) decoder.decodeStruct("Time", BACnetTime.CODEC);
                case 2 -> decoder.decodeUInt16("SequenceNumber");
                case 3 -> (BACnetDateTime) decoder.decodeStruct("DateTime", BACnetDateTime.CODEC);
                default -> throw new UaSerializationException(StatusCodes.Bad_DecodingError, "BACnetTimeStamp: switch field " + switchField);
            };
            return new BACnetTimeStamp(switchField, value);
        }

        @Override
        public void encodeType(EncodingContext context, UaEncoder encoder, BACnetTimeStamp v) {
            Object value = v.value;
            encoder.encodeUInt32("SwitchField", Unsigned.uint(v.switchField));
            switch (v.switchField) {
                case 1 -> encoder.encodeStruct("Time", (BACnetTime) value, BACnetTime.CODEC);
                case 2 -> encoder.encodeUInt16("SequenceNumber", (UShort) value);
                case 3 -> encoder.encodeStruct("DateTime", (BACnetDateTime) value, BACnetDateTime.CODEC);
                default -> throw new UaSerializationException(StatusCodes.Bad_EncodingError, "BACnetTimeStamp: switch field " + v.switchField);
            }
        }
    }
}
