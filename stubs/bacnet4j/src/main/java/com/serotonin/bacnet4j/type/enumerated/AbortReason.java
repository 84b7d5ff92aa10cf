// Stand-in for com.serotonin.bacnet4j.type.enumerated.AbortReason of BACnet4J (no registry serves it).
package com.serotonin.bacnet4j.type.enumerated;

import com.serotonin.bacnet4j.type.primitive.Enumerated;

/** The BACnet AbortReason enumeration. */
public class AbortReason extends Enumerated {
    public static final AbortReason other = new AbortReason(0);
    public static final AbortReason bufferOverflow = new AbortReason(1);
    public static final AbortReason invalidApduInThisState = new AbortReason(2);
    public static final AbortReason preemptedByHigherPriorityTask = new AbortReason(3);
    public static final AbortReason segmentationNotSupported = new AbortReason(4);
    public static final AbortReason securityError = new AbortReason(5);
    public static final AbortReason insufficientSecurity = new AbortReason(6);
    public static final AbortReason windowSizeOutOfRange = new AbortReason(7);
    public static final AbortReason applicationExceededReplyTime = new AbortReason(8);
    public static final AbortReason outOfResources = new AbortReason(9);
    public static final AbortReason tsmTimeout = new AbortReason(10);
    public static final AbortReason apduTooLong = new AbortReason(11);

    private static final Names<AbortReason> NAMES = new Names<>(AbortReason.class);

    public static AbortReason forId(int id) {
        return NAMES.forId(id, AbortReason::new);
    }

    /** The constant of that name, in any case, or null. */
    public static AbortReason forName(String name) {
        return NAMES.forName(name);
    }

    private AbortReason(int value) {
        super(value);
    }
}
