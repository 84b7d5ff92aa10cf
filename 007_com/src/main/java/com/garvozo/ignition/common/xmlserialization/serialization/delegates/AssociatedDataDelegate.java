/*
 * Writes an AssociatedData entry as a bodiless associatedData element whose two attributes carry
 * its value type, encoded by Encoders.forClass, and its name.
 */
package com.garvozo.ignition.common.xmlserialization.serialization.delegates;

import com.garvozo.ignition.common.alarming.config.AssociatedData;
import com.garvozo.ignition.common.xmlserialization.SerializationException;
import com.garvozo.ignition.common.xmlserialization.encoding.Encoders;
import com.garvozo.ignition.common.xmlserialization.serialization.AbstractSerializationDelegate;
import com.garvozo.ignition.common.xmlserialization.serialization.Element;
import com.garvozo.ignition.common.xmlserialization.serialization.XMLSerializationContext;

public class AssociatedDataDelegate extends AbstractSerializationDelegate<AssociatedData> {

	public static final String ELEMENT_NAME = "associatedData";
	
	@Override
	public Element serialize(XMLSerializationContext context, AssociatedData obj) throws SerializationException {
		Element elm = new Element(obj, ELEMENT_NAME);
		// The type goes under the short attribute key cls, so anything that reads this element has
		// to use that key and the same class encoding.
		elm.setAttribute("cls", Encoders.forClass(obj.getType()));
		elm.setAttribute("name", obj.getName());
		return elm;
	}
}
