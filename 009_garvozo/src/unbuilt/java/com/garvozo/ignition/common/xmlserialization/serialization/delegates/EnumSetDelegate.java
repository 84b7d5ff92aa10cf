/*
 * Serializes an EnumSet as an enumset element that holds its element enum class and one child per
 * member, each serialized through the context. The constructor registers with XMLSerializer an
 * empty EnumSet for each of the two implementation classes the JDK picks by enum size, built from
 * the nested Regular and Jumbo enums. The element class is read by reflection from EnumSet's
 * private elementType field, so an empty set still records its class.
 */
package com.garvozo.ignition.common.xmlserialization.serialization.delegates;

import com.garvozo.ignition.common.xmlserialization.SerializationException;
import com.garvozo.ignition.common.xmlserialization.encoding.Encoders;
import com.garvozo.ignition.common.xmlserialization.serialization.AbstractSerializationDelegate;
import com.garvozo.ignition.common.xmlserialization.serialization.Element;
import com.garvozo.ignition.common.xmlserialization.serialization.XMLSerializationContext;
import com.garvozo.ignition.common.xmlserialization.serialization.XMLSerializer;

import java.lang.reflect.Field;
import java.util.EnumSet;

public class EnumSetDelegate extends AbstractSerializationDelegate<EnumSet>
{
	public EnumSetDelegate()
	{
	 	// In a regular VM, the RegularEnumSet class is used for enum sets with less than 65 values.		
		XMLSerializer.setCleanCopy(
				EnumSet.noneOf(Regular.class).getClass(), 
				EnumSet.noneOf(Regular.class)
		);
		
		
		// Jumbo has 65 constants, one more than fit in a single long, so noneOf returns the other
		// implementation class.
		XMLSerializer.setCleanCopy(
				EnumSet.noneOf(Jumbo.class).getClass(), 
				EnumSet.noneOf(Jumbo.class)
		);
	}
	
	
	/**
	 * @see com.garvozo.ignition.common.xmlserialization.serialization.AbstractSerializationDelegate#serialize
	 */
	public Element serialize(XMLSerializationContext context,EnumSet obj)
			throws SerializationException
	{
		Element elm = new Element(obj,"enumset");		
		Class keyType;
		try
		{			
			// Reflection is used because EnumSet has no getter for its element type. Any failure,
			// such as the field being absent or access being refused, becomes a
			// SerializationException.
			Field keyField = EnumSet.class.getDeclaredField("elementType");
			keyField.setAccessible(true);
			keyType = (Class)keyField.get(obj);
		}
		catch (Exception e)
		{
			throw new SerializationException("Unable to detect enum set key type.",e);
		}
		
		elm.setAttribute("cls",Encoders.forClass(keyType));
		
		// EnumSet iterates in ordinal order, so children appear in declaration order; an empty set
		// gets no children.
		for(Object o : obj)
		{
			elm.addChild(context.serialize(o));
		}
		
		return elm;
	}
	
	// Used to obtain the enum set implementation classes for small and large enums
	public static enum Regular
	{
		/**
		 * A single constant is enough to get the implementation class used for small enums.
		 */
		JUST_ONE
	}

	/**
	 * Needs at least 65 constants. With 64 or fewer, noneOf would return the same class as for
	 * Regular, and the second registration would repeat the first.
	 */
	public static enum Jumbo
	{
	    VAL_01,
	    VAL_02,
	    VAL_03,
	    VAL_04,
	    VAL_05,
	    VAL_06,
	    VAL_07,
	    VAL_08,
	    VAL_09,
	    VAL_10,
	    VAL_11,
	    VAL_12,
	    VAL_13,
	    VAL_14,
	    VAL_15,
	    VAL_16,
	    VAL_17,
	    VAL_18,
	    VAL_19,
	    VAL_20,
	    VAL_21,
	    VAL_22,
	    VAL_23,
	    VAL_24,
	    VAL_25,
	    VAL_26,
	    VAL_27,
	    VAL_28,
	    VAL_29,
	    VAL_30,
	    VAL_31,
	    VAL_32,
	    VAL_33,
	    VAL_34,
	    VAL_35,
	    VAL_36,
	    VAL_37,
	    VAL_38,
	    VAL_39,
	    VAL_40,
	    VAL_41,
	    VAL_42,
	    VAL_43,
	    VAL_44,
	    VAL_45,
	    VAL_46,
	    VAL_47,
	    VAL_48,
	    VAL_49,
	    VAL_50,
	    VAL_51,
	    VAL_52,
	    VAL_53,
	    VAL_54,
	    VAL_55,
	    VAL_56,
	    VAL_57,
	    VAL_58,
	    VAL_59,
	    VAL_60,
	    VAL_61,
	    VAL_62,
	    VAL_63,
	    VAL_64,
	    VAL_65
	}
}
