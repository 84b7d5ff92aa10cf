/*
 * Writes a TagPath as a tagpath element with no attributes; its text body is the full string form
 * of the path, encoded by Encoders.forString.
 */
package com.garvozo.ignition.common.xmlserialization.serialization.delegates;

import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.xmlserialization.SerializationException;
import com.garvozo.ignition.common.xmlserialization.encoding.Encoders;
import com.garvozo.ignition.common.xmlserialization.serialization.AbstractSerializationDelegate;
import com.garvozo.ignition.common.xmlserialization.serialization.Element;
import com.garvozo.ignition.common.xmlserialization.serialization.XMLSerializationContext;

public class TagPathDelegate2 extends AbstractSerializationDelegate<TagPath> {
	@Override
	public Element serialize(XMLSerializationContext context, TagPath obj) throws SerializationException {
		Element elm = new Element(obj, "tagpath");
		elm.setBody(Encoders.forString(obj.toStringFull(),true));
		return elm;
	}
}
