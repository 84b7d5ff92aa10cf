/*
 * Maps the EncryptedDataType schema type to a JAXB class that adds nothing to EncryptedType and
 * binds fields directly.
 */
package com.garvozo.ignition.gateway.auth.saml.xmlenc;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "EncryptedDataType")
public class EncryptedDataType extends EncryptedType {}
