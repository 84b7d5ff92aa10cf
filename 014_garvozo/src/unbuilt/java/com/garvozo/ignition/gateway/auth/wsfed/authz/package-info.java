/**
 * Sets the default XML namespace for this package's JAXB bindings and marks local elements as
 * namespace-qualified.
 */
@XmlSchema(namespace = "http://docs.oasis-open.org/wsfed/authorization/200706", elementFormDefault = XmlNsForm.QUALIFIED)
package com.garvozo.ignition.gateway.auth.wsfed.authz;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
