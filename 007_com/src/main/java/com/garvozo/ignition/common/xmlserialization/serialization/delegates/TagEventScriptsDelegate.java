/*
 * Serializes TagEventScripts as an object element that carries two recorded method calls per
 * defined event: one stores the script text and one stores its enabled flag. Both Method handles
 * are resolved by reflection in the constructor and reused for every event.
 */
package com.garvozo.ignition.common.xmlserialization.serialization.delegates;

import com.garvozo.ignition.common.sqltags.model.scripts.TagEventScripts;
import com.garvozo.ignition.common.xmlserialization.SerializationException;
import com.garvozo.ignition.common.xmlserialization.serialization.DefaultObjectSerializationDelegate;
import com.garvozo.ignition.common.xmlserialization.serialization.Element;
import com.garvozo.ignition.common.xmlserialization.serialization.XMLSerializationContext;

import java.lang.reflect.Method;

public class TagEventScriptsDelegate extends DefaultObjectSerializationDelegate {

	Method setMethod;
	Method setEnabledMethod;
	
	public TagEventScriptsDelegate() {
		try {
			setMethod = TagEventScripts.class.getMethod("set", String.class, String.class);
			setEnabledMethod = TagEventScripts.class.getMethod("setEventEnabled", String.class, boolean.class);
		} catch( Exception ex ) {
			throw new RuntimeException(ex);
		}
	}

	@Override
	public Element serialize(XMLSerializationContext context, Object obj) throws SerializationException {
		Element elm = startObject(context, obj);
		serializeElements(context, elm, (TagEventScripts)obj);
		return elm;
	}
	
	/**
	 * Because this method is protected and separate from serialize, a subclass can add the same
	 * calls to an element it has already started. For events A and B, returned in that order by
	 * getDefinedEvents, the children run set(A), setEventEnabled(A), set(B), setEventEnabled(B).
	 */
	protected void serializeElements(XMLSerializationContext context, Element elm, TagEventScripts scripts) throws SerializationException {
		for(String e: scripts.getDefinedEvents()) {
			elm.addChild(writeCall(context, setMethod, e, scripts.get(e)));
			elm.addChild(writeCall(context, setEnabledMethod, e, scripts.isEventEnabled(e)));
		}
	}
}
