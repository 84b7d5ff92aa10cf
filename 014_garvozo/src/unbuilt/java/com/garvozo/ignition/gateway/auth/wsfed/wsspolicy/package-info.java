/**
 * Maps every JAXB class in this package to the security-policy namespace, qualifying locally
 * declared elements.
 */
@XmlSchema(namespace = "http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702", elementFormDefault = XmlNsForm.QUALIFIED)
package com.garvozo.ignition.gateway.auth.wsfed.wsspolicy;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
