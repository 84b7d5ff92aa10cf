// Stand-in for BACnetEventTransitionBits of the BACnet OPC UA information model (com.digitalpetri.opcua.models.bacnet; no registry serves it).
package com.digitalpetri.opcua.models.bacnet.types;

import com.digitalpetri.opcua.models.bacnet.BacnetNodeIds;
import java.util.Objects;

import org.eclipse.milo.opcua.stack.core.encoding.EncodingContext;
import org.eclipse.milo.opcua.stack.core.encoding.GenericDataTypeCodec;
import org.eclipse.milo.opcua.stack.core.encoding.UaDecoder;
import org.eclipse.milo.opcua.stack.core.encoding.UaEncoder;
import org.eclipse.milo.opcua.stack.core.types.UaStructuredType;
import org.eclipse.milo.opcua.stack.core.types.builtin.ExpandedNodeId;

public class BACnetEventTransitionBits implements UaStructuredType {
    public static final ExpandedNodeId TYPE_ID = BacnetNodeIds.id(3007);
    public static final ExpandedNodeId BINARY_ENCODING_ID = BacnetNodeIds.id(5007);
    public static final Codec CODEC = new Codec();

    private final Boolean toOffnormal;
    private final Boolean toFault;
    private final Boolean toNormal;

    public BACnetEventTransitionBits(Boolean toOffnormal, Boolean toFault, Boolean toNormal) {
        this.toOffnormal = toOffnormal;
        this.toFault = toFault;
        this.toNormal = toNormal;
    }

    public Boolean getToOffnormal() {
        return toOffnormal;
    }

    public Boolean getToFault() {
        return toFault;
    }

    public Boolean getToNormal() {
        return toNormal;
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
        if (!(o instanceof BACnetEventTransitionBits that)) return false;
        return Objects.equals(toOffnormal, that.toOffnormal) && Objects.equals(toFault, that.toFault) && Objects.equals(toNormal, that.toNormal);
    }

    @Override
    public int hashCode() {
        return Objects.hash(toOffnormal, toFault, toNormal);
    }

    @Override
    public String toString() {
        return "BACnetEventTransitionBits{" + "toOffnormal=" + toOffnormal + ", " + "toFault=" + toFault + ", " + "toNormal=" + toNormal + "}";
    }

    public static final class Builder {
        private boolean toOffnormal;
        private boolean toFault;
        private boolean toNormal;

        public Builder setToOffnormal(boolean toOffnormal) {
            this.toOffnormal = toOffnormal;
            return this;
        }

        public Builder setToFault(boolean toFault) {
            this.toFault = toFault;
            return this;
        }

        public Builder setToNormal(boolean toNormal) {
            this.toNormal = toNormal;
            return this;
        }

        public BACnetEventTransitionBits build() {
            return new BACnetEventTransitionBits(toOffnormal, toFault, toNormal);
        }
    }

    public static final class Codec extends GenericDataTypeCodec<BACnetEventTransitionBits> {
        @Override
        public Class<BACnetEventTransitionBits> getType() {
            return BACnetEventTransitionBits.class;
        }

        @Override
        public BACnetEventTransitionBits decodeType(EncodingContext context, UaDecoder decoder) {
            return new BACnetEventTransitionBits(
                decoder.decodeBoolean("ToOffnormal"),
                decoder.decodeBoolean("ToFault"),
                decoder.decodeBoolean("ToNormal")
            );
        }

        @Override
        public void encodeType(EncodingContext context, UaEncoder encoder, BACnetEventTransitionBits value) {
            encoder.encodeBoolean("ToOffnormal", value.getToOffnormal());
            encoder.encodeBoolean("ToFault", value.getToFault());
            encoder.encodeBoolean("ToNormal", value.getToNormal());
        }
    }
}
