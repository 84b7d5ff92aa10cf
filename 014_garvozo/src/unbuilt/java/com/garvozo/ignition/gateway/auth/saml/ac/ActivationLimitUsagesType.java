/*
 * Maps an XML type with one required integer attribute, "number", which JAXB reads and writes
 * through the field rather than through the accessors.
 */
package com.garvozo.ignition.gateway.auth.saml.ac;

import java.math.BigInteger;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ActivationLimitUsagesType")
public class ActivationLimitUsagesType {

    /**
     * BigInteger takes any digit string without overflow, so "12345678901234567890" fits; the
     * value is null when the attribute is missing.
     */
    @XmlAttribute(name = "number", required = true)
    protected BigInteger number;

    public BigInteger getNumber() {
        return number;
    }

    public void setNumber(BigInteger value) {
        this.number = value;
    }

}
