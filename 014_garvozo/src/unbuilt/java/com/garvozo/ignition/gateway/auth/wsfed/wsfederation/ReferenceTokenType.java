package com.garvozo.ignition.gateway.auth.wsfed.wsfederation;

import com.garvozo.ignition.gateway.auth.wsfed.wsaddr.EndpointReferenceType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyAttribute;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.namespace.QName;

/**
 * <p>Java class for ReferenceTokenType complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="ReferenceTokenType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="{http://docs.oasis-open.org/wsfed/federation/200706}ReferenceEPR" maxOccurs="unbounded"/>
 *         &lt;element ref="{http://docs.oasis-open.org/wsfed/federation/200706}ReferenceDigest" minOccurs="0"/>
 *         &lt;element ref="{http://docs.oasis-open.org/wsfed/federation/200706}ReferenceType" minOccurs="0"/>
 *         &lt;element ref="{http://docs.oasis-open.org/wsfed/federation/200706}SerialNo" minOccurs="0"/>
 *         &lt;any processContents='lax' namespace='##other' maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *       &lt;anyAttribute processContents='lax' namespace='##other'/>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ReferenceTokenType", propOrder = {
    "referenceEPR",
    "referenceDigest",
    "referenceType",
    "serialNo",
    "any"
})
public class ReferenceTokenType {

    // The element order on output is fixed by propOrder: EPRs, digest, type, serial number, then
    // any extra elements.
    @XmlElement(name = "ReferenceEPR", required = true)
    protected List<EndpointReferenceType> referenceEPR;
    // Optional; null omits the ReferenceDigest element.
    @XmlElement(name = "ReferenceDigest")
    protected ReferenceDigestType referenceDigest;
    // ReferenceType and SerialNo share a type but bind to different element names, so their order
    // matters.
    @XmlElement(name = "ReferenceType")
    protected AttributeExtensibleURI referenceType;
    @XmlElement(name = "SerialNo")
    protected AttributeExtensibleURI serialNo;
    // Catches trailing elements from other namespaces; lax keeps unknown ones as DOM elements.
    @XmlAnyElement(lax = true)
    protected List<Object> any;
    // Attributes from other namespaces; the map is never null.
    @XmlAnyAttribute
    private Map<QName, String> otherAttributes = new HashMap<QName, String>();

    /**
     * Gets the value of the referenceEPR property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the referenceEPR property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getReferenceEPR().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link EndpointReferenceType }
     * 
     * 
     */
    public List<EndpointReferenceType> getReferenceEPR() {
        // Lazy creation; the schema expects at least one EPR, which is not enforced.
        if (referenceEPR == null) {
            referenceEPR = new ArrayList<EndpointReferenceType>();
        }
        // Callers change this object directly through the returned list.
        return this.referenceEPR;
    }

    /**
     * Gets the value of the referenceDigest property.
     * 
     * @return
     *     possible object is
     *     {@link ReferenceDigestType }
     *     
     */
    public ReferenceDigestType getReferenceDigest() {
        // Null when the optional ReferenceDigest element is absent.
        return referenceDigest;
    }

    /**
     * Sets the value of the referenceDigest property.
     * 
     * @param value
     *     allowed object is
     *     {@link ReferenceDigestType }
     *     
     */
    public void setReferenceDigest(ReferenceDigestType value) {
        // Null removes the element from the output.
        this.referenceDigest = value;
    }

    /**
     * Gets the value of the referenceType property.
     * 
     * @return
     *     possible object is
     *     {@link AttributeExtensibleURI }
     *     
     */
    public AttributeExtensibleURI getReferenceType() {
        // Null when the element is absent.
        return referenceType;
    }

    /**
     * Sets the value of the referenceType property.
     * 
     * @param value
     *     allowed object is
     *     {@link AttributeExtensibleURI }
     *     
     */
    public void setReferenceType(AttributeExtensibleURI value) {
        // Null omits the ReferenceType element.
        this.referenceType = value;
    }

    /**
     * Gets the value of the serialNo property.
     * 
     * @return
     *     possible object is
     *     {@link AttributeExtensibleURI }
     *     
     */
    public AttributeExtensibleURI getSerialNo() {
        // Null when the element is absent.
        return serialNo;
    }

    /**
     * Sets the value of the serialNo property.
     * 
     * @param value
     *     allowed object is
     *     {@link AttributeExtensibleURI }
     *     
     */
    public void setSerialNo(AttributeExtensibleURI value) {
        // Null omits the SerialNo element.
        this.serialNo = value;
    }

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
        // Lazy creation; it holds only the trailing extension elements, after SerialNo.
        if (any == null) {
            any = new ArrayList<Object>();
        }
        // Items may be bound objects or DOM elements.
        return this.any;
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
