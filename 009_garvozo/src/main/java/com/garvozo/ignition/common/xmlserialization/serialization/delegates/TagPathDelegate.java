/*
 * Writes a TagPath as one element named tagpath whose body holds the path's full string form and
 * which has no child elements.
 */
package com.garvozo.ignition.common.xmlserialization.serialization.delegates;

import com.garvozo.ignition.common.sqltags.model.TagPath;
import com.garvozo.ignition.common.xmlserialization.SerializationException;
import com.garvozo.ignition.common.xmlserialization.encoding.Encoders;
import com.garvozo.ignition.common.xmlserialization.serialization.AbstractSerializationDelegate;
import com.garvozo.ignition.common.xmlserialization.serialization.Element;
import com.garvozo.ignition.common.xmlserialization.serialization.XMLSerializationContext;

/**
 *  Serializer delegate for TagPath objects, which just writes out the TagPath as
 *	a single string.
 *
 */
public class TagPathDelegate extends AbstractSerializationDelegate<TagPath> {
	public Element serialize(XMLSerializationContext context, TagPath obj) throws SerializationException {
		Element elm = new Element(obj,"tagpath");
		// The full string form is the element's whole content, so anything it leaves out of the
		// path is not recorded.
		elm.setBody(Encoders.forString(obj.toStringFull(),true));
		return elm;
	}
}
