/*
 * Maps Boolean values to one of two shared, childless elements named true and false, which the
 * writer emits as <true/> and <false/>.
 */
package com.garvozo.ignition.common.xmlserialization.serialization.delegates;

import com.garvozo.ignition.common.xmlserialization.SerializationException;
import com.garvozo.ignition.common.xmlserialization.serialization.AbstractSerializationDelegate;
import com.garvozo.ignition.common.xmlserialization.serialization.Element;
import com.garvozo.ignition.common.xmlserialization.serialization.XMLSerializationContext;

public class BooleanDelegate extends AbstractSerializationDelegate<Boolean>
{

	/**
	 * @see com.garvozo.ignition.common.xmlserialization.serialization.AbstractSerializationDelegate#serialize
	 */
	public Element serialize(XMLSerializationContext context,Boolean bool)
			throws SerializationException
	{
		// Every call returns the same static Element instance, so callers must not modify it.
		return bool.booleanValue() ? TRUE : FALSE;
	}
	
	/** Always skip reference tracking on booleans **/
	public boolean isSkipReferenceTracking()
	{
		return true;
	}
	
	/**
	 * Built with a null object, which fits isSkipReferenceTracking: the writer asserts a non-null
	 * object whenever it writes an id.
	 */
	private static Element TRUE = new Element(null,"true");
	private static Element FALSE = new Element(null,"false");	
}
