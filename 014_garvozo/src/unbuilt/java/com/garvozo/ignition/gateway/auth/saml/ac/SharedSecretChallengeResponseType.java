/*
 * Maps an XML type holding any number of Extension child elements and an optional "method"
 * attribute given as a URI. Extensions go through a list created on demand.
 */
package com.garvozo.ignition.gateway.auth.saml.ac;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SharedSecretChallengeResponseType", propOrder = {
        "extension"
})
public class SharedSecretChallengeResponseType {

    @XmlElement(name = "Extension")
    protected List<ExtensionType> extension;
    // Kept as an unparsed String; null when the attribute is missing.
    @XmlAttribute(name = "method")
    @XmlSchemaType(name = "anyURI")
    protected String method;

    // Creates the list on first use and returns the live list, so additions made through it are
    // part of the object when it is marshalled.
    public List<ExtensionType> getExtension() {
        if (extension == null) {
            extension = new ArrayList<>();
        }
        return this.extension;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String value) {
        this.method = value;
    }

}
