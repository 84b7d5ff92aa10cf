/*
 * Maps an XML type with an optional ActivationPin element followed by any number of Extension
 * elements. The pin has an ordinary getter and setter, while extensions go through a list that is
 * created on demand.
 */
package com.garvozo.ignition.gateway.auth.saml.ac;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * propOrder fixes the output order of the child elements, ActivationPin before every Extension.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "KeyActivationType", propOrder = {
        "activationPin",
        "extension"
})
public class KeyActivationType {

    @XmlElement(name = "ActivationPin")
    protected ActivationPinType activationPin;
    @XmlElement(name = "Extension")
    protected List<ExtensionType> extension;

    public ActivationPinType getActivationPin() {
        return activationPin;
    }

    public void setActivationPin(ActivationPinType value) {
        this.activationPin = value;
    }

    // Creates the list on first use and hands back the live instance, so callers change extensions
    // by adding to it.
    public List<ExtensionType> getExtension() {
        if (extension == null) {
            extension = new ArrayList<>();
        }
        return this.extension;
    }

}
