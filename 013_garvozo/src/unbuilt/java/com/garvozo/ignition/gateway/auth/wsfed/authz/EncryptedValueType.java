package com.garvozo.ignition.gateway.auth.wsfed.authz;

import com.garvozo.ignition.gateway.auth.saml.xmlenc.EncryptedDataType;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlSchemaType;
import jakarta.xml.bind.annotation.XmlType;

/**
 * <p>Java class for EncryptedValueType complex type.
 *
 * <p>The following schema fragment specifies the expected content contained within this class.
 *
 * <pre>{@code
 * <complexType name="EncryptedValueType">
 *   <complexContent>
 *     <restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       <sequence>
 *         <element ref="{http://www.w3.org/2001/04/xmlenc#}EncryptedData"/>
 *       </sequence>
 *       <attribute name="DecryptionCondition" type="{http://www.w3.org/2001/XMLSchema}anyURI" />
 *     </restriction>
 *   </complexContent>
 * </complexType>
 * }</pre>
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "EncryptedValueType", propOrder = {"encryptedData"})
public class EncryptedValueType {

    // Required element taken from the XML Encryption namespace rather than this package's default
    // namespace.
    @XmlElement(name = "EncryptedData", namespace = "http://www.w3.org/2001/04/xmlenc#", required = true)
    protected EncryptedDataType encryptedData;
	// Optional URI attribute; it is null when the attribute is missing from the XML.
	@XmlAttribute(name = "DecryptionCondition")
	@XmlSchemaType(name = "anyURI")
	protected String decryptionCondition;

	/**
	 * Gets the value of the encryptedData property.
	 *
	 */
	public EncryptedDataType getEncryptedData() {
		// May be null if the XML being read lacks the element, even though the schema requires it.
		return encryptedData;
	}

	/**
	 * Sets the value of the encryptedData property.
	 *
	 */
	public void setEncryptedData(EncryptedDataType value) {
		this.encryptedData = value;
	}

	/**
	 * Gets the value of the decryptionCondition property.
	 *
	 */
	public String getDecryptionCondition() {
		return decryptionCondition;
	}

	/**
	 * Sets the value of the decryptionCondition property.
	 *
	 */
	public void setDecryptionCondition(String value) {
		this.decryptionCondition = value;
	}

}
