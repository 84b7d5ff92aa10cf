package com.garvozo.ignition.common.xmlserialization.serialization;

/**
 * Base for delegates that take part in reference tracking by default; subclasses override
 * isSkipReferenceTracking to opt out.
 */
public abstract class AbstractSerializationDelegate<T> implements SerializationDelegate<T> {
    
    /**
     * Whether reference tracking should be skipped for objects serialized by this delegate.
     * 
     * @return if true, we will not perform any reference tracking for the serialized object
     */
    @Override
    public boolean isSkipReferenceTracking() {
        return false;
    }
}
