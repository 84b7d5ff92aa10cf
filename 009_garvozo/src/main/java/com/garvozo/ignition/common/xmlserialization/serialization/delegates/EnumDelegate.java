/*
 * Serializes an enum constant as a childless enum element that carries its enum class and the
 * constant's name.
 */
package com.garvozo.ignition.common.xmlserialization.serialization.delegates;

import com.garvozo.ignition.common.xmlserialization.SerializationException;
import com.garvozo.ignition.common.xmlserialization.encoding.Encoders;
import com.garvozo.ignition.common.xmlserialization.serialization.AbstractSerializationDelegate;
import com.garvozo.ignition.common.xmlserialization.serialization.Element;
import com.garvozo.ignition.common.xmlserialization.serialization.XMLSerializationContext;

/** <code>enum cls="my.package.MyEnum" n="ONE"</code> */
public class EnumDelegate extends AbstractSerializationDelegate<Object>
{
	public EnumDelegate()
	{
	}

	/**
	 * @see com.garvozo.ignition.common.xmlserialization.serialization.AbstractSerializationDelegate#serialize
	 */
	public Element serialize(XMLSerializationContext context,Object obj)
			throws SerializationException
	{
		Element elm = new Element(obj,"enum");
		// getDeclaringClass gives the enum type even for a constant with its own body, whose
		// getClass would be an anonymous subclass. A non-enum obj fails on this cast with
		// ClassCastException.
		elm.setAttribute("cls",Encoders.forClass(((Enum)obj).getDeclaringClass()));
		// name() is used rather than toString, so an overridden toString does not change the
		// output.
		elm.setAttribute("n",((Enum)obj).name());
		return elm;
	}
}
