/*
 * Serializes an ArrayList as an arraylist element with a len attribute and one child per item, in
 * list order, each serialized through the context.
 */
package com.garvozo.ignition.common.xmlserialization.serialization.delegates;

import com.garvozo.ignition.common.xmlserialization.SerializationException;
import com.garvozo.ignition.common.xmlserialization.serialization.AbstractSerializationDelegate;
import com.garvozo.ignition.common.xmlserialization.serialization.Element;
import com.garvozo.ignition.common.xmlserialization.serialization.XMLSerializationContext;

import java.util.ArrayList;

public class ArrayListDelegate extends AbstractSerializationDelegate<ArrayList>
{
	/**
	 * @see com.garvozo.ignition.common.xmlserialization.serialization.AbstractSerializationDelegate#serialize
	 */
	public Element serialize(XMLSerializationContext context,ArrayList list)
			throws SerializationException
	{
		Element elm = new Element(list,"arraylist");
		// len is the size when it is read. The list must not change during the loop below, or its
		// iterator may throw ConcurrentModificationException.
		elm.setAttribute("len",list.size());
		for(Object o : list)
		{
			elm.addChild(context.serialize(o));
		}
		return elm;
	}
}
