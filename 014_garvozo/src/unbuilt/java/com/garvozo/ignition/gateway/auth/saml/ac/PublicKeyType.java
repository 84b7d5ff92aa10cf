/*
 * Maps an XML type holding any number of Extension child elements and an optional "keyValidation"
 * attribute kept as raw text. The extension list is created on demand.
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
@XmlType(name = "PublicKeyType", propOrder = {
        "extension"
})
public class PublicKeyType {

    @XmlElement(name = "Extension")
    protected List<ExtensionType> extension;
    // anySimpleType means no conversion is applied, so the attribute text is stored as given, or
    // null when it is absent.
    @XmlAttribute(name = "keyValidation")
    @XmlSchemaType(name = "anySimpleType")
    protected String keyValidation;

    // Creates the list on first call and returns the live instance; add entries through it, since
    // there is no setter.
    public List<ExtensionType> getExtension() {
        if (extension == null) {
            extension = new ArrayList<>();
        }
        return this.extension;
    }

    public String getKeyValidation() {
        return keyValidation;
    }

    public void setKeyValidation(String value) {
        this.keyValidation = value;
    }

}
