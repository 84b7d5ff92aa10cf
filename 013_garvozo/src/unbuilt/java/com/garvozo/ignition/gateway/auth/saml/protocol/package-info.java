/**
 * Binds this package's JAXB types to the SAML 2.0 protocol namespace, with namespace-qualified
 * elements.
 */
@XmlSchema(namespace = "urn:oasis:names:tc:SAML:2.0:protocol", elementFormDefault = XmlNsForm.QUALIFIED)
package com.garvozo.ignition.gateway.auth.saml.protocol;

import jakarta.xml.bind.annotation.XmlNsForm;
import jakarta.xml.bind.annotation.XmlSchema;
