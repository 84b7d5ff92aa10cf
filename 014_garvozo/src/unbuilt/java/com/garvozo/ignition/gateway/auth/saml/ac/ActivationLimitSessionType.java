/*
 * Maps an XML type with no attributes or child elements, so an instance carries no state and only
 * its presence in a document means anything.
 */
package com.garvozo.ignition.gateway.auth.saml.ac;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ActivationLimitSessionType")
public class ActivationLimitSessionType {


}
