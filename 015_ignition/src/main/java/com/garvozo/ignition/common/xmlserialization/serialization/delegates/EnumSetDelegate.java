/*
 * Serializes an EnumSet as an "enumset" element. Its "cls" attribute names the enum type, and it
 * has one child per member, each written through context.serialize so reference tracking still
 * applies. The constructor registers empty clean copies for both runtime EnumSet classes, keyed by
 * the class each one actually uses.
 */
package com.garvozo.ignition.common.xmlserialization.serialization.delegates;

import com.garvozo.ignition.common.xmlserialization.SerializationException;
import com.garvozo.ignition.common.xmlserialization.encoding.Encoders;
import com.garvozo.ignition.common.xmlserialization.serialization.AbstractSerializationDelegate;
import com.garvozo.ignition.common.xmlserialization.serialization.Element;
import com.garvozo.ignition.common.xmlserialization.serialization.XMLSerializationContext;
import com.garvozo.ignition.common.xmlserialization.serialization.XMLSerializer;

import java.util.EnumSet;

/**
 * The enum set delegate serializes an enumset.
 *
 */
public class EnumSetDelegate extends AbstractSerializationDelegate<EnumSet<?>> {


    /**
     * A one-constant enum and a 65-constant enum give two different EnumSet implementation
     * classes, so registering one empty set of each covers both class keys.
     */
    public EnumSetDelegate() {
        //ensure a clean copy is available for both kinds of enum sets...
        XMLSerializer.setCleanCopy(EnumSet.noneOf(Regular.class).getClass(),EnumSet.noneOf(Regular.class));
        XMLSerializer.setCleanCopy(EnumSet.noneOf(Jumbo.class).getClass(),EnumSet.noneOf(Jumbo.class));
    }

    @Override
    public Element serialize(XMLSerializationContext context, EnumSet<?> obj)
        throws SerializationException {
        Element elm = new Element(obj, "enumset");
        Class<?> keyType;
        try {
            // The element type cannot be read from the set itself, so it is taken from a member.
            if (!obj.isEmpty()) {
                Enum<?> firstItem = (Enum<?>) obj.iterator().next();
                keyType = firstItem.getDeclaringClass();
            }
            else {
                // An empty set's complement holds every constant of its enum, so its first element
                // still names the type. If the enum has no constants at all, next() throws, and
                // the catch below wraps that failure.
                EnumSet<? extends Enum<?>> complement = EnumSet.complementOf(obj);
                Enum<?> firstItem = (Enum<?>) complement.iterator().next();
                keyType = firstItem.getDeclaringClass();
            }
        } catch (Exception e) {
            throw new SerializationException("Unable to detect enum set key type.", e);
        }
        // Writing the enum class explicitly is what allows an empty set to keep its type, because
        // no children follow in that case.
        elm.setAttribute("cls", Encoders.forClass(keyType));
        for (Object val : obj) {
            elm.addChild(context.serialize(val));
        }
        return elm;
    }

    /**
     * Used only as key types for the clean copies registered above. Jumbo's 65 constants push it
     * past the 64-constant limit for the regular set.
     */
    public static enum Regular{
        JUST_ONE
    }
    //SEE in particular java.util.RegularEnumSet and JumboEnumSet -
    // more than 64 vals will flop over into jumbo set...
    public static enum Jumbo{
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
