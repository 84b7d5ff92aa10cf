package com.garvozo.ignition.gateway.auth.wsfed.wsspolicy;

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
 * The template content stays an open list of elements taken over as is.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(
        name = "RequestSecurityTokenTemplateType", propOrder = {
        "any"
})
public class RequestSecurityTokenTemplateType {

    // Lax binding, so items are JAXB beans or DOM Elements and callers must check the type.
    @XmlAnyElement(lax = true)
    protected List<Object> any;
    // Optional anyURI kept as a plain String with no URI parsing. It is null when absent.
    @XmlAttribute(name = "TrustVersion")
    @XmlSchemaType(name = "anyURI")
    protected String trustVersion;
    // Attributes other than TrustVersion land here.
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
     */
    public List<Object> getAny() {
        // Lazy creation, so it is never null once read.
        if (any == null) {
            any = new ArrayList<Object>();
        }
        return this.any;
    }

    /**
     * Gets the value of the trustVersion property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getTrustVersion() {
        return trustVersion;
    }

    /**
     * Sets the value of the trustVersion property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setTrustVersion(String value) {
        this.trustVersion = value;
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
     * @return always non-null
     */
    public Map<QName, String> getOtherAttributes() {
        return otherAttributes;
    }

}
