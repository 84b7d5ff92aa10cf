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
import javax.xml.bind.annotation.XmlType;
import javax.xml.namespace.QName;

/**
 * <p>Java class for RequestPseudonymType complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="RequestPseudonymType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;any processContents='lax' namespace='##other' maxOccurs="unbounded"/>
 *       &lt;/sequence>
 *       &lt;attribute name="SingleUse" type="{http://www.w3.org/2001/XMLSchema}boolean" />
 *       &lt;attribute name="Lookup" type="{http://www.w3.org/2001/XMLSchema}boolean" />
 *       &lt;anyAttribute processContents='lax' namespace='##other'/>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RequestPseudonymType", propOrder = {
    "any"
})
public class RequestPseudonymType {

    // The schema requires one or more elements from other namespaces; an empty list is not
    // rejected.
    @XmlAnyElement(lax = true)
    protected List<Object> any;
    // A Boolean wrapper so that an absent attribute (null) differs from false.
    @XmlAttribute(name = "SingleUse")
    protected Boolean singleUse;
    // Also nullable, as with singleUse.
    @XmlAttribute(name = "Lookup")
    protected Boolean lookup;
    // Attributes from other namespaces other than SingleUse and Lookup; the map is never null.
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
        // Created on first access so callers never see null.
        if (any == null) {
            any = new ArrayList<Object>();
        }
        // Items may be bound objects or DOM elements.
        return this.any;
    }

    /**
     * Gets the value of the singleUse property.
     * 
     * @return
     *     possible object is
     *     {@link Boolean }
     *     
     */
    public Boolean isSingleUse() {
        // Null means absent; check for null before unboxing.
        return singleUse;
    }

    /**
     * Sets the value of the singleUse property.
     * 
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *     
     */
    public void setSingleUse(Boolean value) {
        // Null removes the attribute from the output.
        this.singleUse = value;
    }

    /**
     * Gets the value of the lookup property.
     * 
     * @return
     *     possible object is
     *     {@link Boolean }
     *     
     */
    public Boolean isLookup() {
        // Null means absent; check for null before unboxing.
        return lookup;
    }

    /**
     * Sets the value of the lookup property.
     * 
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *     
     */
    public void setLookup(Boolean value) {
        // Null removes the attribute from the output.
        this.lookup = value;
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
