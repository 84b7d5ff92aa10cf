/**
 * Places every JAXB class in this package in the SAML 2.0 assertion namespace, with qualified
 * element names.
 */
@XmlSchema(namespace = "urn:oasis:names:tc:SAML:2.0:assertion", elementFormDefault = XmlNsForm.QUALIFIED)
package com.garvozo.ignition.gateway.auth.saml.assertion;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
