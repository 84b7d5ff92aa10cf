package com.garvozo.ignition.gateway.auth.saml.metadata;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyAttribute;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.namespace.QName;

/**
 * <p>Java class for ContactType complex type.
 *
 * <p>The following schema fragment specifies the expected content contained within this class.
 *
 *
 * <pre>
 * &lt;complexType name="ContactType"&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element ref="{urn:oasis:names:tc:SAML:2.0:metadata}Extensions" minOccurs="0"/&gt;
 *         &lt;element ref="{urn:oasis:names:tc:SAML:2.0:metadata}Company" minOccurs="0"/&gt;
 *         &lt;element ref="{urn:oasis:names:tc:SAML:2.0:metadata}GivenName" minOccurs="0"/&gt;
 *         &lt;element ref="{urn:oasis:names:tc:SAML:2.0:metadata}SurName" minOccurs="0"/&gt;
 *         &lt;element ref="{urn:oasis:names:tc:SAML:2.0:metadata}EmailAddress" maxOccurs="unbounded" minOccurs="0"/&gt;
 *         &lt;element ref="{urn:oasis:names:tc:SAML:2.0:metadata}TelephoneNumber" maxOccurs="unbounded" minOccurs="0"/&gt;
 *       &lt;/sequence&gt;
 *       &lt;attribute name="contactType" use="required" type="{urn:oasis:names:tc:SAML:2.0:metadata}ContactTypeType" /&gt;
 *       &lt;anyAttribute processContents='lax' namespace='##other'/&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(
    name = "ContactType",
    propOrder = {"extensions", "company", "givenName", "surName", "emailAddress", "telephoneNumber"}
)
public class ContactType {

    // Optional element; null when absent from the XML, and left out of the output when null.
    @XmlElement(name = "Extensions")
    protected ExtensionsType extensions;
    // Optional free-text company name; null when the XML carries no Company element.
    @XmlElement(name = "Company")
    protected String company;
    @XmlElement(name = "GivenName")
    protected String givenName;
    @XmlElement(name = "SurName")
    protected String surName;
    // Each entry is typed as anyURI in the schema, but no URI check is made here, so any string is
    // stored as given.
    @XmlElement(name = "EmailAddress")
    @XmlSchemaType(name = "anyURI")
    protected List<String> emailAddress;
    // Repeating element; entries are written out in list order.
    @XmlElement(name = "TelephoneNumber")
    protected List<String> telephoneNumber;
    // Required attribute: JAXB still unmarshals a document without it, leaving the field null, so
    // callers must not assume it is set.
    @XmlAttribute(name = "contactType", required = true)
    protected ContactTypeType contactType;
    // Collects foreign-namespace attributes so that they survive a read and write round trip
    // instead of being dropped.
    @XmlAnyAttribute
    private Map<QName, String> otherAttributes = new HashMap<QName, String>();

    /**
     * Gets the value of the extensions property.
     *
     * @return possible object is
     * {@link ExtensionsType }
     */
    public ExtensionsType getExtensions() {
        return extensions;
    }

    /**
     * Sets the value of the extensions property.
     *
     * @param value allowed object is
     *              {@link ExtensionsType }
     */
    public void setExtensions(ExtensionsType value) {
        this.extensions = value;
    }

    /**
     * Gets the value of the company property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getCompany() {
        return company;
    }

    /**
     * Sets the value of the company property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setCompany(String value) {
        this.company = value;
    }

    /**
     * Gets the value of the givenName property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getGivenName() {
        return givenName;
    }

    /**
     * Sets the value of the givenName property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setGivenName(String value) {
        this.givenName = value;
    }

    /**
     * Gets the value of the surName property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getSurName() {
        return surName;
    }

    /**
     * Sets the value of the surName property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setSurName(String value) {
        this.surName = value;
    }

    /**
     * Gets the value of the emailAddress property.
     *
     * <p>This accessor method returns a reference to the live list, not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object. This is why there is not a <CODE>set</CODE> method for the
     * emailAddress property.
     *
     * <p>For example, to add a new item, do as follows:
     * <pre>
     * getEmailAddress().add(newItem);
     * </pre>
     *
     *
     * <p>Objects of the following type(s) are allowed in the list {@link String }
     */
    public List<String> getEmailAddress() {
        // Created on first access, so this getter never returns null even when the XML had no
        // EmailAddress element. Calling it adds an empty list, which marshals to no elements.
        if (emailAddress == null) {
            emailAddress = new ArrayList<String>();
        }
        return this.emailAddress;
    }

    /**
     * Gets the value of the telephoneNumber property.
     *
     * <p>This accessor method returns a reference to the live list, not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object. This is why there is not a <CODE>set</CODE> method for the
     * telephoneNumber property.
     *
     * <p>For example, to add a new item, do as follows:
     * <pre>
     * getTelephoneNumber().add(newItem);
     * </pre>
     *
     *
     * <p>Objects of the following type(s) are allowed in the list {@link String }
     */
    public List<String> getTelephoneNumber() {
        // Same lazy creation as the email list; the caller mutates the returned list directly,
        // since there is no setter.
        if (telephoneNumber == null) {
            telephoneNumber = new ArrayList<String>();
        }
        return this.telephoneNumber;
    }

    /**
     * Gets the value of the contactType property.
     *
     * @return possible object is
     * {@link ContactTypeType }
     */
    public ContactTypeType getContactType() {
        // May be null on an unmarshalled object despite the required flag.
        return contactType;
    }

    /**
     * Sets the value of the contactType property.
     *
     * @param value allowed object is
     *              {@link ContactTypeType }
     */
    public void setContactType(ContactTypeType value) {
        this.contactType = value;
    }

    /**
     * Gets a map that contains attributes that aren't bound to any typed property on this class.
     *
     * <p>the map is keyed by the name of the attribute and the value is the string value of the attribute.
     *
     * <p>the map returned by this method is live, and you can add new attribute by updating the map directly. Because of this design, there's no setter.
     *
     *
     * @return always non-null
     */
    public Map<QName, String> getOtherAttributes() {
        // Never null, because the field is initialised when it is declared.
        return otherAttributes;
    }

}
