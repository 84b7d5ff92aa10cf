package com.garvozo.ignition.gateway.auth.saml.protocol;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Java class for ArtifactResolveType complex type.
 *
 * <p>
 * The following schema fragment specifies the expected content contained
 * within this class.
 *
 * <pre>
 * {@code
 * <complexType name="ArtifactResolveType">
 *   <complexContent>
 *     <extension base="{urn:oasis:names:tc:SAML:2.0:protocol}RequestAbstractType">
 *       <sequence>
 *         <element ref="{urn:oasis:names:tc:SAML:2.0:protocol}Artifact"/>
 *       </sequence>
 *     </extension>
 *   </complexContent>
 * </complexType>
 * }
 * </pre>
 *
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArtifactResolveType", propOrder = {
    "artifact"
})
public class ArtifactResolveType
    extends RequestAbstractType
{

    // Marked required, so the schema expects exactly one Artifact element; nothing here checks it,
    // so a null value marshals with the element left out.
    @XmlElement(name = "Artifact", required = true)
    protected String artifact;

    /**
     * Gets the value of the artifact property.
     *
     */
    public String getArtifact() {
        // May be null on an unmarshalled object if the input lacked the element and no schema
        // validation ran.
        return artifact;
    }

    /**
     * Sets the value of the artifact property.
     *
     */
    public void setArtifact(String value) {
        this.artifact = value;
    }

}
