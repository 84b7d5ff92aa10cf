/*
 * Maps an XML type with an optional SwitchAudit element, whose own content is only extensions,
 * followed by any number of Extension elements.
 */
package com.garvozo.ignition.gateway.auth.saml.ac;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SecurityAuditType", propOrder = {
        "switchAudit",
        "extension"
})
public class SecurityAuditType {

    // Null when the element is absent; when it is present but empty, an ExtensionOnlyType with no
    // extensions is set instead.
    @XmlElement(name = "SwitchAudit")
    protected ExtensionOnlyType switchAudit;
    @XmlElement(name = "Extension")
    protected List<ExtensionType> extension;

    public ExtensionOnlyType getSwitchAudit() {
        return switchAudit;
    }

    public void setSwitchAudit(ExtensionOnlyType value) {
        this.switchAudit = value;
    }

    // Creates the list on first call and returns the live instance, so callers add entries to it.
    public List<ExtensionType> getExtension() {
        if (extension == null) {
            extension = new ArrayList<>();
        }
        return this.extension;
    }

}
