package com.garvozo.ignition.gateway.auth.wsfed.authz;

import com.garvozo.ignition.gateway.auth.saml.xmlenc.EncryptedDataType;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for EncryptedValueType complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="EncryptedValueType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="{http://www.w3.org/2001/04/xmlenc#}EncryptedData"/>
 *       &lt;/sequence>
 *       &lt;attribute name="DecryptionCondition" type="{http://www.w3.org/2001/XMLSchema}anyURI" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "EncryptedValueType", propOrder = {
    "encryptedData"
})
public class EncryptedValueType {

    // The element lives in the XML Encryption namespace, not this package's default namespace, so
    // the namespace here must stay explicit or it will not bind.
    @XmlElement(name = "EncryptedData", namespace = "http://www.w3.org/2001/04/xmlenc#", required = true)
    protected EncryptedDataType encryptedData;
    // No namespace is given, so the attribute is unqualified; required is not set, so a missing
    // DecryptionCondition leaves this null.
    @XmlAttribute(name = "DecryptionCondition")
    @XmlSchemaType(name = "anyURI")
    protected String decryptionCondition;

    /**
     * Gets the value of the encryptedData property.
     * 
     * @return
     *     possible object is
     *     {@link EncryptedDataType }
     *     
     */
    public EncryptedDataType getEncryptedData() {
        // May be null if the EncryptedData element was absent, since required is not enforced when
        // unmarshalling.
        return encryptedData;
    }

    /**
     * Sets the value of the encryptedData property.
     * 
     * @param value
     *     allowed object is
     *     {@link EncryptedDataType }
     *     
     */
    public void setEncryptedData(EncryptedDataType value) {
        // Passing null drops the EncryptedData element on marshalling even though the schema
        // requires it.
        this.encryptedData = value;
    }

    /**
     * Gets the value of the decryptionCondition property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getDecryptionCondition() {
        // Null when the attribute is absent; the anyURI value is kept as an unchecked String.
        return decryptionCondition;
    }

    /**
     * Sets the value of the decryptionCondition property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setDecryptionCondition(String value) {
        // The string is written as given; nothing here checks that it is a well-formed URI.
        this.decryptionCondition = value;
    }

}
