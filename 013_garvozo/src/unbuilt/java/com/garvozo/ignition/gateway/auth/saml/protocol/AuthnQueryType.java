package com.garvozo.ignition.gateway.auth.saml.protocol;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Java class for AuthnQueryType complex type.
 *
 * <p>
 * The following schema fragment specifies the expected content contained
 * within this class.
 *
 * <pre>
 * {@code
 * <complexType name="AuthnQueryType">
 *   <complexContent>
 *     <extension base="{urn:oasis:names:tc:SAML:2.0:protocol}SubjectQueryAbstractType">
 *       <sequence>
 *         <element ref="{urn:oasis:names:tc:SAML:2.0:protocol}RequestedAuthnContext" minOccurs="0"/>
 *       </sequence>
 *       <attribute name="SessionIndex" type="{http://www.w3.org/2001/XMLSchema}string" />
 *     </extension>
 *   </complexContent>
 * </complexType>
 * }
 * </pre>
 *
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AuthnQueryType", propOrder = {
    "requestedAuthnContext"
})
public class AuthnQueryType
    extends SubjectQueryAbstractType
{

    // Optional (minOccurs 0), so null means the element is absent; it is written after the
    // inherited subject content, per propOrder.
    @XmlElement(name = "RequestedAuthnContext")
    protected RequestedAuthnContextType requestedAuthnContext;
    // Mapped as an attribute, not an element, which is why it is absent from propOrder; null
    // leaves the attribute out.
    @XmlAttribute(name = "SessionIndex")
    protected String sessionIndex;

    /**
     * Gets the value of the requestedAuthnContext property.
     *
     * @return possible object is
     *     {@link RequestedAuthnContextType }
     *
     */
    public RequestedAuthnContextType getRequestedAuthnContext() {
        // Null when the query carried no RequestedAuthnContext.
        return requestedAuthnContext;
    }

    /**
     * Sets the value of the requestedAuthnContext property.
     *
     * @param value allowed object is
     *     {@link RequestedAuthnContextType }
     *
     */
    public void setRequestedAuthnContext(RequestedAuthnContextType value) {
        this.requestedAuthnContext = value;
    }

    /**
     * Gets the value of the sessionIndex property.
     *
     * @return possible object is
     *     {@link String }
     *
     */
    public String getSessionIndex() {
        // Null when the SessionIndex attribute was absent.
        return sessionIndex;
    }

    /**
     * Sets the value of the sessionIndex property.
     *
     * @param value allowed object is
     *     {@link String }
     *
     */
    public void setSessionIndex(String value) {
        this.sessionIndex = value;
    }

}
