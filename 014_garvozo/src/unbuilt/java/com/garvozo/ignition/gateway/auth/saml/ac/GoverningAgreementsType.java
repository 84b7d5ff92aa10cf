/*
 * Maps an XML type that holds one or more GoverningAgreementRef child elements, each carrying a
 * single URI reference, in a list created on demand.
 */
package com.garvozo.ignition.gateway.auth.saml.ac;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "GoverningAgreementsType", propOrder = {
        "governingAgreementRef"
})
public class GoverningAgreementsType {

    @XmlElement(name = "GoverningAgreementRef", required = true)
    protected List<GoverningAgreementRefType> governingAgreementRef;

    // Returns the live list and creates an empty one on first call; entries are added through the
    // returned list, and their order is the order in which the elements are written.
    public List<GoverningAgreementRefType> getGoverningAgreementRef() {
        if (governingAgreementRef == null) {
            governingAgreementRef = new ArrayList<>();
        }
        return this.governingAgreementRef;
    }

}
