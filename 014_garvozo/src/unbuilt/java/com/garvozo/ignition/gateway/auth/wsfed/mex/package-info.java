/**
 * Gives this package's JAXB bindings the mex schema namespace and qualifies local elements.
 */
@XmlSchema(namespace = "http://schemas.xmlsoap.org/ws/2004/09/mex", elementFormDefault = XmlNsForm.QUALIFIED)
package com.garvozo.ignition.gateway.auth.wsfed.mex;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
