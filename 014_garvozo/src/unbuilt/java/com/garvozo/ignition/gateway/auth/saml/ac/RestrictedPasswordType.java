/*
 * Binds the XML type RestrictedPasswordType as a subclass of PasswordType that adds no fields, so
 * all of its content comes from the parent.
 */
package com.garvozo.ignition.gateway.auth.saml.ac;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RestrictedPasswordType")
public class RestrictedPasswordType
        extends PasswordType {


}
