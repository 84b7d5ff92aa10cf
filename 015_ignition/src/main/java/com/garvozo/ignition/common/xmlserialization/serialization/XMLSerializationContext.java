package com.garvozo.ignition.common.xmlserialization.serialization;

import com.garvozo.ignition.common.xmlserialization.ClassNameResolver;
import com.garvozo.ignition.common.xmlserialization.SerializationException;
import com.garvozo.ignition.common.xmlserialization.encoding.Encoders;
import com.garvozo.ignition.common.xmlserialization.serialization.equalitydelegates.EqualityDelegate;
import com.garvozo.ignition.common.xmlserialization.serialization.equalitydelegates.EqualityDelegateSupport;

/**
 * This class captures the various parts which any given serialization call may need to have access to when working with
 * an XMLSerializer currently in the process of serializing.
 * <p>
 * Usually the context is passed along immediately by the serializer, and the responsibility of the serialization delegate
 * to see to those serializations as they happen in the subcomponents of the object being populated...
 * <p>
 */
public class XMLSerializationContext {

    protected XMLSerializer serializer;

    private final EqualityDelegateSupport support = new EqualityDelegateSupport();

    private final ReferenceTracker tracker = new ReferenceTracker(support);

    /**
     * One shared element is returned for every null value.
     */
    private final Element nullElement = new Element(null, "null");

    public XMLSerializationContext(final XMLSerializer serializer) {
        this.serializer = serializer;
    }

    /**
     * Serialization implementers SHOULD call this method whenever they would write some element AND if sub-recursion
     * is expected to occur.  THIS METHOD SHOULD NOT BE USED during internal serialization of Java primitives, such as
     * the property keys of maps, or special-behavior returns from delegates.
     * <p>
     *
     * @param obj the object to emit or reference
     * @return the new sub-element that has been produced
     */
    public Element serialize(final Object obj)
        throws SerializationException {
        if (obj == null) {
            return nullElement;
        }
        SerializationDelegate<Object> delegate = serializer.lookupDelegate(obj);
        // Objects serialized this way are never entered in the tracker, so getRefForElement
        // reports -1 for their elements, and equal later instances are written in full again.
        if (delegate.isSkipReferenceTracking()) {
            //skipping reference tracking... no 'ref' will be emitted, and this object
            // will not play a part in later de-duping... just get the elm and flag it not-ref-tracked
            final Element elm = delegate.serialize(this, obj);
            elm.setSkipRefTracking(true);
            return elm;
        }
        else {
            int refId = tracker.track(obj);
            // The first sighting is written in full. A later value-equal object becomes a "ref"
            // element holding the id assigned at that moment, so the first element can learn its
            // id afterwards through getRefForElement.
            if (refId < 0) {
                //original instance, not reference, here to stay!
                return delegate.serialize(this, obj);
            }
            //returning reference, new element as ref
            return new Element(
                null,
                "ref",
                Encoders.forInt(refId)
            );
        }
    }

    /**
     * The reference tracker maintains a record of objects which were serialized and assigns ids for them.
     * <p>
     * This method will test whether an element is being used in a reference.
     * <p>
     * In the case that it is, it will return a numeric identifier associated with the element.
     * If not it will return -1.
     *
     * @param elm The element that is being inquired on
     * @return -1 if no reference ids have been assigned to this element, otherwise the reference id assigned to
     *         its object
     */
    public int getRefForElement(final Element elm) {
        // Elements without an object, such as call, ctor, ref and null elements, never carry a
        // reference id.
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

    public boolean safeEquals(Object foo, Object bar) {
        return support.safeEquals(foo, bar);
    }

    public void registerEqualityDelegate(Class<?> type, EqualityDelegate<?> delegate) {
        support.registerEqualityDelegate(type, delegate);
    }

}
