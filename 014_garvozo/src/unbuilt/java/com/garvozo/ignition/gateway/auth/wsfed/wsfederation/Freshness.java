package com.garvozo.ignition.gateway.auth.wsfed.wsfederation;

import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyAttribute;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;
import javax.xml.namespace.QName;

/**
 * <p>Java class for Freshness complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="Freshness">
 *   &lt;simpleContent>
 *     &lt;restriction base="&lt;http://www.w3.org/2001/XMLSchema>unsignedInt">
 *       &lt;attribute name="AllowCache" type="{http://www.w3.org/2001/XMLSchema}boolean" />
 *       &lt;anyAttribute processContents='lax' namespace='##other'/>
 *     &lt;/restriction>
 *   &lt;/simpleContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Freshness", propOrder = {
    "value"
})
public class Freshness {

    // The element body is an unsignedInt, held in a long because values up to 4294967295 do not
    // fit an int.
    @XmlValue
    @XmlSchemaType(name = "unsignedInt")
    protected long value;
    // A Boolean wrapper so that an absent attribute (null) differs from false.
    @XmlAttribute(name = "AllowCache")
    protected Boolean allowCache;
    // Attributes from other namespaces; the map is never null.
    @XmlAnyAttribute
    private Map<QName, String> otherAttributes = new HashMap<QName, String>();

    /**
     * Gets the value of the value property.
     * 
     */
    public long getValue() {
        // It is 0 both when the body is 0 and on a new, unset object.
        return value;
    }

    /**
     * Sets the value of the value property.
     * 
     */
    public void setValue(long value) {
        // Values outside 0 to 4294967295 are accepted here but do not fit the unsignedInt schema
        // type.
        this.value = value;
    }

    /**
     * Gets the value of the allowCache property.
     * 
     * @return
     *     possible object is
     *     {@link Boolean }
     *     
     */
    public Boolean isAllowCache() {
        // Null means the attribute was absent; callers must handle null before unboxing.
        return allowCache;
    }

    /**
     * Sets the value of the allowCache property.
     * 
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *     
     */
    public void setAllowCache(Boolean value) {
        // Null removes the attribute from the output.
        this.allowCache = value;
    }

    /**
     * Gets a map that contains attributes that aren't bound to any typed property on this class.
     * 
     * <p>
     * the map is keyed by the name of the attribute and 
     * the value is the string value of the attribute.
     * 
     * the map returned by this method is live, and you can add new attribute
     * by updating the map directly. Because of this design, there's no setter.
     * 
     * 
     * @return
     *     always non-null
     */
    public Map<QName, String> getOtherAttributes() {
        // The live map is returned, never null.
        return otherAttributes;
    }

}
