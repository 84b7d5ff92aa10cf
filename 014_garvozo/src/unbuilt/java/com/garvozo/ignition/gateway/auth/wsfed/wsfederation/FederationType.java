package com.garvozo.ignition.gateway.auth.wsfed.wsfederation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyAttribute;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.namespace.QName;

/**
 * <p>Java class for FederationType complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="FederationType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence maxOccurs="unbounded">
 *         &lt;any processContents='lax' namespace='##any'/>
 *       &lt;/sequence>
 *       &lt;attribute name="FederationID" type="{http://www.w3.org/2001/XMLSchema}anyURI" />
 *       &lt;anyAttribute processContents='lax' namespace='##other'/>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "FederationType", propOrder = {
    "any"
})
public class FederationType {

    // Lax means elements with a known binding are unmarshalled to objects; unknown ones are kept
    // as DOM elements.
    @XmlAnyElement(lax = true)
    protected List<Object> any;
    // Unqualified, optional attribute; it is null when absent.
    @XmlAttribute(name = "FederationID")
    @XmlSchemaType(name = "anyURI")
    protected String federationID;
    // Attributes from other namespaces land here, while FederationID is read into its own field.
    @XmlAnyAttribute
    private Map<QName, String> otherAttributes = new HashMap<QName, String>();

    /**
     * Gets the value of the any property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the any property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getAny().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Object }
     * 
     * 
     */
    public List<Object> getAny() {
        // Lazy creation; the schema expects at least one child element, which is not checked.
        if (any == null) {
            any = new ArrayList<Object>();
        }
        // Items may be bound objects or DOM elements, so callers must check each item's type.
        return this.any;
    }

    /**
     * Gets the value of the federationID property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getFederationID() {
        // Null when the FederationID attribute is absent.
        return federationID;
    }

    /**
     * Sets the value of the federationID property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setFederationID(String value) {
        // Setting null removes the attribute from the output.
        this.federationID = value;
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
