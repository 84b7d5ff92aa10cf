/*
 * Base for delegates whose objects become a single leaf element. serialize wraps the object in an
 * Element named by the elementName given at construction, and the subclass's newEncoder supplies
 * the body. No attributes or children are added here.
 */
package com.garvozo.ignition.common.xmlserialization.serialization.delegates;

import com.garvozo.ignition.common.xmlserialization.SerializationException;
import com.garvozo.ignition.common.xmlserialization.encoding.EncoderFactory;
import com.garvozo.ignition.common.xmlserialization.serialization.AbstractSerializationDelegate;
import com.garvozo.ignition.common.xmlserialization.serialization.Element;
import com.garvozo.ignition.common.xmlserialization.serialization.XMLSerializationContext;

public abstract class AbstractEncoderDelegate<T> extends AbstractSerializationDelegate<T> implements EncoderFactory<T>
{
	protected String elementName;
	
	public AbstractEncoderDelegate(String elementName)
	{
		this.elementName = elementName;
	}

	public Element serialize(XMLSerializationContext context, T obj)
			throws SerializationException
	{
		// The encoder is created here and holds the object, so its text or binary form is produced
		// only when the element is written.
		return new Element(obj,elementName,newEncoder(obj));
	}	
}
