// Stand-in for com.serotonin.bacnet4j.type.enumerated.Segmentation of BACnet4J (no registry serves it).
package com.serotonin.bacnet4j.type.enumerated;

import com.serotonin.bacnet4j.type.primitive.Enumerated;

/** The BACnet Segmentation enumeration. */
public class Segmentation extends Enumerated {
    public static final Segmentation segmentedBoth = new Segmentation(0);
    public static final Segmentation segmentedTransmit = new Segmentation(1);
    public static final Segmentation segmentedReceive = new Segmentation(2);
    public static final Segmentation noSegmentation = new Segmentation(3);

    private static final Names<Segmentation> NAMES = new Names<>(Segmentation.class);

    public static Segmentation forId(int id) {
        return NAMES.forId(id, Segmentation::new);
    }

    /** The constant of that name, in any case, or null. */
    public static Segmentation forName(String name) {
        return NAMES.forName(name);
    }

    private Segmentation(int value) {
        super(value);
    }
}
