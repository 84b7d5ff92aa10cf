// Stand-in for BACnetAddress of the BACnet OPC UA information model (com.digitalpetri.opcua.models.bacnet; no registry serves it).
package com.digitalpetri.opcua.models.bacnet.types;

import com.digitalpetri.opcua.models.bacnet.BacnetNodeIds;
import java.util.Objects;
import org.eclipse.milo.opcua.stack.core.types.builtin.ByteString;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UShort;
import org.eclipse.milo.opcua.stack.core.encoding.EncodingContext;
import org.eclipse.milo.opcua.stack.core.encoding.GenericDataTypeCodec;
import org.eclipse.milo.opcua.stack.core.encoding.UaDecoder;
import org.eclipse.milo.opcua.stack.core.encoding.UaEncoder;
import org.eclipse.milo.opcua.stack.core.types.UaStructuredType;
import org.eclipse.milo.opcua.stack.core.types.builtin.ExpandedNodeId;

public class BACnetAddress implements UaStructuredType {
    public static final ExpandedNodeId TYPE_ID = BacnetNodeIds.id(3001);
    public static final ExpandedNodeId BINARY_ENCODING_ID = BacnetNodeIds.id(5001);
    public static final Codec CODEC = new Codec();

    private final UShort networkNumber;
    private final ByteString macAddress;

    public BACnetAddress(UShort networkNumber, ByteString macAddress) {
        this.networkNumber = networkNumber;
        this.macAddress = macAddress;
    }

    public UShort getNetworkNumber() {
        return networkNumber;
    }

    public ByteString getMacAddress() {
        return macAddress;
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
        if (!(o instanceof BACnetAddress that)) return false;
        return Objects.equals(networkNumber, that.networkNumber) && Objects.equals(macAddress, that.macAddress);
    }

    @Override
    public int hashCode() {
        return Objects.hash(networkNumber, macAddress);
    }

    @Override
    public String toString() {
        return "BACnetAddress{" + "networkNumber=" + networkNumber + ", " + "macAddress=" + macAddress + "}";
    }

    public static final class Codec extends GenericDataTypeCodec<BACnetAddress> {
        @Override
        public Class<BACnetAddress> getType() {
            return BACnetAddress.class;
        }

        @Override
        public BACnetAddress decodeType(EncodingContext context, UaDecoder decoder) {
            return new BACnetAddress(
                decoder.decodeUInt16("NetworkNumber"),
                decoder.decodeByteString("MacAddress")
            );
        }

        @Override
        public void encodeType(EncodingContext context, UaEncoder encoder, BACnetAddress value) {
            encoder.encodeUInt16("NetworkNumber", value.getNetworkNumber());
            encoder.encodeByteString("MacAddress", value.getMacAddress());
        }
    }
}
