/**
 * Binds this package's JAXB types to the XML Encryption namespace, with namespace-qualified
 * elements.
 */
@XmlSchema(namespace = "http://www.w3.org/2001/04/xmlenc#", elementFormDefault = XmlNsForm.QUALIFIED)
package com.garvozo.ignition.gateway.auth.saml.xmlenc;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
