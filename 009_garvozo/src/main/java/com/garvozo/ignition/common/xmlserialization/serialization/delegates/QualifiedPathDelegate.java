/*
 * Serializes a QualifiedPath as a "qualifiedpath" element whose body is the path's string form.
 */
package com.garvozo.ignition.common.xmlserialization.serialization.delegates;

import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.xmlserialization.SerializationException;
import com.garvozo.ignition.common.xmlserialization.encoding.Encoders;
import com.garvozo.ignition.common.xmlserialization.serialization.AbstractSerializationDelegate;
import com.garvozo.ignition.common.xmlserialization.serialization.Element;
import com.garvozo.ignition.common.xmlserialization.serialization.XMLSerializationContext;

/**
 * A delegate for QualifiedPaths
 */
public class QualifiedPathDelegate  extends AbstractSerializationDelegate<QualifiedPath> {

     public static final String ELEMENT_NAME = "qualifiedpath";

     public Element serialize(XMLSerializationContext context, QualifiedPath obj) throws SerializationException {
         Element elm = new Element(obj,  ELEMENT_NAME);
         // The text from toString is all that gets stored, so reading it back must rebuild the
         // path from that text alone.
         elm.setBody(Encoders.forString(obj.toString(), true));
         return elm;
     }
 }
