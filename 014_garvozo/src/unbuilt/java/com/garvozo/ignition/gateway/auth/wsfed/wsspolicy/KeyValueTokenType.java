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
import javax.xml.bind.annotation.XmlType;
import javax.xml.namespace.QName;

/**
 * Holds only extension content and the include-token setting.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(
        name = "KeyValueTokenType", propOrder = {
        "any"
})
public class KeyValueTokenType {

    // Items are beans for known types and DOM Elements for unknown ones.
    @XmlAnyElement(lax = true)
    protected List<Object> any;
    // Namespace qualified like the other token types, so an unqualified IncludeToken attribute
    // will not bind here and goes into otherAttributes instead.
    @XmlAttribute(name = "IncludeToken", namespace = "http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702")
    protected String includeToken;
    // Kept non-null so callers can read and write it without a check.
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
        // Lazy creation, so callers may append right away.
        if (any == null) {
            any = new ArrayList<Object>();
        }
        return this.any;
    }

    /**
     * Gets the value of the includeToken property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getIncludeToken() {
        return includeToken;
    }

    /**
     * Sets the value of the includeToken property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setIncludeToken(String value) {
        this.includeToken = value;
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
