// Stand-in for BACnetStatusFlags of the BACnet OPC UA information model (com.digitalpetri.opcua.models.bacnet; no registry serves it).
package com.digitalpetri.opcua.models.bacnet.types;

import com.digitalpetri.opcua.models.bacnet.BacnetNodeIds;
import java.util.Objects;

import org.eclipse.milo.opcua.stack.core.encoding.EncodingContext;
import org.eclipse.milo.opcua.stack.core.encoding.GenericDataTypeCodec;
import org.eclipse.milo.opcua.stack.core.encoding.UaDecoder;
import org.eclipse.milo.opcua.stack.core.encoding.UaEncoder;
import org.eclipse.milo.opcua.stack.core.types.UaStructuredType;
import org.eclipse.milo.opcua.stack.core.types.builtin.ExpandedNodeId;

public class BACnetStatusFlags implements UaStructuredType {
    public static final ExpandedNodeId TYPE_ID = BacnetNodeIds.id(3006);
    public static final ExpandedNodeId BINARY_ENCODING_ID = BacnetNodeIds.id(5006);
    public static final Codec CODEC = new Codec();

    private final Boolean inAlarm;
    private final Boolean fault;
    private final Boolean overridden;
    private final Boolean outOfService;

    public BACnetStatusFlags(Boolean inAlarm, Boolean fault, Boolean overridden, Boolean outOfService) {
        this.inAlarm = inAlarm;
        this.fault = fault;
        this.overridden = overridden;
        this.outOfService = outOfService;
    }

    public Boolean getInAlarm() {
        return inAlarm;
    }

    public Boolean getFault() {
        return fault;
    }

    public Boolean getOverridden() {
        return overridden;
    }

    public Boolean getOutOfService() {
        return outOfService;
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
        if (!(o instanceof BACnetStatusFlags that)) return false;
        return Objects.equals(inAlarm, that.inAlarm) && Objects.equals(fault, that.fault) && Objects.equals(overridden, that.overridden) && Objects.equals(outOfService, that.outOfService);
    }

    @Override
    public int hashCode() {
        return Objects.hash(inAlarm, fault, overridden, outOfService);
    }

    @Override
    public String toString() {
        return "BACnetStatusFlags{" + "inAlarm=" + inAlarm + ", " + "fault=" + fault + ", " + "overridden=" + overridden + ", " + "outOfService=" + outOfService + "}";
    }

    public static final class Builder {
        private boolean inAlarm;
        private boolean fault;
        private boolean overridden;
        private boolean outOfService;

        public Builder setInAlarm(boolean inAlarm) {
            this.inAlarm = inAlarm;
            return this;
        }

        public Builder setFault(boolean fault) {
            this.fault = fault;
            return this;
        }

        public Builder setOverridden(boolean overridden) {
            this.overridden = overridden;
            return this;
        }

        public Builder setOutOfService(boolean outOfService) {
            this.outOfService = outOfService;
            return this;
        }

        public BACnetStatusFlags build() {
            return new BACnetStatusFlags(inAlarm, fault, overridden, outOfService);
        }
    }

    public static final class Codec extends GenericDataTypeCodec<BACnetStatusFlags> {
        @Override
        public Class<BACnetStatusFlags> getType() {
            return BACnetStatusFlags.class;
        }

        @Override
        public BACnetStatusFlags decodeType(EncodingContext context, UaDecoder decoder) {
            return new BACnetStatusFlags(
                decoder.decodeBoolean("InAlarm"),
                decoder.decodeBoolean("Fault"),
                decoder.decodeBoolean("Overridden"),
                decoder.decodeBoolean("OutOfService")
            );
        }

        @Override
        public void encodeType(EncodingContext context, UaEncoder encoder, BACnetStatusFlags value) {
            encoder.encodeBoolean("InAlarm", value.getInAlarm());
            encoder.encodeBoolean("Fault", value.getFault());
            encoder.encodeBoolean("Overridden", value.getOverridden());
            encoder.encodeBoolean("OutOfService", value.getOutOfService());
        }
    }
}
