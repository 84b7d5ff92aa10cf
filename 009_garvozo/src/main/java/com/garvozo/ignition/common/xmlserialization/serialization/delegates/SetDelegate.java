/*
 * Serializes any Set as an object element that holds one add-call child for each member. The
 * Set.add method is looked up once per delegate and reused for every item.
 */
package com.garvozo.ignition.common.xmlserialization.serialization.delegates;

import com.garvozo.ignition.common.xmlserialization.SerializationException;
import com.garvozo.ignition.common.xmlserialization.serialization.DefaultObjectSerializationDelegate;
import com.garvozo.ignition.common.xmlserialization.serialization.Element;
import com.garvozo.ignition.common.xmlserialization.serialization.XMLSerializationContext;

import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.Set;

/**
 *	Set delegate saves Sets by writing add method calls for each item in the set.
 *
 */
public class SetDelegate extends DefaultObjectSerializationDelegate {
	Method addMethod;
	
	public SetDelegate() {
		try {
			// Looking up add(Object) on the Set interface works for any Set implementation, and a
			// lookup failure is rethrown unchecked so that no delegate is left without its method.
			addMethod = Set.class.getMethod("add", Object.class);
		}
		catch(Exception ex){
			throw new RuntimeException(ex);
		}
	}
	
	public Element serialize(XMLSerializationContext context, Object obj)
			throws SerializationException {
		Element elm = startObject(context,obj);
		serializeElements(context,elm,(Set) obj);
		return elm;
	}

	/**
	 * Children follow the set's iteration order, which a HashSet does not fix, and an empty set
	 * yields the object element with no children.
	 */
	protected void serializeElements(XMLSerializationContext context, Element elm, Set set) throws SerializationException {
		Iterator<Object> iter = set.iterator();
		while(iter.hasNext()) {
			Object obj = iter.next();
			elm.addChild(writeCall(context,addMethod,obj));
		}
	}
}
