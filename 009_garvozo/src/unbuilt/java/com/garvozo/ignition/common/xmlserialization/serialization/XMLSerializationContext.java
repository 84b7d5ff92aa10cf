package com.garvozo.ignition.common.xmlserialization.serialization;

import com.garvozo.ignition.common.xmlserialization.ClassNameResolver;
import com.garvozo.ignition.common.xmlserialization.SerializationException;
import com.garvozo.ignition.common.xmlserialization.encoding.Encoders;

public class XMLSerializationContext {
    protected XMLSerializer serializer;

    ReferenceTracker tracker;

    public XMLSerializationContext(XMLSerializer serializer) {
        tracker = new ReferenceTracker();
        this.serializer = serializer;
    }

    /**
     * A null object yields one shared "null" element instead of calling a delegate.
     */
    public Element serialize(Object obj) throws SerializationException {
        if (obj == null) {
            return nullElement;
        }

        SerializationDelegate delegate = serializer.lookupDelegate(obj);

        // If the {@code isSkipReferenceTracking()} method on the delegate returns true then
        // we simply return the element serialized by the delegate without reference
        // tracking or checking.

        if (delegate.isSkipReferenceTracking()) {
            Element elm = delegate.serialize(this, obj);
            // Marked so getRefForElement reports -1 and no id is looked up for it.
            elm.setSkipRefTracking(true);
            return elm;
        }

        // The first occurrence is serialized in full; each later equal object becomes a "ref"
        // element carrying the id, for example 0 for the first object seen twice.
        int refId = tracker.track(obj);
        if (refId < 0) {
            // If tracking has returned a "-1" value, that indicates the passed object should be
            // fully serialized.
            return delegate.serialize(this, obj);
        } else {
            // Otherwise, by definition, this object is a duplicate of a prior object:
            return new Element(null, "ref", Encoders.forInt(refId));
        }
    }

    public int getRefForElement(Element elm) {
        // Elements with no object, such as ref and null elements, or untracked elements, never
        // carry an id.
        if (elm.getObject() == null || elm.isSkipRefTracking()) {
            return -1;
        }

        return tracker.getRefId(elm.getObject());
    }

    public Object getCleanCopy(Class type) throws SerializationException {
        return serializer.getCleanCopy(type);
    }

    public ClassNameResolver getClassNameMap() {
        return serializer.getClassNameMap();
    }

    private Element nullElement = new Element(null, "null");
}
