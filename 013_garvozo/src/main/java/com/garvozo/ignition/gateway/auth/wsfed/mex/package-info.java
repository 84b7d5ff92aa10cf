/**
 * Binds every class in this package to the WS-MetadataExchange namespace, with elements
 * namespace-qualified.
 */
@XmlSchema(namespace = "http://schemas.xmlsoap.org/ws/2004/09/mex", elementFormDefault = XmlNsForm.QUALIFIED)
package com.garvozo.ignition.gateway.auth.wsfed.mex;

import jakarta.xml.bind.annotation.XmlNsForm;
import jakarta.xml.bind.annotation.XmlSchema;
