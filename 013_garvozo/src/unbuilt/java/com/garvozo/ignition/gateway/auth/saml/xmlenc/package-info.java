/**
 * Binds this package's JAXB types to the W3C XML Encryption namespace with qualified elements.
 */
@XmlSchema(namespace = "http://www.w3.org/2001/04/xmlenc#", elementFormDefault = XmlNsForm.QUALIFIED)
package com.garvozo.ignition.gateway.auth.saml.xmlenc;

import jakarta.xml.bind.annotation.XmlNsForm;
import jakarta.xml.bind.annotation.XmlSchema;
