/*
 * Adapts any EncoderFactory into a serialization delegate, so the factory's encoder becomes the
 * body of a leaf element with the given name. Whether its objects skip reference ids is a mutable
 * flag. It is true unless the three-argument constructor or the setter sets it otherwise.
 */
package com.garvozo.ignition.common.xmlserialization.serialization.delegates;

import com.garvozo.ignition.common.xmlserialization.encoding.Encoder;
import com.garvozo.ignition.common.xmlserialization.encoding.EncoderFactory;

/**
 * Serializes objects through an EncoderFactory, skipping
 * reference tracking by default.
 */
public class EncoderFactoryDelegate extends AbstractEncoderDelegate<Object>
{
	/**
	 * Raw type, so newEncoder passes it any Object; nothing here checks that the value suits the
	 * factory.
	 */
	protected EncoderFactory factory;
	protected boolean skipReferenceTracking = true;
	
	public <T> EncoderFactoryDelegate(String elementName,EncoderFactory<T> factory)
	{
		this(elementName,factory,true);
	}
	
	public <T> EncoderFactoryDelegate(String elementName,EncoderFactory<T> factory,
			boolean skipReferenceTracking)
	{
		super(elementName);
		this.factory = factory;
		this.skipReferenceTracking = skipReferenceTracking;		
	}
	
	public Encoder newEncoder(Object object)
	{
		// Hands off directly to the factory; the element itself is built by
		// AbstractEncoderDelegate.serialize.
		return factory.newEncoder(object);
	}

	/**
	 * @see com.garvozo.ignition.common.xmlserialization.serialization.AbstractSerializationDelegate#isSkipReferenceTracking
	 */
	public boolean isSkipReferenceTracking()
	{
		return skipReferenceTracking;
	}
	
	/** Sets whether objects handled by this delegate skip object reference ids. */
	public void setSkipReferenceTracking(boolean skipReferenceTracking)
	{
		this.skipReferenceTracking = skipReferenceTracking;
	}
}
