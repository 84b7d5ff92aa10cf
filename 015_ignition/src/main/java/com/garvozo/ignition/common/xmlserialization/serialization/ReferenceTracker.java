package com.garvozo.ignition.common.xmlserialization.serialization;

import com.garvozo.ignition.common.xmlserialization.serialization.equalitydelegates.EqualityDelegateSupport;

import java.util.HashMap;
import java.util.Map;

/**
 * The ReferenceTracker tracks object references during the serialization process.
 * This means that for any Objects that are equal by value (according to the equality
 * delegates), a back-reference to the first instance can be emitted in the output,
 * rather than writing the entire object's information again.
 */
public class ReferenceTracker {
    /**
     * Keys wrap objects so lookups use the equality delegates, meaning objects equal by value
     * share one entry.
     */
    private final Map<Object, Ref> refMap = new HashMap<Object, Ref>(1024);

    private final EqualityDelegateSupport equalityDelegateSupport;

    int nextId;

    public ReferenceTracker(EqualityDelegateSupport equalityDelegateSupport) {
        this.equalityDelegateSupport = equalityDelegateSupport;
    }


    /**
     * Teach the tracker that you are about to write this object.
     *
     * @param obj       the object being written
     * @return the reference id if this object has been seen before, otherwise -1
     */
    int track(Object obj) {
        // Ids are handed out only when an object is seen a second time. For example, seeing A, B,
        // A, B gives -1, -1, 0, 1.
        Ref r = refMap.get(keyWrap(obj));
        if (r != null) {
            if (r.id < 0) {
                //first reference back to this object... number it so it can be referred to
                r.id = nextId++;
            }
            return r.id;
        }
        //at first sighting we always emit text and track for next time
        refMap.put(keyWrap(obj), new Ref());
        return -1;
    }

    int getRefId(Object obj) {
        Ref r = refMap.get(keyWrap(obj));
        if (r == null) {
            // An object that was never tracked still gets -1, the same as one seen only once,
            // after the warning is printed.
            System.err.println("Warning: Reference never tracked during serialization: " + obj);
            return -1;
        }
        return r.id;
    }

    private Object keyWrap(Object obj) {
        return new Key(obj);
    }

    private class Key {
        Object o;

        public Key(Object o) {
            this.o = o;
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof Key)) {
                return false;
            }
            return equalityDelegateSupport.safeEquals(o, ((Key) obj).o);
        }

        @Override
        public int hashCode() {
            // This must stay consistent with equals above, or value-equal objects would land in
            // different buckets and never be deduplicated.
            return equalityDelegateSupport.safeHashCode(o);
        }
    }

    private class Ref {
        // a -1 id indicates that the element has been seen, but not referred back to...
        int id;

        private Ref() {
            this.id = -1;
        }
    }
}
