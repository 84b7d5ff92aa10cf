package com.garvozo.ignition.common.xmlserialization.deserialization;

import com.garvozo.ignition.common.xmlserialization.ClassNameResolver;
import com.garvozo.ignition.common.xmlserialization.SerializationException;

import java.util.List;
import java.util.Map;

/**
 * A DeserializationContext is context that should be relevant
 * to later stages of deserialization, after parsing.
 */
public interface DeserializationContext {
    /**
     * Resolver that turns serialized class names and aliases back into classes.
     */
    public ClassNameResolver getClassNameMap();

    /** Returns the list of objects instantiated that have no parent.  These should the individual object in an 
     * XMLSerialized file. */
    public List<Object> getRootObjects();

    /** Gets a list of warnings that occurred during the deserialization process. */
    public List<SerializationException> getWarnings();
   
    /** Gets a map of the top-level attributes. */
    public Map<String, String> getRootAttributes();
}
