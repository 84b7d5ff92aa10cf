// Stand-in for BACnetServicesSupportedBits of the BACnet OPC UA information model (com.digitalpetri.opcua.models.bacnet; no registry serves it).
package com.digitalpetri.opcua.models.bacnet.types;

import com.digitalpetri.opcua.models.bacnet.BacnetNodeIds;
import java.util.Objects;
import org.eclipse.milo.opcua.stack.core.types.builtin.ByteString;
import org.eclipse.milo.opcua.stack.core.encoding.EncodingContext;
import org.eclipse.milo.opcua.stack.core.encoding.GenericDataTypeCodec;
import org.eclipse.milo.opcua.stack.core.encoding.UaDecoder;
import org.eclipse.milo.opcua.stack.core.encoding.UaEncoder;
import org.eclipse.milo.opcua.stack.core.types.UaStructuredType;
import org.eclipse.milo.opcua.stack.core.types.builtin.ExpandedNodeId;

public class BACnetServicesSupportedBits implements UaStructuredType {
    public static final ExpandedNodeId TYPE_ID = BacnetNodeIds.id(3010);
    public static final ExpandedNodeId BINARY_ENCODING_ID = BacnetNodeIds.id(5010);
    public static final Codec CODEC = new Codec();

    private final ByteString bits;

    public BACnetServicesSupportedBits(ByteString bits) {
        this.bits = bits;
    }

    public ByteString getBits() {
        return bits;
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
        if (!(o instanceof BACnetServicesSupportedBits that)) return false;
        return Objects.equals(bits, that.bits);
    }

    @Override
    public int hashCode() {
        return Objects.hash(bits);
    }

    @Override
    public String toString() {
        return "BACnetServicesSupportedBits{" + "bits=" + bits + "}";
    }

    public static final class Codec extends GenericDataTypeCodec<BACnetServicesSupportedBits> {
        @Override
        public Class<BACnetServicesSupportedBits> getType() {
            return BACnetServicesSupportedBits.class;
        }

        @Override
        public BACnetServicesSupportedBits decodeType(EncodingContext context, UaDecoder decoder) {
            return new BACnetServicesSupportedBits(
                decoder.decodeByteString("Bits")
            );
        }

        @Override
        public void encodeType(EncodingContext context, UaEncoder encoder, BACnetServicesSupportedBits value) {
            encoder.encodeByteString("Bits", value.getBits());
        }
    }
}
