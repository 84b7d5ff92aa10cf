// Stand-in for BACnetDayOfMonth of the BACnet OPC UA information model (com.digitalpetri.opcua.models.bacnet; no registry serves it).
package com.digitalpetri.opcua.models.bacnet.types;

import com.digitalpetri.opcua.models.bacnet.BacnetNodeIds;
import org.eclipse.milo.opcua.stack.core.types.UaEnumeratedType;
import org.eclipse.milo.opcua.stack.core.types.builtin.ExpandedNodeId;

public enum BACnetDayOfMonth implements UaEnumeratedType {
    DAY_1(1),
    DAY_2(2),
    DAY_3(3),
    DAY_4(4),
    DAY_5(5),
    DAY_6(6),
    DAY_7(7),
    DAY_8(8),
    DAY_9(9),
    DAY_10(10),
    DAY_11(11),
    DAY_12(12),
    DAY_13(13),
    DAY_14(14),
    DAY_15(15),
    DAY_16(16),
    DAY_17(17),
    DAY_18(18),
    DAY_19(19),
    DAY_20(20),
    DAY_21(21),
    DAY_22(22),
    DAY_23(23),
    DAY_24(24),
    DAY_25(25),
    DAY_26(26),
    DAY_27(27),
    DAY_28(28),
    DAY_29(29),
    DAY_30(30),
    DAY_31(31),
    LAST_DAY(32),
    ODD_DAYS(33),
    EVEN_DAYS(34),
    UNSPECIFIED(255);

    public static final ExpandedNodeId TYPE_ID = BacnetNodeIds.id(3107);

    private final int value;

    BACnetDayOfMonth(int value) {
        this.value = value;
    }

    @Override
    public int getValue() {
        return value;
    }

    @Override
    public ExpandedNodeId getTypeId() {
        return TYPE_ID;
    }

    /** The constant with this BACnet code, or null when the code is not one of them. */
    public static BACnetDayOfMonth from(int value) {
        for (BACnetDayOfMonth v : values()) {
            if (v.value == value) return v;
        }
        return null;
    }
}
