package com.garvozo.ignition.common.xmlserialization.serialization.delegates;

import com.garvozo.ignition.common.xmlserialization.SerializationException;
import com.garvozo.ignition.common.xmlserialization.serialization.Element;
import com.garvozo.ignition.common.xmlserialization.serialization.XMLSerializationContext;

import java.util.Comparator;
import java.util.Map;
import java.util.TreeMap;

/**
 * Extends the MapDelegate, so that when we deserialize TreeMap instances, we're sure to construct a Comparator
 * which matches that of the TreeMap
 */
@SuppressWarnings("rawtypes")
public class TreeMapDelegate extends MapDelegate {
	/**
	 * Constructor signature used on read: a single Comparator argument.
	 */
	Class[] comparator = new Class[] { Comparator.class };

	/**
	 * The constructor child is added before the entries so the map is rebuilt with its comparator
	 * before any put happens; a null comparator is written as-is.
	 */
	public Element serialize(XMLSerializationContext context, Object obj) throws SerializationException {
		Element elm = startObject(context, obj);
		elm.addChild(writeConstructor(context, comparator, new Object[] { ((TreeMap) obj).comparator() }));
		serializeElements(context, elm, (Map) obj);
		return elm;
	}

}
