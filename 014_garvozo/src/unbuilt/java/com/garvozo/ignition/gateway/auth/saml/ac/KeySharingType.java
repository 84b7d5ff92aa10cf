/*
 * Maps an XML type with one required boolean attribute, "sharing", bound directly to the field.
 */
package com.garvozo.ignition.gateway.auth.saml.ac;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "KeySharingType")
public class KeySharingType {

    /**
     * As a primitive this defaults to false, so a missing attribute cannot be told apart from
     * sharing="false".
     */
    @XmlAttribute(name = "sharing", required = true)
    protected boolean sharing;

    public boolean isSharing() {
        return sharing;
    }

    public void setSharing(boolean value) {
        this.sharing = value;
    }

}
