/**
 * Puts the bound classes of this package in the namespace urn:oasis:names:tc:SAML:2.0:ac, and
 * QUALIFIED makes their child elements carry that namespace too.
 */
@XmlSchema(namespace = "urn:oasis:names:tc:SAML:2.0:ac", elementFormDefault = XmlNsForm.QUALIFIED)
package com.garvozo.ignition.gateway.auth.saml.ac;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
