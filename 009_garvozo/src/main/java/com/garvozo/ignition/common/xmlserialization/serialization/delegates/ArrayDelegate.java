/*
 * Serializes any Java array, primitive or object, into an array element. The element records the
 * component class and the length, and holds one child per slot, each serialized through the
 * context.
 */
package com.garvozo.ignition.common.xmlserialization.serialization.delegates;

import com.garvozo.ignition.common.xmlserialization.SerializationException;
import com.garvozo.ignition.common.xmlserialization.encoding.Encoders;
import com.garvozo.ignition.common.xmlserialization.serialization.AbstractSerializationDelegate;
import com.garvozo.ignition.common.xmlserialization.serialization.Element;
import com.garvozo.ignition.common.xmlserialization.serialization.XMLSerializationContext;

import java.lang.reflect.Array;

/** <code>array cls="java.lang.String" len="3"</code> */
public class ArrayDelegate extends AbstractSerializationDelegate<Object>
{
	public ArrayDelegate()
	{
	}

	/**
	 * @see com.garvozo.ignition.common.xmlserialization.serialization.AbstractSerializationDelegate#serialize
	 */
	public Element serialize(XMLSerializationContext context,Object obj)
			throws SerializationException
	{
		Element elm = new Element(obj,"array");
		// The component type is stored, not the array class: a String[] gives String, and an
		// int[][] gives int[].
		elm.setAttribute("cls",Encoders.forClass(obj.getClass().getComponentType()));
		int len = Array.getLength(obj);
		elm.setAttribute("len",len);
		for(int i=0;i < len;i++)
		{
			// Array.get boxes primitive slots, so an int[] yields Integer children. Every slot,
			// nested arrays included, goes back through context.serialize. An empty array gets len
			// 0 and no children.
			elm.addChild(context.serialize(Array.get(obj,i)));
		}
		return elm;
	}
}
