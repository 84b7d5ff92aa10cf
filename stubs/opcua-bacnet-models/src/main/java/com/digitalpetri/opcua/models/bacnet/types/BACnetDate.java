// Stand-in for BACnetDate of the BACnet OPC UA information model (com.digitalpetri.opcua.models.bacnet; no registry serves it).
package com.digitalpetri.opcua.models.bacnet.types;

import com.digitalpetri.opcua.models.bacnet.BacnetNodeIds;
import java.util.Objects;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UShort;
import org.eclipse.milo.opcua.stack.core.encoding.EncodingContext;
import org.eclipse.milo.opcua.stack.core.encoding.GenericDataTypeCodec;
import org.eclipse.milo.opcua.stack.core.encoding.UaDecoder;
import org.eclipse.milo.opcua.stack.core.encoding.UaEncoder;
import org.eclipse.milo.opcua.stack.core.types.UaStructuredType;
import org.eclipse.milo.opcua.stack.core.types.builtin.ExpandedNodeId;

public class BACnetDate implements UaStructuredType {
    public static final ExpandedNodeId TYPE_ID = BacnetNodeIds.id(3003);
    public static final ExpandedNodeId BINARY_ENCODING_ID = BacnetNodeIds.id(5003);
    public static final Codec CODEC = new Codec();

    private final UShort year;
    private final BACnetMonth month;
    private final BACnetDayOfMonth dayOfMonth;
    private final BACnetDayOfWeek dayOfWeek;

    public BACnetDate(UShort year, BACnetMonth month, BACnetDayOfMonth dayOfMonth, BACnetDayOfWeek dayOfWeek) {
        this.year = year;
        this.month = month;
        this.dayOfMonth = dayOfMonth;
        this.dayOfWeek = dayOfWeek;
    }

    public UShort getYear() {
        return year;
    }

    public BACnetMonth getMonth() {
        return month;
    }

    public BACnetDayOfMonth getDayOfMonth() {
        return dayOfMonth;
    }

    public BACnetDayOfWeek getDayOfWeek() {
        return dayOfWeek;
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
        if (!(o instanceof BACnetDate that)) return false;
        return Objects.equals(year, that.year) && Objects.equals(month, that.month) && Objects.equals(dayOfMonth, that.dayOfMonth) && Objects.equals(dayOfWeek, that.dayOfWeek);
    }

    @Override
    public int hashCode() {
        return Objects.hash(year, month, dayOfMonth, dayOfWeek);
    }

    @Override
    public String toString() {
        return "BACnetDate{" + "year=" + year + ", " + "month=" + month + ", " + "dayOfMonth=" + dayOfMonth + ", " + "dayOfWeek=" + dayOfWeek + "}";
    }

    public static final class Codec extends GenericDataTypeCodec<BACnetDate> {
        @Override
        public Class<BACnetDate> getType() {
            return BACnetDate.class;
        }

        @Override
        public BACnetDate decodeType(EncodingContext context, UaDecoder decoder) {
            return new BACnetDate(
                decoder.decodeUInt16("Year"),
                BACnetMonth.from(decoder.decodeEnum("Month")),
                BACnetDayOfMonth.from(decoder.decodeEnum("DayOfMonth")),
                BACnetDayOfWeek.from(decoder.decodeEnum("DayOfWeek"))
            );
        }

        @Override
        public void encodeType(EncodingContext context, UaEncoder encoder, BACnetDate value) {
            encoder.encodeUInt16("Year", value.getYear());
            encoder.encodeEnum("Month", value.getMonth());
            encoder.encodeEnum("DayOfMonth", value.getDayOfMonth());
            encoder.encodeEnum("DayOfWeek", value.getDayOfWeek());
        }
    }
}
