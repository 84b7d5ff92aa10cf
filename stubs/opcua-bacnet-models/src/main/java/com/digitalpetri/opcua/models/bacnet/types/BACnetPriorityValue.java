// Stand-in for BACnetPriorityValue of the BACnet OPC UA information model (com.digitalpetri.opcua.models.bacnet; no registry serves it).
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

/** One slot of a BACnet priority array: null (relinquished) or a value of one of the primitive types. The switch field (1..7) says which. */
public class BACnetPriorityValue implements UaStructuredType {
    public static final ExpandedNodeId TYPE_ID = BacnetNodeIds.id(3009);
    public static final ExpandedNodeId BINARY_ENCODING_ID = BacnetNodeIds.id(5009);
    public static final Codec CODEC = new Codec();

    private final int switchField;
    private final Object value;

    private BACnetPriorityValue(int switchField, Object value) {
        this.switchField = switchField;
        this.value = value;
    }

    public static BACnetPriorityValue ofNull() {
        return new BACnetPriorityValue(1, null);
    }

    public static BACnetPriorityValue ofReal(float value) {
        return new BACnetPriorityValue(2, value);
    }

    public static BACnetPriorityValue ofEnumerated(int value) {
        return new BACnetPriorityValue(3, value);
    }

    public static BACnetPriorityValue ofUnsigned(ULong value) {
        return new BACnetPriorityValue(4, value);
    }

    public static BACnetPriorityValue ofBoolean(boolean value) {
        return new BACnetPriorityValue(5, value);
    }

    public static BACnetPriorityValue ofSigned(long value) {
        return new BACnetPriorityValue(6, value);
    }

    public static BACnetPriorityValue ofDouble(double value) {
        return new BACnetPriorityValue(7, value);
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
        if (!(o instanceof BACnetPriorityValue that)) return false;
        return switchField == that.switchField && Objects.equals(value, that.value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(switchField, value);
    }

    @Override
    public String toString() {
        return "BACnetPriorityValue{switchField=" + switchField + ", value=" + value + "}";
    }

    public static final class Codec extends GenericDataTypeCodec<BACnetPriorityValue> {
        @Override
        public Class<BACnetPriorityValue> getType() {
            return BACnetPriorityValue.class;
        }

        @Override
        public BACnetPriorityValue decodeType(EncodingContext context, UaDecoder decoder) {
            int switchField = decoder.decodeUInt32("SwitchField").intValue();
            Object value = switch (switchField) {
                case 1 -> null;
                case 2 -> decoder.decodeFloat("Real");
                case 3 -> decoder.decodeUInt32("Enumerated").intValue();
                case 4 -> decoder.decodeUInt64("Unsigned");
                case 5 -> decoder.decodeBoolean("Boolean");
                case 6 -> decoder.decodeInt64("Signed");
                case 7 -> decoder.decodeDouble("Double");
                default -> throw new UaSerializationException(StatusCodes.Bad_DecodingError, "BACnetPriorityValue: switch field " + switchField);
            };
            return new BACnetPriorityValue(switchField, value);
        }

        @Override
        public void encodeType(EncodingContext context, UaEncoder encoder, BACnetPriorityValue v) {
            Object value = v.value;
            encoder.encodeUInt32("SwitchField", Unsigned.uint(v.switchField));
            switch (v.switchField) {
                case 1 -> { }
                case 2 -> encoder.encodeFloat("Real", (Float) value);
                case 3 -> encoder.encodeUInt32("Enumerated", Unsigned.uint((Integer) value));
                case 4 -> encoder.encodeUInt64("Unsigned", (ULong) value);
                case 5 -> encoder.encodeBoolean("Boolean", (Boolean) value);
                case 6 -> encoder.encodeInt64("Signed", (Long) value);
                case 7 -> encoder.encodeDouble("Double", (Double) value);
                default -> throw new UaSerializationException(StatusCodes.Bad_EncodingError, "BACnetPriorityValue: switch field " + v.switchField);
            }
        }
    }
}
