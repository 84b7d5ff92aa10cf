/*
 * JAXB type named EncryptedDataType that inherits all of its fields from EncryptedType and adds
 * none.
 */
package com.garvozo.ignition.gateway.auth.saml.xmlenc;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "EncryptedDataType")
public class EncryptedDataType extends EncryptedType {
}
