// Stand-in for BACnetAddressBinding of the BACnet OPC UA information model (com.digitalpetri.opcua.models.bacnet; no registry serves it).
package com.digitalpetri.opcua.models.bacnet.types;

import com.digitalpetri.opcua.models.bacnet.BacnetNodeIds;
import java.util.Objects;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UInteger;
import org.eclipse.milo.opcua.stack.core.encoding.EncodingContext;
import org.eclipse.milo.opcua.stack.core.encoding.GenericDataTypeCodec;
import org.eclipse.milo.opcua.stack.core.encoding.UaDecoder;
import org.eclipse.milo.opcua.stack.core.encoding.UaEncoder;
import org.eclipse.milo.opcua.stack.core.types.UaStructuredType;
import org.eclipse.milo.opcua.stack.core.types.builtin.ExpandedNodeId;

public class BACnetAddressBinding implements UaStructuredType {
    public static final ExpandedNodeId TYPE_ID = BacnetNodeIds.id(3002);
    public static final ExpandedNodeId BINARY_ENCODING_ID = BacnetNodeIds.id(5002);
    public static final Codec CODEC = new Codec();

    private final UInteger deviceObjectIdentifier;
    private final BACnetAddress deviceAddress;

    public BACnetAddressBinding(UInteger deviceObjectIdentifier, BACnetAddress deviceAddress) {
        this.deviceObjectIdentifier = deviceObjectIdentifier;
        this.deviceAddress = deviceAddress;
    }

    public UInteger getDeviceObjectIdentifier() {
        return deviceObjectIdentifier;
    }

    public BACnetAddress getDeviceAddress() {
        return deviceAddress;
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
        if (!(o instanceof BACnetAddressBinding that)) return false;
        return Objects.equals(deviceObjectIdentifier, that.deviceObjectIdentifier) && Objects.equals(deviceAddress, that.deviceAddress);
    }

    @Override
    public int hashCode() {
        return Objects.hash(deviceObjectIdentifier, deviceAddress);
    }

    @Override
    public String toString() {
        return "BACnetAddressBinding{" + "deviceObjectIdentifier=" + deviceObjectIdentifier + ", " + "deviceAddress=" + deviceAddress + "}";
    }

    public static final class Codec extends GenericDataTypeCodec<BACnetAddressBinding> {
        @Override
        public Class<BACnetAddressBinding> getType() {
            return BACnetAddressBinding.class;
        }

        @Override
        public BACnetAddressBinding decodeType(EncodingContext context, UaDecoder decoder) {
            return new BACnetAddressBinding(
                decoder.decodeUInt32("DeviceObjectIdentifier"),
                (BACnetAddress) decoder.decodeStruct("DeviceAddress", BACnetAddress.CODEC)
            );
        }

        @Override
        public void encodeType(EncodingContext context, UaEncoder encoder, BACnetAddressBinding value) {
            encoder.encodeUInt32("DeviceObjectIdentifier", value.getDeviceObjectIdentifier());
            encoder.encodeStruct("DeviceAddress", value.getDeviceAddress(), BACnetAddress.CODEC);
        }
    }
}
