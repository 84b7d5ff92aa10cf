/*
 * Maps an XML type with three string attributes: a required "requiredChars" and optional
 * "excludedChars" and "case". JAXB binds the fields directly, and the accessors only serve Java
 * callers.
 */
package com.garvozo.ignition.gateway.auth.saml.ac;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AlphabetType")
public class AlphabetType {

    @XmlAttribute(name = "requiredChars", required = true)
    protected String requiredChars;
    /**
     * An optional attribute, so this stays null when it is absent from the input.
     */
    @XmlAttribute(name = "excludedChars")
    protected String excludedChars;
    /**
     * The underscore is needed because case is a Java keyword; the XML name and the
     * getCase/setCase accessors still use the plain word.
     */
    @XmlAttribute(name = "case")
    protected String _case;

    public String getRequiredChars() {
        return requiredChars;
    }

    public void setRequiredChars(String value) {
        this.requiredChars = value;
    }

    public String getExcludedChars() {
        return excludedChars;
    }

    public void setExcludedChars(String value) {
        this.excludedChars = value;
    }

    public String getCase() {
        return _case;
    }

    public void setCase(String value) {
        this._case = value;
    }

}
