/**
 * Maps every JAXB class in this package to one schema namespace, qualifying all locally declared
 * elements.
 */
@XmlSchema(namespace = "http://docs.oasis-open.org/wsfed/federation/200706", elementFormDefault = XmlNsForm.QUALIFIED)
package com.garvozo.ignition.gateway.auth.wsfed.wsfederation;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
