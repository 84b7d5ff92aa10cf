/**
 * Defaults this package's JAXB bindings to the metadata namespace, with qualified elements.
 */
@XmlSchema(namespace = "urn:oasis:names:tc:SAML:2.0:metadata", elementFormDefault = XmlNsForm.QUALIFIED)
package com.garvozo.ignition.gateway.auth.saml.metadata;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
