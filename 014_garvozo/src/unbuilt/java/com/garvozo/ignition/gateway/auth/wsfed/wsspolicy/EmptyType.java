/*
 * A JAXB type with no fields, so instances marshal to an element without content or attributes.
 */
package com.garvozo.ignition.gateway.auth.wsfed.wsspolicy;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "EmptyType")
public class EmptyType {


}
