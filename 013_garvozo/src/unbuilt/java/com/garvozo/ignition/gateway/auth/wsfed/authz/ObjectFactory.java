package com.garvozo.ignition.gateway.auth.wsfed.authz;

import jakarta.xml.bind.JAXBElement;
import jakarta.xml.bind.annotation.XmlElementDecl;
import jakarta.xml.bind.annotation.XmlRegistry;

import javax.xml.namespace.QName;

/**
 * This object contains factory methods for each
 * Java content interface and Java element interface
 * in the com.garvozo.ignition.gateway.auth.wsfed.authz
 * package.
 * <p>An ObjectFactory allows you to programmatically
 * construct new instances of the Java representation
 * for XML content. The Java representation of XML
 * content can consist of schema derived interfaces
 * and classes representing the binding of schema
 * type definitions, element declarations and model
 * groups.  Factory methods for each of these are
 * provided in this class.
 *
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Qualified names for the two global elements this package declares; they must match the
     * namespace in package-info.
     */
    private final static QName _AdditionalContext_QNAME = new QName("http://docs.oasis-open.org/wsfed/authorization/200706", "AdditionalContext");
    private final static QName _ClaimType_QNAME = new QName("http://docs.oasis-open.org/wsfed/authorization/200706", "ClaimType");

    /**
     * Create a new ObjectFactory that can be used to create new instances of schema derived classes for package: com.garvozo.ignition.gateway.auth.wsfed.authz
     *
     */
    public ObjectFactory() {
    }

    /**
     * Create an instance of {@link AdditionalContextType }
     *
     */
    public AdditionalContextType createAdditionalContextType() {
        // No-argument factories that let JAXB and callers create empty instances of each schema
        // type.
        return new AdditionalContextType();
    }

    /**
     * Create an instance of {@link ClaimType }
     *
     */
    public ClaimType createClaimType() {
        return new ClaimType();
    }

    /**
     * Create an instance of {@link ContextItemType }
     *
     */
    public ContextItemType createContextItemType() {
        return new ContextItemType();
    }

    /**
     * Create an instance of {@link DisplayNameType }
     *
     */
    public DisplayNameType createDisplayNameType() {
        return new DisplayNameType();
    }

    /**
     * Create an instance of {@link DescriptionType }
     *
     */
    public DescriptionType createDescriptionType() {
        return new DescriptionType();
    }

    /**
     * Create an instance of {@link DisplayValueType }
     *
     */
    public DisplayValueType createDisplayValueType() {
        return new DisplayValueType();
    }

    /**
     * Create an instance of {@link EncryptedValueType }
     *
     */
    public EncryptedValueType createEncryptedValueType() {
        return new EncryptedValueType();
    }

    /**
     * Create an instance of {@link StructuredValueType }
     *
     */
    public StructuredValueType createStructuredValueType() {
        return new StructuredValueType();
    }

    /**
     * Create an instance of {@link ConstrainedValueType }
     *
     */
    public ConstrainedValueType createConstrainedValueType() {
        return new ConstrainedValueType();
    }

    /**
     * Create an instance of {@link ValueInRangeType }
     *
     */
    public ValueInRangeType createValueInRangeType() {
        return new ValueInRangeType();
    }

    /**
     * Create an instance of {@link ConstrainedSingleValueType }
     *
     */
    public ConstrainedSingleValueType createConstrainedSingleValueType() {
        return new ConstrainedSingleValueType();
    }

    /**
     * Create an instance of {@link ConstrainedManyValueType }
     *
     */
    public ConstrainedManyValueType createConstrainedManyValueType() {
        return new ConstrainedManyValueType();
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link AdditionalContextType }{@code >}}
     *
     */
    @XmlElementDecl(namespace = "http://docs.oasis-open.org/wsfed/authorization/200706", name = "AdditionalContext")
    public JAXBElement<AdditionalContextType> createAdditionalContext(AdditionalContextType value) {
        // Wraps a value as the global AdditionalContext element; a null scope means the
        // declaration is global.
        return new JAXBElement<AdditionalContextType>(_AdditionalContext_QNAME, AdditionalContextType.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link ClaimType }{@code >}}
     *
     */
    @XmlElementDecl(namespace = "http://docs.oasis-open.org/wsfed/authorization/200706", name = "ClaimType")
    public JAXBElement<ClaimType> createClaimType(ClaimType value) {
        // The ClaimType element shares its name with the ClaimType class, so this overload takes a
        // value and returns the wrapping element, while the overload without arguments creates a
        // bare instance.
        return new JAXBElement<ClaimType>(_ClaimType_QNAME, ClaimType.class, null, value);
    }

}
