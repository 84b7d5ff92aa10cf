/*
 * Maps an XML type giving a length range as a required "min" and an optional "max", both unbounded
 * integers. RestrictedLengthType extends it, and @XmlSeeAlso keeps that subclass bound whenever
 * this one is.
 */
package com.garvozo.ignition.gateway.auth.saml.ac;

import java.math.BigInteger;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "LengthType")
@XmlSeeAlso({
        RestrictedLengthType.class
})
public class LengthType {

    @XmlAttribute(name = "min", required = true)
    protected BigInteger min;
    // Null when the attribute is absent.
    @XmlAttribute(name = "max")
    protected BigInteger max;

    public BigInteger getMin() {
        return min;
    }

    public void setMin(BigInteger value) {
        this.min = value;
    }

    public BigInteger getMax() {
        return max;
    }

    public void setMax(BigInteger value) {
        this.max = value;
    }

}
