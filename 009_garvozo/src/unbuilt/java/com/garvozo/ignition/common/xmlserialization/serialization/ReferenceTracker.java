package com.garvozo.ignition.common.xmlserialization.serialization;

import java.util.HashMap;
import java.util.Map;

public class ReferenceTracker {
    private Map<Object, Ref> refMap;

    int nextId;

    public ReferenceTracker() {
        refMap = new HashMap<Object, Ref>(1024);
    }

    /**
     * Returns -1 on the first sighting so the caller serializes fully; a later sighting assigns an
     * id on demand, so ids run 0, 1, 2 only for objects seen at least twice.
     */
    int track(Object key) {
        Ref ref = refMap.get(keyWrap(key));
        if (ref != null) {
            //
            // We have already seen and tracked this object, if it's not
            // already got an id, give it the next one
            //
            if (ref.id < 0) {
                ref.id = nextId++;
            }
            return ref.id;
        } else {
            //
            // Initial tracking of this object. Simply record the initial
            // occurrence and return -1. The serialized element should be used.
            //
            refMap.put(keyWrap(key), new Ref());
            return -1;
        }
    }

    /**
     * Gives -1 for an object tracked only once, meaning no ref element points back to it.
     */
    int getRefId(Object key) {
        Ref ref = refMap.get(keyWrap(key));
        if (ref == null) {
            // This should NEVER happen!
            System.err.println("Warning: Reference never tracked during serialization: " + key);
            return -1;
        }

        return ref.id;
    }

    private Object keyWrap(Object obj) {
        return new Key(obj);
    }

    /**
     * Wraps each key so map lookups use safeEquals and safeHashCode rather than the object's own
     * equals and hashCode.
     */
    private class Key {
        Object o;
        public Key(Object o) { this.o = o; }
        public boolean equals(Object obj) { return DefaultObjectSerializationDelegate.safeEquals(o, ((Key)obj).o); }
        public int hashCode() { return DefaultObjectSerializationDelegate.safeHashCode(o); }
    }

    private class Ref {
        int id = -1;
    }

}
