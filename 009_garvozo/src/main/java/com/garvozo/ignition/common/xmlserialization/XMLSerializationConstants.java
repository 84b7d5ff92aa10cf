package com.garvozo.ignition.common.xmlserialization;

public interface XMLSerializationConstants {
    /**
     * Name of the single root element that wraps all serialized objects in a document.
     */
    public static final String TOP_ELEMENT_NAME = "objects";
    
    /** This is the separator that is used in the element name for elements that
     * are contained by the main serialized class.  So, say we're serializing a 
     * Thermometer.  The top-level element name would be "Thermometer".  Suppose
     * it has a bulb of the class Bulb, the element name for that would be
     * "Thermometer-bulb". */
    public static final String SUB_ELEMENT_SEPARATOR = "-";
}
