package com.garvozo.ignition.gateway.auth.wsfed.wsfederation;

import com.garvozo.ignition.gateway.auth.saml.metadata.RoleDescriptorType;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * Abstract base type. Unmarshalling resolves a concrete subclass through XmlSeeAlso and the
 * xsi:type on the element.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(
        name = "WebServiceDescriptorType", propOrder = {
        "logicalServiceNamesOffered",
        "tokenTypesOffered",
        "claimDialectsOffered",
        "claimTypesOffered",
        "claimTypesRequested",
        "automaticPseudonyms",
        "targetScopes"
})
@XmlSeeAlso({
        // These subclasses must be listed here so the JAXB context knows them. A subtype left out
        // cannot be unmarshalled from its xsi:type.
        SecurityTokenServiceType.class,
        PseudonymServiceType.class,
        AttributeServiceType.class,
        ApplicationServiceType.class
})
public abstract class WebServiceDescriptorType
        extends RoleDescriptorType
{

    // Each element here is optional and single-valued, so null means the element was absent.
    @XmlElement(name = "LogicalServiceNamesOffered")
    protected LogicalServiceNamesOfferedType logicalServiceNamesOffered;
    @XmlElement(name = "TokenTypesOffered")
    protected TokenTypesOfferedType tokenTypesOffered;
    @XmlElement(name = "ClaimDialectsOffered")
    protected ClaimDialectsOfferedType claimDialectsOffered;
    @XmlElement(name = "ClaimTypesOffered")
    protected ClaimTypesOfferedType claimTypesOffered;
    @XmlElement(name = "ClaimTypesRequested")
    protected ClaimTypesRequestedType claimTypesRequested;
    // The boxed Boolean keeps three states, with null meaning the element was absent. Unboxing the
    // result of isAutomaticPseudonyms without a null check throws.
    @XmlElement(name = "AutomaticPseudonyms")
    protected Boolean automaticPseudonyms;
    @XmlElement(name = "TargetScopes")
    protected EndpointType targetScopes;
    // The display name and description are XML attributes, not child elements, so they are left
    // out of propOrder.
    @XmlAttribute(name = "ServiceDisplayName")
    protected String serviceDisplayName;
    @XmlAttribute(name = "ServiceDescription")
    protected String serviceDescription;

    /**
     * Gets the value of the logicalServiceNamesOffered property.
     *
     * @return possible object is
     * {@link LogicalServiceNamesOfferedType }
     */
    public LogicalServiceNamesOfferedType getLogicalServiceNamesOffered() {
        return logicalServiceNamesOffered;
    }

    /**
     * Sets the value of the logicalServiceNamesOffered property.
     *
     * @param value allowed object is
     *              {@link LogicalServiceNamesOfferedType }
     */
    public void setLogicalServiceNamesOffered(LogicalServiceNamesOfferedType value) {
        this.logicalServiceNamesOffered = value;
    }

    /**
     * Gets the value of the tokenTypesOffered property.
     *
     * @return possible object is
     * {@link TokenTypesOfferedType }
     */
    public TokenTypesOfferedType getTokenTypesOffered() {
        return tokenTypesOffered;
    }

    /**
     * Sets the value of the tokenTypesOffered property.
     *
     * @param value allowed object is
     *              {@link TokenTypesOfferedType }
     */
    public void setTokenTypesOffered(TokenTypesOfferedType value) {
        this.tokenTypesOffered = value;
    }

    /**
     * Gets the value of the claimDialectsOffered property.
     *
     * @return possible object is
     * {@link ClaimDialectsOfferedType }
     */
    public ClaimDialectsOfferedType getClaimDialectsOffered() {
        return claimDialectsOffered;
    }

    /**
     * Sets the value of the claimDialectsOffered property.
     *
     * @param value allowed object is
     *              {@link ClaimDialectsOfferedType }
     */
    public void setClaimDialectsOffered(ClaimDialectsOfferedType value) {
        this.claimDialectsOffered = value;
    }

    /**
     * Gets the value of the claimTypesOffered property.
     *
     * @return possible object is
     * {@link ClaimTypesOfferedType }
     */
    public ClaimTypesOfferedType getClaimTypesOffered() {
        return claimTypesOffered;
    }

    /**
     * Sets the value of the claimTypesOffered property.
     *
     * @param value allowed object is
     *              {@link ClaimTypesOfferedType }
     */
    public void setClaimTypesOffered(ClaimTypesOfferedType value) {
        this.claimTypesOffered = value;
    }

    /**
     * Gets the value of the claimTypesRequested property.
     *
     * @return possible object is
     * {@link ClaimTypesRequestedType }
     */
    public ClaimTypesRequestedType getClaimTypesRequested() {
        return claimTypesRequested;
    }

    /**
     * Sets the value of the claimTypesRequested property.
     *
     * @param value allowed object is
     *              {@link ClaimTypesRequestedType }
     */
    public void setClaimTypesRequested(ClaimTypesRequestedType value) {
        this.claimTypesRequested = value;
    }

    /**
     * Gets the value of the automaticPseudonyms property.
     *
     * @return possible object is
     * {@link Boolean }
     */
    public Boolean isAutomaticPseudonyms() {
        // This may return null, in which case the element was not present.
        return automaticPseudonyms;
    }

    /**
     * Sets the value of the automaticPseudonyms property.
     *
     * @param value allowed object is
     *              {@link Boolean }
     */
    public void setAutomaticPseudonyms(Boolean value) {
        this.automaticPseudonyms = value;
    }

    /**
     * Gets the value of the targetScopes property.
     *
     * @return possible object is
     * {@link EndpointType }
     */
    public EndpointType getTargetScopes() {
        return targetScopes;
    }

    /**
     * Sets the value of the targetScopes property.
     *
     * @param value allowed object is
     *              {@link EndpointType }
     */
    public void setTargetScopes(EndpointType value) {
        this.targetScopes = value;
    }

    /**
     * Gets the value of the serviceDisplayName property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getServiceDisplayName() {
        return serviceDisplayName;
    }

    /**
     * Sets the value of the serviceDisplayName property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setServiceDisplayName(String value) {
        this.serviceDisplayName = value;
    }

    /**
     * Gets the value of the serviceDescription property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getServiceDescription() {
        return serviceDescription;
    }

    /**
     * Sets the value of the serviceDescription property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setServiceDescription(String value) {
        this.serviceDescription = value;
    }

}
