/*
 * Maps an XML type whose only content is a repeatable Extension element, kept as a list that is
 * created when first asked for.
 */
package com.garvozo.ignition.gateway.auth.saml.ac;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ExtensionOnlyType", propOrder = {
        "extension"
})
public class ExtensionOnlyType {

    @XmlElement(name = "Extension")
    protected List<ExtensionType> extension;

    // Creates the list on first call and returns the live instance, so callers add entries through
    // it because there is no setter; an absent element leaves the field null until this runs.
    public List<ExtensionType> getExtension() {
        if (extension == null) {
            extension = new ArrayList<>();
        }
        return this.extension;
    }

}
