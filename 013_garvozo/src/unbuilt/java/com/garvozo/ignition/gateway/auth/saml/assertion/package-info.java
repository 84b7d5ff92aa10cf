/**
 * Places every JAXB-bound class in this package in the SAML 2.0 assertion namespace, with
 * qualified elements.
 */
@XmlSchema(namespace = "urn:oasis:names:tc:SAML:2.0:assertion", elementFormDefault = XmlNsForm.QUALIFIED)
package com.garvozo.ignition.gateway.auth.saml.assertion;

import jakarta.xml.bind.annotation.XmlNsForm;
import jakarta.xml.bind.annotation.XmlSchema;
