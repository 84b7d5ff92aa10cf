package com.garvozo.ignition.gateway.auth.wsfed.wsspolicy;

import com.garvozo.ignition.gateway.auth.wsfed.wsaddr.EndpointReferenceType;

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
 * The order of child elements comes from propOrder. Unknown extension elements come after the
 * typed ones.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(
        name = "IssuedTokenType", propOrder = {
        "issuer",
        "issuerName",
        "requestSecurityTokenTemplate",
        "any"
})
public class IssuedTokenType {

    // Both Issuer and IssuerName are optional and can be null.
    @XmlElement(name = "Issuer")
    protected EndpointReferenceType issuer;
    @XmlElement(name = "IssuerName")
    @XmlSchemaType(name = "anyURI")
    protected String issuerName;
    // Required by the schema, yet it may still be null without validation, so check it before use.
    @XmlElement(name = "RequestSecurityTokenTemplate", required = true)
    protected RequestSecurityTokenTemplateType requestSecurityTokenTemplate;
    // With lax set, elements of known JAXB types are unmarshalled as beans and any others stay as
    // DOM Elements, so list items can be either.
    @XmlAnyElement(lax = true)
    protected List<Object> any;
    // This attribute lives in the security policy namespace explicitly, not unqualified, since
    // attributes do not follow elementFormDefault.
    @XmlAttribute(name = "IncludeToken", namespace = "http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702")
    protected String includeToken;
    // Catches foreign attributes. IncludeToken never lands here because it is bound above.
    @XmlAnyAttribute
    private Map<QName, String> otherAttributes = new HashMap<QName, String>();

    /**
     * Gets the value of the issuer property.
     *
     * @return possible object is
     * {@link EndpointReferenceType }
     */
    public EndpointReferenceType getIssuer() {
        return issuer;
    }

    /**
     * Sets the value of the issuer property.
     *
     * @param value allowed object is
     *              {@link EndpointReferenceType }
     */
    public void setIssuer(EndpointReferenceType value) {
        this.issuer = value;
    }

    /**
     * Gets the value of the issuerName property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getIssuerName() {
        return issuerName;
    }

    /**
     * Sets the value of the issuerName property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setIssuerName(String value) {
        this.issuerName = value;
    }

    /**
     * Gets the value of the requestSecurityTokenTemplate property.
     *
     * @return possible object is
     * {@link RequestSecurityTokenTemplateType }
     */
    public RequestSecurityTokenTemplateType getRequestSecurityTokenTemplate() {
        return requestSecurityTokenTemplate;
    }

    /**
     * Sets the value of the requestSecurityTokenTemplate property.
     *
     * @param value allowed object is
     *              {@link RequestSecurityTokenTemplateType }
     */
    public void setRequestSecurityTokenTemplate(RequestSecurityTokenTemplateType value) {
        this.requestSecurityTokenTemplate = value;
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
        // Lazy creation, so getAny never returns null.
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
