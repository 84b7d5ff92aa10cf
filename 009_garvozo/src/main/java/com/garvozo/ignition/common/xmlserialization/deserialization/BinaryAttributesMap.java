/*
 * Holds attribute values already decoded from binary input, keyed by name, along with the decoder
 * that produced each one. Code in this package fills it through putAttribute and empties it with
 * reset. BinaryParser reuses one instance for every element, so its contents last only until the
 * next element is read.
 */
package com.garvozo.ignition.common.xmlserialization.deserialization;

import com.garvozo.ignition.common.xmlserialization.encoding.Decoder;
import com.garvozo.ignition.common.xmlserialization.encoding.Decoders;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BinaryAttributesMap extends AbstractAttributesMap {
    Map<String,Object> attributes = new HashMap<String, Object>();
    Map<String,Decoder<?>> decoders = new HashMap<String, Decoder<?>>();

    /**
	 * Raw put of an already decoded attribute value and the decoder that produced it.
	 */
	void putAttribute(String name, Object value, Decoder<?> decoder) {
		attributes.put(name, value);
		decoders.put(name, decoder);
	}

	void reset() {
	    decoders.clear();
		attributes.clear();
	}

	public int getLength() {
		return attributes.size();
	}

	/**
	 * The names are copied and sorted on every call, so index i means the i-th name in
	 * alphabetical order, not the order they were put. An index outside 0 to getLength()-1 throws
	 * IndexOutOfBoundsException.
	 */
	public String getName(int i) {
		List<String> alphaNames = new ArrayList<String>(attributes.keySet());
		Collections.sort(alphaNames);
		return alphaNames.get(i);
	}

	public Decoder<?> getDecoder(String name) {
		return decoders.get(name);
	}

	@SuppressWarnings("unchecked")
    public <T> T getValue(String name, Decoder<T> decoder) throws IOException {
		Object raw = attributes.get(name);
		if(raw != null && decoder == Decoders.STRING_DECODER && raw.getClass() != String.class) {
			raw = raw.toString();
		}
		return (T)raw;
	}

}
