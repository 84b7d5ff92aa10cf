package com.garvozo.ignition.gateway.auth.wsfed.authz;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * This object contains factory methods for each 
 * Java content interface and Java element interface 
 * generated in the com.garvozo.ignition.gateway.auth.wsfed.authz package. 
 * <p>An ObjectFactory allows you to programatically 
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
     * These QNames must match the XmlElementDecl annotations below, or created elements and
     * unmarshalled ones would get different names.
     */
    private final static QName _AdditionalContext_QNAME = new QName("http://docs.oasis-open.org/wsfed/authorization/200706", "AdditionalContext");
    /**
     * The element is named ClaimType, the same as the Java class, so the factory has two
     * createClaimType methods that differ only by parameter.
     */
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
        // A plain constructor call; JAXB uses these factory methods when it builds the package's
        // content tree.
        return new AdditionalContextType();
    }

    /**
     * Create an instance of {@link ClaimType }
     * 
     */
    public ClaimType createClaimType() {
        // The no-argument overload returns the bare type; the one-argument overload below wraps it
        // as a root element.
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
        // The returned object has a null encryptedData until one is set.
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
        // A null scope marks this as a global element declaration, so it may appear as a document
        // root.
        return new JAXBElement<AdditionalContextType>(_AdditionalContext_QNAME, AdditionalContextType.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link ClaimType }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://docs.oasis-open.org/wsfed/authorization/200706", name = "ClaimType")
    public JAXBElement<ClaimType> createClaimType(ClaimType value) {
        // The wrapper is needed because ClaimType is used as a root element; a bare ClaimType
        // carries no element name on marshalling.
        return new JAXBElement<ClaimType>(_ClaimType_QNAME, ClaimType.class, null, value);
    }

}
