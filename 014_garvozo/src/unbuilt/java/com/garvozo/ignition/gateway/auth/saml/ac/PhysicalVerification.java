/*
 * Maps a top-level PhysicalVerification element with an anonymous type and one optional attribute,
 * whose whitespace is collapsed when it is read.
 */
package com.garvozo.ignition.gateway.auth.saml.ac;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.CollapsedStringAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * <p>Java class for PhysicalVerification element declaration.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "PhysicalVerification")
public class PhysicalVerification {

    /**
     * CollapsedStringAdapter trims the text and turns each run of whitespace into one space, so "
     * a   b " is read as "a b".
     */
    @XmlAttribute(name = "credentialLevel")
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    protected String credentialLevel;

    public String getCredentialLevel() {
        return credentialLevel;
    }

    public void setCredentialLevel(String value) {
        this.credentialLevel = value;
    }

}
