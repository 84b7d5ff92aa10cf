package com.garvozo.ignition.gateway.auth.saml.protocol;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * &lt;complexType name="ArtifactResolveType">
 *   &lt;complexContent>
 *     &lt;extension base="{urn:oasis:names:tc:SAML:2.0:protocol}RequestAbstractType">
 *       &lt;sequence>
 *         &lt;element name="Artifact" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArtifactResolveType", propOrder = {
    "artifact"
})
public class ArtifactResolveType
        extends RequestAbstractType {

    // Marked required, so the schema expects an Artifact element, but nothing here stops the field
    // from being null before marshalling.
    @XmlElement(name = "Artifact", required = true)
    protected String artifact;

    /**
     * Gets the value of the artifact property.
     *
     * @return possible object is {@link String }
     */
    public String getArtifact() {
        return artifact;
    }

    /**
     * Sets the value of the artifact property.
     *
     * @param value allowed object is {@link String }
     */
    public void setArtifact(String value) {
        // No check is made; a null or blank artifact is stored as given.
        this.artifact = value;
    }

}
