/**
 * Places this package's JAXB-mapped elements in the SAML 2.0 metadata namespace,
 * namespace-qualified.
 */
@XmlSchema(namespace = "urn:oasis:names:tc:SAML:2.0:metadata", elementFormDefault = XmlNsForm.QUALIFIED)
package com.garvozo.ignition.gateway.auth.saml.metadata;

import jakarta.xml.bind.annotation.XmlNsForm;
import jakarta.xml.bind.annotation.XmlSchema;
