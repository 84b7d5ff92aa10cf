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
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.namespace.QName;

/**
 * XPath elements come first, then extension elements, as propOrder fixes.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(
        name = "SerElementsType", propOrder = {
        "xPath",
        "any"
})
public class SerElementsType {

    // Required, yet an empty list marshals to nothing. Each string is one XPath expression, kept
    // in document order.
    @XmlElement(name = "XPath", required = true)
    protected List<String> xPath;
    // Lax wildcard after the XPath entries, holding beans or DOM Elements.
    @XmlAnyElement(lax = true)
    protected List<Object> any;
    // Optional anyURI kept as a String. Null when absent.
    @XmlAttribute(name = "XPathVersion")
    @XmlSchemaType(name = "anyURI")
    protected String xPathVersion;
    // Collects attributes that are not bound. It is never null.
    @XmlAnyAttribute
    private Map<QName, String> otherAttributes = new HashMap<QName, String>();

    /**
     * Gets the value of the xPath property.
     *
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the xPath property.
     *
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getXPath().add(newItem);
     * </pre>
     *
     *
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link String }
     *
     */
    public List<String> getXPath() {
        // Lazy creation. An absent element and an empty list cannot be told apart after this.
        if (xPath == null) {
            xPath = new ArrayList<String>();
        }
        return this.xPath;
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
     */
    public List<Object> getAny() {
        // Lazy creation, so it is never null.
        if (any == null) {
            any = new ArrayList<Object>();
        }
        return this.any;
    }

    /**
     * Gets the value of the xPathVersion property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getXPathVersion() {
        return xPathVersion;
    }

    /**
     * Sets the value of the xPathVersion property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setXPathVersion(String value) {
        this.xPathVersion = value;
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
