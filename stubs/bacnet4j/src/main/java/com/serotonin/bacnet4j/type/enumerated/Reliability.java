// Stand-in for com.serotonin.bacnet4j.type.enumerated.Reliability of BACnet4J (no registry serves it).
package com.serotonin.bacnet4j.type.enumerated;

import com.serotonin.bacnet4j.type.primitive.Enumerated;

/** The BACnet Reliability enumeration. */
public class Reliability extends Enumerated {
    public static final Reliability noFaultDetected = new Reliability(0);
    public static final Reliability noSensor = new Reliability(1);
    public static final Reliability overRange = new Reliability(2);
    public static final Reliability underRange = new Reliability(3);
    public static final Reliability openLoop = new Reliability(4);
    public static final Reliability shortedLoop = new Reliability(5);
    public static final Reliability noOutput = new Reliability(6);
    public static final Reliability unreliableOther = new Reliability(7);
    public static final Reliability processError = new Reliability(8);
    public static final Reliability multiStateFault = new Reliability(9);
    public static final Reliability configurationError = new Reliability(10);
    public static final Reliability communicationFailure = new Reliability(12);
    public static final Reliability memberFault = new Reliability(13);
    public static final Reliability monitoredObjectFault = new Reliability(14);
    public static final Reliability tripped = new Reliability(15);
    public static final Reliability lampFailure = new Reliability(16);
    public static final Reliability activationFailure = new Reliability(17);
    public static final Reliability renewDhcpFailure = new Reliability(18);
    public static final Reliability renewFdRegistrationFailure = new Reliability(19);
    public static final Reliability restartAutoNegotiationFailure = new Reliability(20);
    public static final Reliability restartFailure = new Reliability(21);
    public static final Reliability proprietaryCommandFailure = new Reliability(22);
    public static final Reliability faultsListed = new Reliability(23);
    public static final Reliability referencedObjectFault = new Reliability(24);

    private static final Names<Reliability> NAMES = new Names<>(Reliability.class);

    public static Reliability forId(int id) {
        return NAMES.forId(id, Reliability::new);
    }

    /** The constant of that name, in any case, or null. */
    public static Reliability forName(String name) {
        return NAMES.forName(name);
    }

    private Reliability(int value) {
        super(value);
    }
}
