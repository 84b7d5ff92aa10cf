/*
 * Maps an XML type with one required attribute, "medium", converted by JAXB between the attribute
 * text and MediumType.
 */
package com.garvozo.ignition.gateway.auth.saml.ac;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "KeyStorageType")
public class KeyStorageType {

    /**
     * Left null when the attribute is missing.
     */
    @XmlAttribute(name = "medium", required = true)
    protected MediumType medium;


    public MediumType getMedium() {
        return medium;
    }


    public void setMedium(MediumType value) {
        this.medium = value;
    }

}
