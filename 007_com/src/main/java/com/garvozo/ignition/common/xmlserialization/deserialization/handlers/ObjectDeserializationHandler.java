/*
 * Rebuilds an object from an element whose cls attribute names its class, and can call one
 * constructor and then any number of methods, each described by a child element. Each ctor or c
 * child carries a signature, and a c child also carries a method name. The objects nested inside a
 * child arrive one by one through endObject. When the child closes, they are passed as arguments
 * in the order received. Constructor failures propagate, while method-call failures become
 * warnings on the context.
 */
package com.garvozo.ignition.common.xmlserialization.deserialization.handlers;

import com.garvozo.ignition.common.xmlserialization.SerializationException;
import com.garvozo.ignition.common.xmlserialization.deserialization.AbstractDeserializationHandler;
import com.garvozo.ignition.common.xmlserialization.deserialization.AttributesMap;
import com.garvozo.ignition.common.xmlserialization.deserialization.DeserializationContext;
import com.garvozo.ignition.common.xmlserialization.deserialization.DeserializationHandler;
import com.garvozo.ignition.common.xmlserialization.encoding.Decoder;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class ObjectDeserializationHandler extends AbstractDeserializationHandler {
	
	protected Class clazz;
	/**
	 * Arguments gathered from nested objects for the current ctor or c child; they are cleared
	 * after each child closes.
	 */
	protected List<Object> args = new ArrayList<Object>();

	protected String methodName;
	protected Class[] methodSig;
	
	public void startElement(String name, AttributesMap attr,DeserializationContext context) throws Exception {
		
		clazz = attr.getClass("cls");
	}

	public void onBody(Object body) {		
	}

	public Decoder<?> getBodyDecoder() {
		return null;
	}

	public void endElement(DeserializationContext context) throws Exception {
		// Covers an element with neither a ctor nor a c child; with either one, the object was
		// already set.
		if( object==null)
			setObject(clazz.newInstance());
	}

	public void endObject(Object obj) {
		args.add(obj);
	}
	
	public void endSubElement(String name,DeserializationContext context) throws Exception {
		// Copies the collected arguments into an array for reflection; this local shadows the
		// field of the same name.
		Object[] args = new Object[this.args.size()];
		for(int i=0 ; i<this.args.size() ; i++)
			args[i] = this.args.get(i);
		
		if( name.equals("ctor")) {
			Constructor ctor = clazz.getConstructor(methodSig);
			setObject(ctor.newInstance(args));
		}
		else if( name.equals("c")) {
            try {
                Method method = clazz.getMethod(methodName,methodSig);
                method.invoke(object, args);
            } catch (Exception ex) {
                //Catch invocation exceptions so the deserialization process can continue.  Add the exceptions
                //to the deserialization warnings.
                StringBuilder sb = new StringBuilder();
                sb.append("Error invoking [");
                sb.append(object.getClass().getSimpleName());
                sb.append("]");
                sb.append(object.toString());
                sb.append(".");
                sb.append(methodName);
                sb.append("(");
                for (int i = 0; i < args.length; i++) {
                    sb.append(args[i]);
                    if (i < args.length - 1)
                        sb.append(",");
                }
                sb.append(")");
                context.getWarnings().add(new SerializationException(sb.toString(),ex));
            }
		}
		// Resets per-child state whatever the child's name, so arguments gathered for one call
		// never leak into the next.
		this.args.clear();
		methodName = null;
		methodSig = null;
	}
	
	public void startSubElement(String name,AttributesMap attributes,DeserializationContext context) throws Exception {
		if( name.equals("ctor") )
			methodSig = attributes.getSignature("s");
		else if( name.equals("c")) {
			// A method call needs a target, so one is made with the no-argument constructor when
			// no ctor child came first.
			if( object==null )
				setObject(clazz.newInstance());
			methodName = attributes.getString("m");
			methodSig = attributes.getSignature("s");
		}
	}
	
	public String getElementName() {
		return "o";
	}

	public DeserializationHandler clone() {
		return new ObjectDeserializationHandler();
	}

	@Override
	public boolean supportsNestedElements() {
		return true;
	}
}
