/*
 * Writes a Locale as an object element holding a single three-string constructor call built from
 * its language, country and variant.
 */
package com.garvozo.ignition.common.xmlserialization.serialization.delegates;

import com.garvozo.ignition.common.xmlserialization.SerializationException;
import com.garvozo.ignition.common.xmlserialization.serialization.DefaultObjectSerializationDelegate;
import com.garvozo.ignition.common.xmlserialization.serialization.Element;
import com.garvozo.ignition.common.xmlserialization.serialization.XMLSerializationContext;

import java.util.Locale;

public class LocaleDelegate extends DefaultObjectSerializationDelegate {

	Class[] params = new Class[] {String.class, String.class, String.class};
	
	@Override
	public Element serialize(XMLSerializationContext context, Object obj) throws SerializationException {
		Element elm = startObject(context, obj);
		Locale l = (Locale)obj; 
		// For example, Locale.US yields the arguments "en", "US" and "", because an absent variant
		// comes back as an empty string.
		elm.addChild(writeConstructor(context, params, new Object[] { l.getLanguage(), l.getCountry(), l.getVariant() }));
		return elm;
	}
}
