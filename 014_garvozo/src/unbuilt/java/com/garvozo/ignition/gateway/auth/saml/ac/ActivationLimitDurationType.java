/*
 * Maps an XML type whose one required attribute, "duration", is held as a
 * javax.xml.datatype.Duration that JAXB reads and writes directly through the field.
 */
package com.garvozo.ignition.gateway.auth.saml.ac;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.Duration;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ActivationLimitDurationType")
public class ActivationLimitDurationType {

    /**
     * A value such as "PT30M" unmarshals to a thirty-minute Duration; the field stays null if the
     * attribute is absent.
     */
    @XmlAttribute(name = "duration", required = true)
    protected Duration duration;

    public Duration getDuration() {
        return duration;
    }

    public void setDuration(Duration value) {
        this.duration = value;
    }

}
