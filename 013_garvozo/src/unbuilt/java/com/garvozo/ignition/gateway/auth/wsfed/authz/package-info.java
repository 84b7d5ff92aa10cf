/**
 * Maps this package's bound classes to the WS-Federation authorization namespace, qualifying all
 * elements.
 */
@XmlSchema(namespace = "http://docs.oasis-open.org/wsfed/authorization/200706", elementFormDefault = XmlNsForm.QUALIFIED)
package com.garvozo.ignition.gateway.auth.wsfed.authz;

import jakarta.xml.bind.annotation.XmlNsForm;
import jakarta.xml.bind.annotation.XmlSchema;
