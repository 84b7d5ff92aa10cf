// Stand-in for com.serotonin.bacnet4j.type.constructed.BACnetArray of BACnet4J (no registry serves it).
package com.serotonin.bacnet4j.type.constructed;

import com.serotonin.bacnet4j.type.Encodable;
import java.util.Collections;
import java.util.List;

/** A BACnet ARRAY: a sequence of fixed length. */
public class BACnetArray<E extends Encodable> extends SequenceOf<E> {
    public BACnetArray(int size, E fill) {
        super(Collections.nCopies(size, fill));
    }

    public BACnetArray(List<E> values) {
        super(values);
    }

    @Override
    public void add(E value) {
        throw new UnsupportedOperationException("a BACnetArray has a fixed length");
    }
}
