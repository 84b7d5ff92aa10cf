package com.garvozo.ignition.common.xmlserialization.serialization.delegates;

import com.garvozo.ignition.common.xmlserialization.SerializationException;
import com.garvozo.ignition.common.xmlserialization.serialization.Element;
import com.garvozo.ignition.common.xmlserialization.serialization.XMLSerializationContext;

import java.lang.reflect.Field;
import java.util.EnumMap;
import java.util.Map;

public class EnumMapDelegate extends MapDelegate
{
	Class ctor[] = new Class[] {
		Class.class
	};
	
	
	public EnumMapDelegate()
	{
	}

	public Element serialize(XMLSerializationContext context,Object obj)
		throws SerializationException
	{
		Class keyType;
		try
		{
			// EnumMap's key type is taken from a key when the map has one; an empty map's key type is
			// read through reflection on a private field, and if that field is missing or cannot be
			// accessed, serialization fails with a SerializationException.
			EnumMap em = (EnumMap)obj;
			if (!em.isEmpty())
			{
				keyType = ((Enum)em.keySet().iterator().next()).getDeclaringClass();
			}
			else
			{
				Field keyField = EnumMap.class.getDeclaredField("keyType");
				keyField.setAccessible(true);
				keyType = (Class)keyField.get(em);
			}
		}
		catch (Exception e)
		{
			throw new SerializationException("Unable to detect enum map key type.",e);
		}
		
		Element elm = startObject(context,obj);
		
		// The key type is written as a constructor argument, so even an empty map can be rebuilt
		// with the right enum class.
		elm.addChild(writeConstructor(context,ctor,new Object[] { keyType }));
		
		serializeElements(context,elm,(Map)obj);
		
		return elm;
	}	
}
