package com.garvozo.ignition.gateway.auth.wsfed.wsfederation;

import com.garvozo.ignition.gateway.auth.wsfed.wsspolicy.NestedPolicyType;
import com.garvozo.ignition.gateway.auth.wsfed.wsspolicy.TokenAssertionType;

import jakarta.xml.bind.JAXBElement;
import jakarta.xml.bind.annotation.XmlElementDecl;
import jakarta.xml.bind.annotation.XmlRegistry;

import javax.xml.namespace.QName;

/**
 * JAXB reads this registry when a context is built for the package. The element declarations below
 * are what let a bare root element such as FederationMetadata be unmarshalled into a JAXBElement,
 * because the type classes carry no element name of their own. Dropping an XmlElementDecl method
 * stops that element from being recognised wherever it is not reached through a typed property.
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Every QName here must carry the same namespace and local name as the XmlElementDecl
     * annotation on its matching method below. The annotation drives unmarshalling and the
     * constant drives the element name written on marshalling, so editing only one side breaks the
     * round trip. All constants share one namespace string, and local names are compared exactly,
     * including case.
     */
    private static final QName _FederationMetadata_QNAME = new QName("http://docs.oasis-open.org/wsfed/federation/200706", "FederationMetadata");
    private static final QName _LogicalServiceNamesOffered_QNAME = new QName("http://docs.oasis-open.org/wsfed/federation/200706", "LogicalServiceNamesOffered");
    private static final QName _TokenTypesOffered_QNAME = new QName("http://docs.oasis-open.org/wsfed/federation/200706", "TokenTypesOffered");
    private static final QName _ClaimDialectsOffered_QNAME = new QName("http://docs.oasis-open.org/wsfed/federation/200706", "ClaimDialectsOffered");
    private static final QName _ClaimTypesOffered_QNAME = new QName("http://docs.oasis-open.org/wsfed/federation/200706", "ClaimTypesOffered");
    private static final QName _ClaimTypesRequested_QNAME = new QName("http://docs.oasis-open.org/wsfed/federation/200706", "ClaimTypesRequested");
    private static final QName _AutomaticPseudonyms_QNAME = new QName("http://docs.oasis-open.org/wsfed/federation/200706", "AutomaticPseudonyms");
    private static final QName _TargetScopes_QNAME = new QName("http://docs.oasis-open.org/wsfed/federation/200706", "TargetScopes");
    private static final QName _SecurityTokenServiceEndpoint_QNAME = new QName("http://docs.oasis-open.org/wsfed/federation/200706", "SecurityTokenServiceEndpoint");
    private static final QName _SingleSignOutSubscriptionEndpoint_QNAME = new QName("http://docs.oasis-open.org/wsfed/federation/200706", "SingleSignOutSubscriptionEndpoint");
    private static final QName _SingleSignOutNotificationEndpoint_QNAME = new QName("http://docs.oasis-open.org/wsfed/federation/200706", "SingleSignOutNotificationEndpoint");
    private static final QName _PassiveRequestorEndpoint_QNAME = new QName("http://docs.oasis-open.org/wsfed/federation/200706", "PassiveRequestorEndpoint");
    private static final QName _PseudonymServiceEndpoint_QNAME = new QName("http://docs.oasis-open.org/wsfed/federation/200706", "PseudonymServiceEndpoint");
    private static final QName _AttributeServiceEndpoint_QNAME = new QName("http://docs.oasis-open.org/wsfed/federation/200706", "AttributeServiceEndpoint");
    private static final QName _ApplicationServiceEndpoint_QNAME = new QName("http://docs.oasis-open.org/wsfed/federation/200706", "ApplicationServiceEndpoint");
    /**
     * This local name and the one in the annotation above it are matched character for character
     * against incoming documents, so both must stay spelled exactly as they are. It is a separate
     * element from PseudonymServiceEndpoint.
     */
    private static final QName _PsuedonymServiceEndpoints_QNAME = new QName("http://docs.oasis-open.org/wsfed/federation/200706", "PsuedonymServiceEndpoints");
    private static final QName _AttributeServiceEndpoints_QNAME = new QName("http://docs.oasis-open.org/wsfed/federation/200706", "AttributeServiceEndpoints");
    private static final QName _SingleSignOutSubscriptionEndpoints_QNAME = new QName("http://docs.oasis-open.org/wsfed/federation/200706", "SingleSignOutSubscriptionEndpoints");
    private static final QName _SingleSignOutNotificationEndpoints_QNAME = new QName("http://docs.oasis-open.org/wsfed/federation/200706", "SingleSignOutNotificationEndpoints");
    /**
     * The same exact-match rule applies here. This name and PassiveRequestorEndpoint are bound as
     * two distinct elements, both carrying EndpointType.
     */
    private static final QName _PassiveRequestorEnpoints_QNAME = new QName("http://docs.oasis-open.org/wsfed/federation/200706", "PassiveRequestorEnpoints");
    private static final QName _FederationMetadataHandler_QNAME = new QName("http://docs.oasis-open.org/wsfed/federation/200706", "FederationMetadataHandler");
    private static final QName _SignOut_QNAME = new QName("http://docs.oasis-open.org/wsfed/federation/200706", "SignOut");
    private static final QName _Realm_QNAME = new QName("http://docs.oasis-open.org/wsfed/federation/200706", "Realm");
    private static final QName _FilterPseudonyms_QNAME = new QName("http://docs.oasis-open.org/wsfed/federation/200706", "FilterPseudonyms");
    private static final QName _PseudonymBasis_QNAME = new QName("http://docs.oasis-open.org/wsfed/federation/200706", "PseudonymBasis");
    private static final QName _RelativeTo_QNAME = new QName("http://docs.oasis-open.org/wsfed/federation/200706", "RelativeTo");
    private static final QName _Pseudonym_QNAME = new QName("http://docs.oasis-open.org/wsfed/federation/200706", "Pseudonym");
    private static final QName _SecurityToken_QNAME = new QName("http://docs.oasis-open.org/wsfed/federation/200706", "SecurityToken");
    private static final QName _ProofToken_QNAME = new QName("http://docs.oasis-open.org/wsfed/federation/200706", "ProofToken");
    private static final QName _RequestPseudonym_QNAME = new QName("http://docs.oasis-open.org/wsfed/federation/200706", "RequestPseudonym");
    private static final QName _ReferenceToken_QNAME = new QName("http://docs.oasis-open.org/wsfed/federation/200706", "ReferenceToken");
    private static final QName _FederationID_QNAME = new QName("http://docs.oasis-open.org/wsfed/federation/200706", "FederationID");
    private static final QName _RequestProofToken_QNAME = new QName("http://docs.oasis-open.org/wsfed/federation/200706", "RequestProofToken");
    private static final QName _ClientPseudonym_QNAME = new QName("http://docs.oasis-open.org/wsfed/federation/200706", "ClientPseudonym");
    private static final QName _Freshness_QNAME = new QName("http://docs.oasis-open.org/wsfed/federation/200706", "Freshness");
    private static final QName _RequireReferenceToken_QNAME = new QName("http://docs.oasis-open.org/wsfed/federation/200706", "RequireReferenceToken");
    private static final QName _ReferenceToken11_QNAME = new QName("http://docs.oasis-open.org/wsfed/federation/200706", "ReferenceToken11");
    private static final QName _WebBinding_QNAME = new QName("http://docs.oasis-open.org/wsfed/federation/200706", "WebBinding");
    private static final QName _AuthenticationToken_QNAME = new QName("http://docs.oasis-open.org/wsfed/federation/200706", "AuthenticationToken");
    private static final QName _RequireSignedTokens_QNAME = new QName("http://docs.oasis-open.org/wsfed/federation/200706", "RequireSignedTokens");
    private static final QName _RequireBearerTokens_QNAME = new QName("http://docs.oasis-open.org/wsfed/federation/200706", "RequireBearerTokens");
    private static final QName _RequireSharedCookies_QNAME = new QName("http://docs.oasis-open.org/wsfed/federation/200706", "RequireSharedCookies");
    private static final QName _RequiresGenericClaimDialect_QNAME = new QName("http://docs.oasis-open.org/wsfed/federation/200706", "RequiresGenericClaimDialect");
    private static final QName _IssuesSpecificPolicyFault_QNAME = new QName("http://docs.oasis-open.org/wsfed/federation/200706", "IssuesSpecificPolicyFault");
    private static final QName _AdditionalContextProcessed_QNAME = new QName("http://docs.oasis-open.org/wsfed/federation/200706", "AdditionalContextProcessed");

    /**
     * Create a new ObjectFactory that can be used to create new instances of schema derived classes for package: com.garvozo.ignition.gateway.auth.wsfed.wsfederation
     */
    public ObjectFactory() {
    }

    /**
     * Create an instance of {@link FederationMetadataType }
     */
    public FederationMetadataType createFederationMetadataType() {
        // Each type factory returns a new, unattached instance on every call, with no caching. The
        // caller owns it and must populate it before wrapping or marshalling.
        return new FederationMetadataType();
    }

    /**
     * Create an instance of {@link LogicalServiceNamesOfferedType }
     */
    public LogicalServiceNamesOfferedType createLogicalServiceNamesOfferedType() {
        return new LogicalServiceNamesOfferedType();
    }

    /**
     * Create an instance of {@link TokenTypesOfferedType }
     */
    public TokenTypesOfferedType createTokenTypesOfferedType() {
        return new TokenTypesOfferedType();
    }

    /**
     * Create an instance of {@link ClaimDialectsOfferedType }
     */
    public ClaimDialectsOfferedType createClaimDialectsOfferedType() {
        return new ClaimDialectsOfferedType();
    }

    /**
     * Create an instance of {@link ClaimTypesOfferedType }
     */
    public ClaimTypesOfferedType createClaimTypesOfferedType() {
        return new ClaimTypesOfferedType();
    }

    /**
     * Create an instance of {@link ClaimTypesRequestedType }
     */
    public ClaimTypesRequestedType createClaimTypesRequestedType() {
        return new ClaimTypesRequestedType();
    }

    /**
     * Create an instance of {@link EndpointType }
     */
    public EndpointType createEndpointType() {
        // EndpointType backs thirteen elements below, from TargetScopes through
        // PassiveRequestorEnpoints. An instance records no element name, so which element it
        // becomes depends only on which create method wraps it.
        return new EndpointType();
    }

    /**
     * Create an instance of {@link FederationMetadataHandlerType }
     */
    public FederationMetadataHandlerType createFederationMetadataHandlerType() {
        return new FederationMetadataHandlerType();
    }

    /**
     * Create an instance of {@link SignOutType }
     */
    public SignOutType createSignOutType() {
        return new SignOutType();
    }

    /**
     * Create an instance of {@link FilterPseudonymsType }
     */
    public FilterPseudonymsType createFilterPseudonymsType() {
        return new FilterPseudonymsType();
    }

    /**
     * Create an instance of {@link PseudonymBasisType }
     */
    public PseudonymBasisType createPseudonymBasisType() {
        return new PseudonymBasisType();
    }

    /**
     * Create an instance of {@link RelativeToType }
     */
    public RelativeToType createRelativeToType() {
        return new RelativeToType();
    }

    /**
     * Create an instance of {@link PseudonymType }
     */
    public PseudonymType createPseudonymType() {
        return new PseudonymType();
    }

    /**
     * Create an instance of {@link SecurityTokenType }
     */
    public SecurityTokenType createSecurityTokenType() {
        return new SecurityTokenType();
    }

    /**
     * Create an instance of {@link ProofTokenType }
     */
    public ProofTokenType createProofTokenType() {
        return new ProofTokenType();
    }

    /**
     * Create an instance of {@link RequestPseudonymType }
     */
    public RequestPseudonymType createRequestPseudonymType() {
        return new RequestPseudonymType();
    }

    /**
     * Create an instance of {@link ReferenceTokenType }
     */
    public ReferenceTokenType createReferenceTokenType() {
        return new ReferenceTokenType();
    }

    /**
     * Create an instance of {@link AttributeExtensibleURI }
     */
    public AttributeExtensibleURI createAttributeExtensibleURI() {
        // An AttributeExtensibleURI created here only becomes the FederationID element once it is
        // passed to createFederationID.
        return new AttributeExtensibleURI();
    }

    /**
     * Create an instance of {@link RequestProofTokenType }
     */
    public RequestProofTokenType createRequestProofTokenType() {
        return new RequestProofTokenType();
    }

    /**
     * Create an instance of {@link ClientPseudonymType }
     */
    public ClientPseudonymType createClientPseudonymType() {
        return new ClientPseudonymType();
    }

    /**
     * Create an instance of {@link Freshness }
     */
    public Freshness createFreshness() {
        // Freshness is both the type and the element name, so this method and the one-argument
        // createFreshness further down are overloads told apart only by their parameter. This one
        // returns the bare value, and the other wraps a value as the Freshness element.
        return new Freshness();
    }

    /**
     * Create an instance of {@link AssertionType }
     */
    public AssertionType createAssertionType() {
        // AssertionType is shared by ReferenceToken11 and six further assertion elements below. As
        // with EndpointType, the wrapping method alone decides the element name.
        return new AssertionType();
    }

    /**
     * Create an instance of {@link FederationType }
     */
    public FederationType createFederationType() {
        return new FederationType();
    }

    /**
     * Create an instance of {@link SecurityTokenServiceType }
     */
    public SecurityTokenServiceType createSecurityTokenServiceType() {
        return new SecurityTokenServiceType();
    }

    /**
     * Create an instance of {@link PseudonymServiceType }
     */
    public PseudonymServiceType createPseudonymServiceType() {
        return new PseudonymServiceType();
    }

    /**
     * Create an instance of {@link AttributeServiceType }
     */
    public AttributeServiceType createAttributeServiceType() {
        return new AttributeServiceType();
    }

    /**
     * Create an instance of {@link ApplicationServiceType }
     */
    public ApplicationServiceType createApplicationServiceType() {
        return new ApplicationServiceType();
    }

    /**
     * Create an instance of {@link IssuerNameType }
     */
    public IssuerNameType createIssuerNameType() {
        return new IssuerNameType();
    }

    /**
     * Create an instance of {@link TokenType }
     */
    public TokenType createTokenType() {
        return new TokenType();
    }

    /**
     * Create an instance of {@link ClaimDialectType }
     */
    public ClaimDialectType createClaimDialectType() {
        return new ClaimDialectType();
    }

    /**
     * Create an instance of {@link SignOutBasisType }
     */
    public SignOutBasisType createSignOutBasisType() {
        return new SignOutBasisType();
    }

    /**
     * Create an instance of {@link ReferenceDigestType }
     */
    public ReferenceDigestType createReferenceDigestType() {
        return new ReferenceDigestType();
    }

    /**
     * Create an instance of {@link AttributeExtensibleString }
     */
    public AttributeExtensibleString createAttributeExtensibleString() {
        return new AttributeExtensibleString();
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link FederationMetadataType }{@code >}}
     */
    @XmlElementDecl(namespace = "http://docs.oasis-open.org/wsfed/federation/200706", name = "FederationMetadata")
    public JAXBElement<FederationMetadataType> createFederationMetadata(FederationMetadataType value) {
        // The third argument is the declaration scope. Null marks the element as global, which is
        // what lets it stand as a document root. Passing a class instead would tie the element to
        // that enclosing type's content. A null value is accepted, and isNil() on the result then
        // reports true.
        return new JAXBElement<FederationMetadataType>(_FederationMetadata_QNAME, FederationMetadataType.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link LogicalServiceNamesOfferedType }{@code >}}
     */
    @XmlElementDecl(namespace = "http://docs.oasis-open.org/wsfed/federation/200706", name = "LogicalServiceNamesOffered")
    public JAXBElement<LogicalServiceNamesOfferedType> createLogicalServiceNamesOffered(LogicalServiceNamesOfferedType value) {
        return new JAXBElement<LogicalServiceNamesOfferedType>(_LogicalServiceNamesOffered_QNAME, LogicalServiceNamesOfferedType.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link TokenTypesOfferedType }{@code >}}
     */
    @XmlElementDecl(namespace = "http://docs.oasis-open.org/wsfed/federation/200706", name = "TokenTypesOffered")
    public JAXBElement<TokenTypesOfferedType> createTokenTypesOffered(TokenTypesOfferedType value) {
        return new JAXBElement<TokenTypesOfferedType>(_TokenTypesOffered_QNAME, TokenTypesOfferedType.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link ClaimDialectsOfferedType }{@code >}}
     */
    @XmlElementDecl(namespace = "http://docs.oasis-open.org/wsfed/federation/200706", name = "ClaimDialectsOffered")
    public JAXBElement<ClaimDialectsOfferedType> createClaimDialectsOffered(ClaimDialectsOfferedType value) {
        return new JAXBElement<ClaimDialectsOfferedType>(_ClaimDialectsOffered_QNAME, ClaimDialectsOfferedType.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link ClaimTypesOfferedType }{@code >}}
     */
    @XmlElementDecl(namespace = "http://docs.oasis-open.org/wsfed/federation/200706", name = "ClaimTypesOffered")
    public JAXBElement<ClaimTypesOfferedType> createClaimTypesOffered(ClaimTypesOfferedType value) {
        return new JAXBElement<ClaimTypesOfferedType>(_ClaimTypesOffered_QNAME, ClaimTypesOfferedType.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link ClaimTypesRequestedType }{@code >}}
     */
    @XmlElementDecl(namespace = "http://docs.oasis-open.org/wsfed/federation/200706", name = "ClaimTypesRequested")
    public JAXBElement<ClaimTypesRequestedType> createClaimTypesRequested(ClaimTypesRequestedType value) {
        return new JAXBElement<ClaimTypesRequestedType>(_ClaimTypesRequested_QNAME, ClaimTypesRequestedType.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link Boolean }{@code >}}
     */
    @XmlElementDecl(namespace = "http://docs.oasis-open.org/wsfed/federation/200706", name = "AutomaticPseudonyms")
    public JAXBElement<Boolean> createAutomaticPseudonyms(Boolean value) {
        // The Boolean is boxed so that null can be passed. The element is then nil rather than
        // false.
        return new JAXBElement<Boolean>(_AutomaticPseudonyms_QNAME, Boolean.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link EndpointType }{@code >}}
     */
    @XmlElementDecl(namespace = "http://docs.oasis-open.org/wsfed/federation/200706", name = "TargetScopes")
    public JAXBElement<EndpointType> createTargetScopes(EndpointType value) {
        // TargetScopes uses EndpointType like the endpoint elements that follow, so an
        // EndpointType value can become either kind depending on the method called.
        return new JAXBElement<EndpointType>(_TargetScopes_QNAME, EndpointType.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link EndpointType }{@code >}}
     */
    @XmlElementDecl(namespace = "http://docs.oasis-open.org/wsfed/federation/200706", name = "SecurityTokenServiceEndpoint")
    public JAXBElement<EndpointType> createSecurityTokenServiceEndpoint(EndpointType value) {
        return new JAXBElement<EndpointType>(_SecurityTokenServiceEndpoint_QNAME, EndpointType.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link EndpointType }{@code >}}
     */
    @XmlElementDecl(namespace = "http://docs.oasis-open.org/wsfed/federation/200706", name = "SingleSignOutSubscriptionEndpoint")
    public JAXBElement<EndpointType> createSingleSignOutSubscriptionEndpoint(EndpointType value) {
        return new JAXBElement<EndpointType>(_SingleSignOutSubscriptionEndpoint_QNAME, EndpointType.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link EndpointType }{@code >}}
     */
    @XmlElementDecl(namespace = "http://docs.oasis-open.org/wsfed/federation/200706", name = "SingleSignOutNotificationEndpoint")
    public JAXBElement<EndpointType> createSingleSignOutNotificationEndpoint(EndpointType value) {
        return new JAXBElement<EndpointType>(_SingleSignOutNotificationEndpoint_QNAME, EndpointType.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link EndpointType }{@code >}}
     */
    @XmlElementDecl(namespace = "http://docs.oasis-open.org/wsfed/federation/200706", name = "PassiveRequestorEndpoint")
    public JAXBElement<EndpointType> createPassiveRequestorEndpoint(EndpointType value) {
        return new JAXBElement<EndpointType>(_PassiveRequestorEndpoint_QNAME, EndpointType.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link EndpointType }{@code >}}
     */
    @XmlElementDecl(namespace = "http://docs.oasis-open.org/wsfed/federation/200706", name = "PseudonymServiceEndpoint")
    public JAXBElement<EndpointType> createPseudonymServiceEndpoint(EndpointType value) {
        return new JAXBElement<EndpointType>(_PseudonymServiceEndpoint_QNAME, EndpointType.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link EndpointType }{@code >}}
     */
    @XmlElementDecl(namespace = "http://docs.oasis-open.org/wsfed/federation/200706", name = "AttributeServiceEndpoint")
    public JAXBElement<EndpointType> createAttributeServiceEndpoint(EndpointType value) {
        return new JAXBElement<EndpointType>(_AttributeServiceEndpoint_QNAME, EndpointType.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link EndpointType }{@code >}}
     */
    @XmlElementDecl(namespace = "http://docs.oasis-open.org/wsfed/federation/200706", name = "ApplicationServiceEndpoint")
    public JAXBElement<EndpointType> createApplicationServiceEndpoint(EndpointType value) {
        return new JAXBElement<EndpointType>(_ApplicationServiceEndpoint_QNAME, EndpointType.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link EndpointType }{@code >}}
     */
    @XmlElementDecl(namespace = "http://docs.oasis-open.org/wsfed/federation/200706", name = "PsuedonymServiceEndpoints")
    public JAXBElement<EndpointType> createPsuedonymServiceEndpoints(EndpointType value) {
        return new JAXBElement<EndpointType>(_PsuedonymServiceEndpoints_QNAME, EndpointType.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link EndpointType }{@code >}}
     */
    @XmlElementDecl(namespace = "http://docs.oasis-open.org/wsfed/federation/200706", name = "AttributeServiceEndpoints")
    public JAXBElement<EndpointType> createAttributeServiceEndpoints(EndpointType value) {
        return new JAXBElement<EndpointType>(_AttributeServiceEndpoints_QNAME, EndpointType.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link EndpointType }{@code >}}
     */
    @XmlElementDecl(namespace = "http://docs.oasis-open.org/wsfed/federation/200706", name = "SingleSignOutSubscriptionEndpoints")
    public JAXBElement<EndpointType> createSingleSignOutSubscriptionEndpoints(EndpointType value) {
        return new JAXBElement<EndpointType>(_SingleSignOutSubscriptionEndpoints_QNAME, EndpointType.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link EndpointType }{@code >}}
     */
    @XmlElementDecl(namespace = "http://docs.oasis-open.org/wsfed/federation/200706", name = "SingleSignOutNotificationEndpoints")
    public JAXBElement<EndpointType> createSingleSignOutNotificationEndpoints(EndpointType value) {
        return new JAXBElement<EndpointType>(_SingleSignOutNotificationEndpoints_QNAME, EndpointType.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link EndpointType }{@code >}}
     */
    @XmlElementDecl(namespace = "http://docs.oasis-open.org/wsfed/federation/200706", name = "PassiveRequestorEnpoints")
    public JAXBElement<EndpointType> createPassiveRequestorEnpoints(EndpointType value) {
        return new JAXBElement<EndpointType>(_PassiveRequestorEnpoints_QNAME, EndpointType.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link FederationMetadataHandlerType }{@code >}}
     */
    @XmlElementDecl(namespace = "http://docs.oasis-open.org/wsfed/federation/200706", name = "FederationMetadataHandler")
    public JAXBElement<FederationMetadataHandlerType> createFederationMetadataHandler(FederationMetadataHandlerType value) {
        return new JAXBElement<FederationMetadataHandlerType>(_FederationMetadataHandler_QNAME, FederationMetadataHandlerType.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link SignOutType }{@code >}}
     */
    @XmlElementDecl(namespace = "http://docs.oasis-open.org/wsfed/federation/200706", name = "SignOut")
    public JAXBElement<SignOutType> createSignOut(SignOutType value) {
        return new JAXBElement<SignOutType>(_SignOut_QNAME, SignOutType.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link String }{@code >}}
     */
    @XmlElementDecl(namespace = "http://docs.oasis-open.org/wsfed/federation/200706", name = "Realm")
    public JAXBElement<String> createRealm(String value) {
        // Realm content is a plain string, so it has no generated type class and the element is
        // built straight from a String.
        return new JAXBElement<String>(_Realm_QNAME, String.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link FilterPseudonymsType }{@code >}}
     */
    @XmlElementDecl(namespace = "http://docs.oasis-open.org/wsfed/federation/200706", name = "FilterPseudonyms")
    public JAXBElement<FilterPseudonymsType> createFilterPseudonyms(FilterPseudonymsType value) {
        return new JAXBElement<FilterPseudonymsType>(_FilterPseudonyms_QNAME, FilterPseudonymsType.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link PseudonymBasisType }{@code >}}
     */
    @XmlElementDecl(namespace = "http://docs.oasis-open.org/wsfed/federation/200706", name = "PseudonymBasis")
    public JAXBElement<PseudonymBasisType> createPseudonymBasis(PseudonymBasisType value) {
        return new JAXBElement<PseudonymBasisType>(_PseudonymBasis_QNAME, PseudonymBasisType.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link RelativeToType }{@code >}}
     */
    @XmlElementDecl(namespace = "http://docs.oasis-open.org/wsfed/federation/200706", name = "RelativeTo")
    public JAXBElement<RelativeToType> createRelativeTo(RelativeToType value) {
        return new JAXBElement<RelativeToType>(_RelativeTo_QNAME, RelativeToType.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link PseudonymType }{@code >}}
     */
    @XmlElementDecl(namespace = "http://docs.oasis-open.org/wsfed/federation/200706", name = "Pseudonym")
    public JAXBElement<PseudonymType> createPseudonym(PseudonymType value) {
        return new JAXBElement<PseudonymType>(_Pseudonym_QNAME, PseudonymType.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link SecurityTokenType }{@code >}}
     */
    @XmlElementDecl(namespace = "http://docs.oasis-open.org/wsfed/federation/200706", name = "SecurityToken")
    public JAXBElement<SecurityTokenType> createSecurityToken(SecurityTokenType value) {
        return new JAXBElement<SecurityTokenType>(_SecurityToken_QNAME, SecurityTokenType.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link ProofTokenType }{@code >}}
     */
    @XmlElementDecl(namespace = "http://docs.oasis-open.org/wsfed/federation/200706", name = "ProofToken")
    public JAXBElement<ProofTokenType> createProofToken(ProofTokenType value) {
        return new JAXBElement<ProofTokenType>(_ProofToken_QNAME, ProofTokenType.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link RequestPseudonymType }{@code >}}
     */
    @XmlElementDecl(namespace = "http://docs.oasis-open.org/wsfed/federation/200706", name = "RequestPseudonym")
    public JAXBElement<RequestPseudonymType> createRequestPseudonym(RequestPseudonymType value) {
        return new JAXBElement<RequestPseudonymType>(_RequestPseudonym_QNAME, RequestPseudonymType.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link ReferenceTokenType }{@code >}}
     */
    @XmlElementDecl(namespace = "http://docs.oasis-open.org/wsfed/federation/200706", name = "ReferenceToken")
    public JAXBElement<ReferenceTokenType> createReferenceToken(ReferenceTokenType value) {
        return new JAXBElement<ReferenceTokenType>(_ReferenceToken_QNAME, ReferenceTokenType.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link AttributeExtensibleURI }{@code >}}
     */
    @XmlElementDecl(namespace = "http://docs.oasis-open.org/wsfed/federation/200706", name = "FederationID")
    public JAXBElement<AttributeExtensibleURI> createFederationID(AttributeExtensibleURI value) {
        // FederationID takes AttributeExtensibleURI as its content type, not String. Build the
        // value with createAttributeExtensibleURI before wrapping it here.
        return new JAXBElement<AttributeExtensibleURI>(_FederationID_QNAME, AttributeExtensibleURI.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link RequestProofTokenType }{@code >}}
     */
    @XmlElementDecl(namespace = "http://docs.oasis-open.org/wsfed/federation/200706", name = "RequestProofToken")
    public JAXBElement<RequestProofTokenType> createRequestProofToken(RequestProofTokenType value) {
        return new JAXBElement<RequestProofTokenType>(_RequestProofToken_QNAME, RequestProofTokenType.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link ClientPseudonymType }{@code >}}
     */
    @XmlElementDecl(namespace = "http://docs.oasis-open.org/wsfed/federation/200706", name = "ClientPseudonym")
    public JAXBElement<ClientPseudonymType> createClientPseudonym(ClientPseudonymType value) {
        return new JAXBElement<ClientPseudonymType>(_ClientPseudonym_QNAME, ClientPseudonymType.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link Freshness }{@code >}}
     */
    @XmlElementDecl(namespace = "http://docs.oasis-open.org/wsfed/federation/200706", name = "Freshness")
    public JAXBElement<Freshness> createFreshness(Freshness value) {
        // This overload wraps an existing Freshness value. Use the no-argument createFreshness to
        // obtain one first.
        return new JAXBElement<Freshness>(_Freshness_QNAME, Freshness.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link TokenAssertionType }{@code >}}
     */
    @XmlElementDecl(namespace = "http://docs.oasis-open.org/wsfed/federation/200706", name = "RequireReferenceToken")
    public JAXBElement<TokenAssertionType> createRequireReferenceToken(TokenAssertionType value) {
        // TokenAssertionType here and NestedPolicyType below are imported from the wsspolicy
        // package, yet these elements are written in the federation namespace. The QName decides
        // the namespace, not the package of the value.
        return new JAXBElement<TokenAssertionType>(_RequireReferenceToken_QNAME, TokenAssertionType.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link AssertionType }{@code >}}
     */
    @XmlElementDecl(namespace = "http://docs.oasis-open.org/wsfed/federation/200706", name = "ReferenceToken11")
    public JAXBElement<AssertionType> createReferenceToken11(AssertionType value) {
        // ReferenceToken11 and ReferenceToken are distinct elements with different content types:
        // AssertionType here and ReferenceTokenType above.
        return new JAXBElement<AssertionType>(_ReferenceToken11_QNAME, AssertionType.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link NestedPolicyType }{@code >}}
     */
    @XmlElementDecl(namespace = "http://docs.oasis-open.org/wsfed/federation/200706", name = "WebBinding")
    public JAXBElement<NestedPolicyType> createWebBinding(NestedPolicyType value) {
        // WebBinding and AuthenticationToken share NestedPolicyType, so only the chosen method
        // distinguishes them.
        return new JAXBElement<NestedPolicyType>(_WebBinding_QNAME, NestedPolicyType.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link NestedPolicyType }{@code >}}
     */
    @XmlElementDecl(namespace = "http://docs.oasis-open.org/wsfed/federation/200706", name = "AuthenticationToken")
    public JAXBElement<NestedPolicyType> createAuthenticationToken(NestedPolicyType value) {
        return new JAXBElement<NestedPolicyType>(_AuthenticationToken_QNAME, NestedPolicyType.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link AssertionType }{@code >}}
     */
    @XmlElementDecl(namespace = "http://docs.oasis-open.org/wsfed/federation/200706", name = "RequireSignedTokens")
    public JAXBElement<AssertionType> createRequireSignedTokens(AssertionType value) {
        return new JAXBElement<AssertionType>(_RequireSignedTokens_QNAME, AssertionType.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link AssertionType }{@code >}}
     */
    @XmlElementDecl(namespace = "http://docs.oasis-open.org/wsfed/federation/200706", name = "RequireBearerTokens")
    public JAXBElement<AssertionType> createRequireBearerTokens(AssertionType value) {
        return new JAXBElement<AssertionType>(_RequireBearerTokens_QNAME, AssertionType.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link AssertionType }{@code >}}
     */
    @XmlElementDecl(namespace = "http://docs.oasis-open.org/wsfed/federation/200706", name = "RequireSharedCookies")
    public JAXBElement<AssertionType> createRequireSharedCookies(AssertionType value) {
        return new JAXBElement<AssertionType>(_RequireSharedCookies_QNAME, AssertionType.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link AssertionType }{@code >}}
     */
    @XmlElementDecl(namespace = "http://docs.oasis-open.org/wsfed/federation/200706", name = "RequiresGenericClaimDialect")
    public JAXBElement<AssertionType> createRequiresGenericClaimDialect(AssertionType value) {
        return new JAXBElement<AssertionType>(_RequiresGenericClaimDialect_QNAME, AssertionType.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link AssertionType }{@code >}}
     */
    @XmlElementDecl(namespace = "http://docs.oasis-open.org/wsfed/federation/200706", name = "IssuesSpecificPolicyFault")
    public JAXBElement<AssertionType> createIssuesSpecificPolicyFault(AssertionType value) {
        return new JAXBElement<AssertionType>(_IssuesSpecificPolicyFault_QNAME, AssertionType.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link AssertionType }{@code >}}
     */
    @XmlElementDecl(namespace = "http://docs.oasis-open.org/wsfed/federation/200706", name = "AdditionalContextProcessed")
    public JAXBElement<AssertionType> createAdditionalContextProcessed(AssertionType value) {
        return new JAXBElement<AssertionType>(_AdditionalContextProcessed_QNAME, AssertionType.class, null, value);
    }

}
