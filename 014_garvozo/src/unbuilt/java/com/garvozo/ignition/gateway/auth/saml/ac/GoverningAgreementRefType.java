/*
 * Maps an XML type with one required attribute naming a governing agreement by URI.
 */
package com.garvozo.ignition.gateway.auth.saml.ac;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "GoverningAgreementRefType")
public class GoverningAgreementRefType {

    /**
     * anyURI is kept as a plain String, so the value is neither parsed nor checked as a URI; a
     * missing attribute leaves it null.
     */
    @XmlAttribute(name = "governingAgreementRef", required = true)
    @XmlSchemaType(name = "anyURI")
    protected String governingAgreementRef;

    public String getGoverningAgreementRef() {
        return governingAgreementRef;
    }

    public void setGoverningAgreementRef(String value) {
        this.governingAgreementRef = value;
    }

}
