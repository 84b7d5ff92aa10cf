/*
 * Provides JAXB with a registry for the federation metadata classes. Its plain factory methods
 * construct the bound classes. Its element methods wrap a value in a JAXBElement under a fixed
 * qualified name, so the value can be marshalled as a named global element. The static QName
 * constants at the top supply those names, and each element method passes one of them together
 * with its declared class and a null scope. Two element methods take value types from the sibling
 * security-policy package. The factory holds no mutable state, so calls need no particular order
 * and any instance behaves like any other.
 */
package com.garvozo.ignition.gateway.auth.wsfed.wsfederation;

import com.garvozo.ignition.gateway.auth.wsfed.wsspolicy.NestedPolicyType;
import com.garvozo.ignition.gateway.auth.wsfed.wsspolicy.TokenAssertionType;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

@XmlRegistry
public class ObjectFactory {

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
     * This local name is matched literally as written and is a different name from
     * PseudonymServiceEndpoint. It pairs only with createPsuedonymServiceEndpoints, and changing
     * the constant or the annotation on its own breaks that pairing.
     */
    private static final QName _PsuedonymServiceEndpoints_QNAME = new QName("http://docs.oasis-open.org/wsfed/federation/200706", "PsuedonymServiceEndpoints");
    private static final QName _AttributeServiceEndpoints_QNAME = new QName("http://docs.oasis-open.org/wsfed/federation/200706", "AttributeServiceEndpoints");
    private static final QName _SingleSignOutSubscriptionEndpoints_QNAME = new QName("http://docs.oasis-open.org/wsfed/federation/200706", "SingleSignOutSubscriptionEndpoints");
    private static final QName _SingleSignOutNotificationEndpoints_QNAME = new QName("http://docs.oasis-open.org/wsfed/federation/200706", "SingleSignOutNotificationEndpoints");
    /**
     * Like every local name here, this one is compared exactly. A document that spells the element
     * differently does not bind through createPassiveRequestorEnpoints.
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
    /**
     * FederationID has no class of its own. Its method wraps AttributeExtensibleURI, as the
     * element method further down shows.
     */
    private static final QName _FederationID_QNAME = new QName("http://docs.oasis-open.org/wsfed/federation/200706", "FederationID");
    private static final QName _RequestProofToken_QNAME = new QName("http://docs.oasis-open.org/wsfed/federation/200706", "RequestProofToken");
    private static final QName _ClientPseudonym_QNAME = new QName("http://docs.oasis-open.org/wsfed/federation/200706", "ClientPseudonym");
    private static final QName _Freshness_QNAME = new QName("http://docs.oasis-open.org/wsfed/federation/200706", "Freshness");
    private static final QName _RequireReferenceToken_QNAME = new QName("http://docs.oasis-open.org/wsfed/federation/200706", "RequireReferenceToken");
    /**
     * ReferenceToken11 is a separate name from ReferenceToken. The first wraps AssertionType and
     * the second wraps ReferenceTokenType, so the two elements are not interchangeable even though
     * their names share a prefix.
     */
    private static final QName _ReferenceToken11_QNAME = new QName("http://docs.oasis-open.org/wsfed/federation/200706", "ReferenceToken11");
    /**
     * The names from WebBinding onward belong to element methods whose values are assertion or
     * nested-policy types rather than the metadata structures named above.
     */
    private static final QName _WebBinding_QNAME = new QName("http://docs.oasis-open.org/wsfed/federation/200706", "WebBinding");
    private static final QName _AuthenticationToken_QNAME = new QName("http://docs.oasis-open.org/wsfed/federation/200706", "AuthenticationToken");
    private static final QName _RequireSignedTokens_QNAME = new QName("http://docs.oasis-open.org/wsfed/federation/200706", "RequireSignedTokens");
    private static final QName _RequireBearerTokens_QNAME = new QName("http://docs.oasis-open.org/wsfed/federation/200706", "RequireBearerTokens");
    private static final QName _RequireSharedCookies_QNAME = new QName("http://docs.oasis-open.org/wsfed/federation/200706", "RequireSharedCookies");
    private static final QName _RequiresGenericClaimDialect_QNAME = new QName("http://docs.oasis-open.org/wsfed/federation/200706", "RequiresGenericClaimDialect");
    private static final QName _IssuesSpecificPolicyFault_QNAME = new QName("http://docs.oasis-open.org/wsfed/federation/200706", "IssuesSpecificPolicyFault");
    private static final QName _AdditionalContextProcessed_QNAME = new QName("http://docs.oasis-open.org/wsfed/federation/200706", "AdditionalContextProcessed");

    /**
     * Public and argument-free so the registry can be instantiated reflectively. It sets no
     * fields, so every instance is equivalent.
     */
    public ObjectFactory() {
    }

    /**
     * The create...Type methods from here through createAttributeExtensibleString each return a
     * new object from that class's no-argument constructor, with nothing filled in. Callers
     * populate it afterwards, and nothing is cached or shared between calls.
     */
    public FederationMetadataType createFederationMetadataType() {
        return new FederationMetadataType();
    }

    public LogicalServiceNamesOfferedType createLogicalServiceNamesOfferedType() {
        return new LogicalServiceNamesOfferedType();
    }

    public TokenTypesOfferedType createTokenTypesOfferedType() {
        return new TokenTypesOfferedType();
    }

    public ClaimDialectsOfferedType createClaimDialectsOfferedType() {
        return new ClaimDialectsOfferedType();
    }

    public ClaimTypesOfferedType createClaimTypesOfferedType() {
        return new ClaimTypesOfferedType();
    }

    public ClaimTypesRequestedType createClaimTypesRequestedType() {
        return new ClaimTypesRequestedType();
    }

    /**
     * EndpointType is the one value class reused by a whole group of element methods below, from
     * createTargetScopes to createPassiveRequestorEnpoints. Build it here, then choose the
     * wrapping method by the element name you want.
     */
    public EndpointType createEndpointType() {
        return new EndpointType();
    }

    public FederationMetadataHandlerType createFederationMetadataHandlerType() {
        return new FederationMetadataHandlerType();
    }

    public SignOutType createSignOutType() {
        return new SignOutType();
    }

    /**
     * FilterPseudonymsType, PseudonymBasisType and RelativeToType each have a matching
     * one-argument element method further down that gives the object its element name.
     */
    public FilterPseudonymsType createFilterPseudonymsType() {
        return new FilterPseudonymsType();
    }

    public PseudonymBasisType createPseudonymBasisType() {
        return new PseudonymBasisType();
    }

    public RelativeToType createRelativeToType() {
        return new RelativeToType();
    }

    public PseudonymType createPseudonymType() {
        return new PseudonymType();
    }

    /**
     * SecurityTokenType and ProofTokenType built here are wrapped by createSecurityToken and
     * createProofToken respectively. Without that wrapping they carry no element name of their
     * own.
     */
    public SecurityTokenType createSecurityTokenType() {
        return new SecurityTokenType();
    }

    public ProofTokenType createProofTokenType() {
        return new ProofTokenType();
    }

    public RequestPseudonymType createRequestPseudonymType() {
        return new RequestPseudonymType();
    }

    public ReferenceTokenType createReferenceTokenType() {
        return new ReferenceTokenType();
    }

    /**
     * AttributeExtensibleURI is the value class for the FederationID element, so a FederationID is
     * produced by calling this method and then createFederationID.
     */
    public AttributeExtensibleURI createAttributeExtensibleURI() {
        return new AttributeExtensibleURI();
    }

    public RequestProofTokenType createRequestProofTokenType() {
        return new RequestProofTokenType();
    }

    public ClientPseudonymType createClientPseudonymType() {
        return new ClientPseudonymType();
    }

    /**
     * Freshness has no Type suffix and shares its method name with the one-argument
     * createFreshness below. This no-argument overload returns the bare object, while the other
     * wraps an object as a named element.
     */
    public Freshness createFreshness() {
        return new Freshness();
    }

    /**
     * AssertionType is the value type for ReferenceToken11 and for the group of Require...,
     * IssuesSpecificPolicyFault and AdditionalContextProcessed element methods near the end.
     */
    public AssertionType createAssertionType() {
        return new AssertionType();
    }

    public FederationType createFederationType() {
        return new FederationType();
    }

    public SecurityTokenServiceType createSecurityTokenServiceType() {
        return new SecurityTokenServiceType();
    }

    public PseudonymServiceType createPseudonymServiceType() {
        return new PseudonymServiceType();
    }

    public AttributeServiceType createAttributeServiceType() {
        return new AttributeServiceType();
    }

    public ApplicationServiceType createApplicationServiceType() {
        return new ApplicationServiceType();
    }

    /**
     * IssuerNameType, TokenType, ClaimDialectType, SignOutBasisType and ReferenceDigestType have
     * no element method in this factory, so they are only created here and never given an element
     * name by this class.
     */
    public IssuerNameType createIssuerNameType() {
        return new IssuerNameType();
    }

    public TokenType createTokenType() {
        return new TokenType();
    }

    public ClaimDialectType createClaimDialectType() {
        return new ClaimDialectType();
    }

    public SignOutBasisType createSignOutBasisType() {
        return new SignOutBasisType();
    }

    public ReferenceDigestType createReferenceDigestType() {
        return new ReferenceDigestType();
    }

    /**
     * Last plain constructor. Unlike AttributeExtensibleURI, AttributeExtensibleString has no
     * element method in this class.
     */
    public AttributeExtensibleString createAttributeExtensibleString() {
        return new AttributeExtensibleString();
    }

    /**
     * Element methods start here. Each returns a new JAXBElement that pairs the given value with a
     * QName constant and a declared class. The annotation repeats the namespace and local name so
     * the runtime can map the global element to this method when unmarshalling.
     */
    @XmlElementDecl(namespace = "http://docs.oasis-open.org/wsfed/federation/200706", name = "FederationMetadata")
    public JAXBElement<FederationMetadataType> createFederationMetadata(FederationMetadataType value) {
        // A null scope makes the JAXBElement globally scoped. A null value is accepted and makes
        // isNil() report true. For example, createFederationMetadata(m) returns an element whose
        // getName() is the FederationMetadata QName, whose getDeclaredType() is
        // FederationMetadataType.class and whose getValue() is m.
        return new JAXBElement<FederationMetadataType>(_FederationMetadata_QNAME, FederationMetadataType.class, null, value);
    }

    @XmlElementDecl(namespace = "http://docs.oasis-open.org/wsfed/federation/200706", name = "LogicalServiceNamesOffered")
    public JAXBElement<LogicalServiceNamesOfferedType> createLogicalServiceNamesOffered(LogicalServiceNamesOfferedType value) {
        return new JAXBElement<LogicalServiceNamesOfferedType>(_LogicalServiceNamesOffered_QNAME, LogicalServiceNamesOfferedType.class, null, value);
    }

    @XmlElementDecl(namespace = "http://docs.oasis-open.org/wsfed/federation/200706", name = "TokenTypesOffered")
    public JAXBElement<TokenTypesOfferedType> createTokenTypesOffered(TokenTypesOfferedType value) {
        return new JAXBElement<TokenTypesOfferedType>(_TokenTypesOffered_QNAME, TokenTypesOfferedType.class, null, value);
    }

    @XmlElementDecl(namespace = "http://docs.oasis-open.org/wsfed/federation/200706", name = "ClaimDialectsOffered")
    public JAXBElement<ClaimDialectsOfferedType> createClaimDialectsOffered(ClaimDialectsOfferedType value) {
        return new JAXBElement<ClaimDialectsOfferedType>(_ClaimDialectsOffered_QNAME, ClaimDialectsOfferedType.class, null, value);
    }

    @XmlElementDecl(namespace = "http://docs.oasis-open.org/wsfed/federation/200706", name = "ClaimTypesOffered")
    public JAXBElement<ClaimTypesOfferedType> createClaimTypesOffered(ClaimTypesOfferedType value) {
        return new JAXBElement<ClaimTypesOfferedType>(_ClaimTypesOffered_QNAME, ClaimTypesOfferedType.class, null, value);
    }

    @XmlElementDecl(namespace = "http://docs.oasis-open.org/wsfed/federation/200706", name = "ClaimTypesRequested")
    public JAXBElement<ClaimTypesRequestedType> createClaimTypesRequested(ClaimTypesRequestedType value) {
        return new JAXBElement<ClaimTypesRequestedType>(_ClaimTypesRequested_QNAME, ClaimTypesRequestedType.class, null, value);
    }

    /**
     * The value is a Boolean with Boolean.class as the declared type, so the element carries a
     * simple true or false. Passing a null Boolean produces a nil element, not false.
     */
    @XmlElementDecl(namespace = "http://docs.oasis-open.org/wsfed/federation/200706", name = "AutomaticPseudonyms")
    public JAXBElement<Boolean> createAutomaticPseudonyms(Boolean value) {
        return new JAXBElement<Boolean>(_AutomaticPseudonyms_QNAME, Boolean.class, null, value);
    }

    /**
     * From here the methods share EndpointType as both value and class, and only the QName
     * constant tells them apart. The compiler therefore cannot catch an endpoint passed to the
     * wrong method. For example, giving the same EndpointType e to createTargetScopes and to
     * createSecurityTokenServiceEndpoint yields two elements with identical content but different
     * names.
     */
    @XmlElementDecl(namespace = "http://docs.oasis-open.org/wsfed/federation/200706", name = "TargetScopes")
    public JAXBElement<EndpointType> createTargetScopes(EndpointType value) {
        return new JAXBElement<EndpointType>(_TargetScopes_QNAME, EndpointType.class, null, value);
    }

    @XmlElementDecl(namespace = "http://docs.oasis-open.org/wsfed/federation/200706", name = "SecurityTokenServiceEndpoint")
    public JAXBElement<EndpointType> createSecurityTokenServiceEndpoint(EndpointType value) {
        return new JAXBElement<EndpointType>(_SecurityTokenServiceEndpoint_QNAME, EndpointType.class, null, value);
    }

    @XmlElementDecl(namespace = "http://docs.oasis-open.org/wsfed/federation/200706", name = "SingleSignOutSubscriptionEndpoint")
    public JAXBElement<EndpointType> createSingleSignOutSubscriptionEndpoint(EndpointType value) {
        return new JAXBElement<EndpointType>(_SingleSignOutSubscriptionEndpoint_QNAME, EndpointType.class, null, value);
    }

    @XmlElementDecl(namespace = "http://docs.oasis-open.org/wsfed/federation/200706", name = "SingleSignOutNotificationEndpoint")
    public JAXBElement<EndpointType> createSingleSignOutNotificationEndpoint(EndpointType value) {
        return new JAXBElement<EndpointType>(_SingleSignOutNotificationEndpoint_QNAME, EndpointType.class, null, value);
    }

    @XmlElementDecl(namespace = "http://docs.oasis-open.org/wsfed/federation/200706", name = "PassiveRequestorEndpoint")
    public JAXBElement<EndpointType> createPassiveRequestorEndpoint(EndpointType value) {
        // Same shape as the other endpoint methods. The element name written out comes only from
        // _PassiveRequestorEndpoint_QNAME.
        return new JAXBElement<EndpointType>(_PassiveRequestorEndpoint_QNAME, EndpointType.class, null, value);
    }

    @XmlElementDecl(namespace = "http://docs.oasis-open.org/wsfed/federation/200706", name = "PseudonymServiceEndpoint")
    public JAXBElement<EndpointType> createPseudonymServiceEndpoint(EndpointType value) {
        return new JAXBElement<EndpointType>(_PseudonymServiceEndpoint_QNAME, EndpointType.class, null, value);
    }

    @XmlElementDecl(namespace = "http://docs.oasis-open.org/wsfed/federation/200706", name = "AttributeServiceEndpoint")
    public JAXBElement<EndpointType> createAttributeServiceEndpoint(EndpointType value) {
        return new JAXBElement<EndpointType>(_AttributeServiceEndpoint_QNAME, EndpointType.class, null, value);
    }

    @XmlElementDecl(namespace = "http://docs.oasis-open.org/wsfed/federation/200706", name = "ApplicationServiceEndpoint")
    public JAXBElement<EndpointType> createApplicationServiceEndpoint(EndpointType value) {
        return new JAXBElement<EndpointType>(_ApplicationServiceEndpoint_QNAME, EndpointType.class, null, value);
    }

    /**
     * The plural endpoint elements also reuse EndpointType, so each singular and plural pair
     * differs only by QName. The local name comes from the constant exactly as written above.
     */
    @XmlElementDecl(namespace = "http://docs.oasis-open.org/wsfed/federation/200706", name = "PsuedonymServiceEndpoints")
    public JAXBElement<EndpointType> createPsuedonymServiceEndpoints(EndpointType value) {
        return new JAXBElement<EndpointType>(_PsuedonymServiceEndpoints_QNAME, EndpointType.class, null, value);
    }

    @XmlElementDecl(namespace = "http://docs.oasis-open.org/wsfed/federation/200706", name = "AttributeServiceEndpoints")
    public JAXBElement<EndpointType> createAttributeServiceEndpoints(EndpointType value) {
        return new JAXBElement<EndpointType>(_AttributeServiceEndpoints_QNAME, EndpointType.class, null, value);
    }

    @XmlElementDecl(namespace = "http://docs.oasis-open.org/wsfed/federation/200706", name = "SingleSignOutSubscriptionEndpoints")
    public JAXBElement<EndpointType> createSingleSignOutSubscriptionEndpoints(EndpointType value) {
        return new JAXBElement<EndpointType>(_SingleSignOutSubscriptionEndpoints_QNAME, EndpointType.class, null, value);
    }

    @XmlElementDecl(namespace = "http://docs.oasis-open.org/wsfed/federation/200706", name = "SingleSignOutNotificationEndpoints")
    public JAXBElement<EndpointType> createSingleSignOutNotificationEndpoints(EndpointType value) {
        return new JAXBElement<EndpointType>(_SingleSignOutNotificationEndpoints_QNAME, EndpointType.class, null, value);
    }

    @XmlElementDecl(namespace = "http://docs.oasis-open.org/wsfed/federation/200706", name = "PassiveRequestorEnpoints")
    public JAXBElement<EndpointType> createPassiveRequestorEnpoints(EndpointType value) {
        // The declared class is EndpointType.class, the same as in the singular
        // PassiveRequestorEndpoint method. Only the QName differs.
        return new JAXBElement<EndpointType>(_PassiveRequestorEnpoints_QNAME, EndpointType.class, null, value);
    }

    @XmlElementDecl(namespace = "http://docs.oasis-open.org/wsfed/federation/200706", name = "FederationMetadataHandler")
    public JAXBElement<FederationMetadataHandlerType> createFederationMetadataHandler(FederationMetadataHandlerType value) {
        return new JAXBElement<FederationMetadataHandlerType>(_FederationMetadataHandler_QNAME, FederationMetadataHandlerType.class, null, value);
    }

    /**
     * SignOut wraps SignOutType, which is built by createSignOutType above.
     */
    @XmlElementDecl(namespace = "http://docs.oasis-open.org/wsfed/federation/200706", name = "SignOut")
    public JAXBElement<SignOutType> createSignOut(SignOutType value) {
        return new JAXBElement<SignOutType>(_SignOut_QNAME, SignOutType.class, null, value);
    }

    @XmlElementDecl(namespace = "http://docs.oasis-open.org/wsfed/federation/200706", name = "Realm")
    public JAXBElement<String> createRealm(String value) {
        // Realm wraps a plain String. For example, createRealm("app-realm") yields an element
        // named Realm, with String.class as its declared type and that string as its value.
        // Passing null gives a nil Realm element.
        return new JAXBElement<String>(_Realm_QNAME, String.class, null, value);
    }

    @XmlElementDecl(namespace = "http://docs.oasis-open.org/wsfed/federation/200706", name = "FilterPseudonyms")
    public JAXBElement<FilterPseudonymsType> createFilterPseudonyms(FilterPseudonymsType value) {
        return new JAXBElement<FilterPseudonymsType>(_FilterPseudonyms_QNAME, FilterPseudonymsType.class, null, value);
    }

    @XmlElementDecl(namespace = "http://docs.oasis-open.org/wsfed/federation/200706", name = "PseudonymBasis")
    public JAXBElement<PseudonymBasisType> createPseudonymBasis(PseudonymBasisType value) {
        return new JAXBElement<PseudonymBasisType>(_PseudonymBasis_QNAME, PseudonymBasisType.class, null, value);
    }

    @XmlElementDecl(namespace = "http://docs.oasis-open.org/wsfed/federation/200706", name = "RelativeTo")
    public JAXBElement<RelativeToType> createRelativeTo(RelativeToType value) {
        return new JAXBElement<RelativeToType>(_RelativeTo_QNAME, RelativeToType.class, null, value);
    }

    @XmlElementDecl(namespace = "http://docs.oasis-open.org/wsfed/federation/200706", name = "Pseudonym")
    public JAXBElement<PseudonymType> createPseudonym(PseudonymType value) {
        return new JAXBElement<PseudonymType>(_Pseudonym_QNAME, PseudonymType.class, null, value);
    }

    @XmlElementDecl(namespace = "http://docs.oasis-open.org/wsfed/federation/200706", name = "SecurityToken")
    public JAXBElement<SecurityTokenType> createSecurityToken(SecurityTokenType value) {
        return new JAXBElement<SecurityTokenType>(_SecurityToken_QNAME, SecurityTokenType.class, null, value);
    }

    @XmlElementDecl(namespace = "http://docs.oasis-open.org/wsfed/federation/200706", name = "ProofToken")
    public JAXBElement<ProofTokenType> createProofToken(ProofTokenType value) {
        return new JAXBElement<ProofTokenType>(_ProofToken_QNAME, ProofTokenType.class, null, value);
    }

    @XmlElementDecl(namespace = "http://docs.oasis-open.org/wsfed/federation/200706", name = "RequestPseudonym")
    public JAXBElement<RequestPseudonymType> createRequestPseudonym(RequestPseudonymType value) {
        return new JAXBElement<RequestPseudonymType>(_RequestPseudonym_QNAME, RequestPseudonymType.class, null, value);
    }

    @XmlElementDecl(namespace = "http://docs.oasis-open.org/wsfed/federation/200706", name = "ReferenceToken")
    public JAXBElement<ReferenceTokenType> createReferenceToken(ReferenceTokenType value) {
        return new JAXBElement<ReferenceTokenType>(_ReferenceToken_QNAME, ReferenceTokenType.class, null, value);
    }

    @XmlElementDecl(namespace = "http://docs.oasis-open.org/wsfed/federation/200706", name = "FederationID")
    public JAXBElement<AttributeExtensibleURI> createFederationID(AttributeExtensibleURI value) {
        // FederationID wraps AttributeExtensibleURI rather than a dedicated type, so build the
        // value with createAttributeExtensibleURI before calling this.
        return new JAXBElement<AttributeExtensibleURI>(_FederationID_QNAME, AttributeExtensibleURI.class, null, value);
    }

    @XmlElementDecl(namespace = "http://docs.oasis-open.org/wsfed/federation/200706", name = "RequestProofToken")
    public JAXBElement<RequestProofTokenType> createRequestProofToken(RequestProofTokenType value) {
        return new JAXBElement<RequestProofTokenType>(_RequestProofToken_QNAME, RequestProofTokenType.class, null, value);
    }

    @XmlElementDecl(namespace = "http://docs.oasis-open.org/wsfed/federation/200706", name = "ClientPseudonym")
    public JAXBElement<ClientPseudonymType> createClientPseudonym(ClientPseudonymType value) {
        return new JAXBElement<ClientPseudonymType>(_ClientPseudonym_QNAME, ClientPseudonymType.class, null, value);
    }

    /**
     * This is the one-argument overload of createFreshness. Calling createFreshness() with no
     * argument returns the bare object instead, so choose the overload by whether a named element
     * is needed.
     */
    @XmlElementDecl(namespace = "http://docs.oasis-open.org/wsfed/federation/200706", name = "Freshness")
    public JAXBElement<Freshness> createFreshness(Freshness value) {
        return new JAXBElement<Freshness>(_Freshness_QNAME, Freshness.class, null, value);
    }

    /**
     * RequireReferenceToken is the only element here whose value is TokenAssertionType from the
     * imported policy package. Its value therefore comes from that package, not from a type in
     * this one.
     */
    @XmlElementDecl(namespace = "http://docs.oasis-open.org/wsfed/federation/200706", name = "RequireReferenceToken")
    public JAXBElement<TokenAssertionType> createRequireReferenceToken(TokenAssertionType value) {
        return new JAXBElement<TokenAssertionType>(_RequireReferenceToken_QNAME, TokenAssertionType.class, null, value);
    }

    /**
     * ReferenceToken11 and the Require..., IssuesSpecificPolicyFault and
     * AdditionalContextProcessed methods all wrap AssertionType. As in the endpoint group, only
     * their QNames differ, so picking the right method is what sets the element name.
     */
    @XmlElementDecl(namespace = "http://docs.oasis-open.org/wsfed/federation/200706", name = "ReferenceToken11")
    public JAXBElement<AssertionType> createReferenceToken11(AssertionType value) {
        return new JAXBElement<AssertionType>(_ReferenceToken11_QNAME, AssertionType.class, null, value);
    }

    /**
     * WebBinding and AuthenticationToken both wrap the imported NestedPolicyType, so the same
     * nested policy object can be emitted under either element name, depending on which method is
     * called.
     */
    @XmlElementDecl(namespace = "http://docs.oasis-open.org/wsfed/federation/200706", name = "WebBinding")
    public JAXBElement<NestedPolicyType> createWebBinding(NestedPolicyType value) {
        return new JAXBElement<NestedPolicyType>(_WebBinding_QNAME, NestedPolicyType.class, null, value);
    }

    @XmlElementDecl(namespace = "http://docs.oasis-open.org/wsfed/federation/200706", name = "AuthenticationToken")
    public JAXBElement<NestedPolicyType> createAuthenticationToken(NestedPolicyType value) {
        return new JAXBElement<NestedPolicyType>(_AuthenticationToken_QNAME, NestedPolicyType.class, null, value);
    }

    /**
     * RequireSignedTokens, RequireBearerTokens and RequireSharedCookies take the same declared
     * class. Swapping one method for another changes the element name but not the content.
     */
    @XmlElementDecl(namespace = "http://docs.oasis-open.org/wsfed/federation/200706", name = "RequireSignedTokens")
    public JAXBElement<AssertionType> createRequireSignedTokens(AssertionType value) {
        return new JAXBElement<AssertionType>(_RequireSignedTokens_QNAME, AssertionType.class, null, value);
    }

    @XmlElementDecl(namespace = "http://docs.oasis-open.org/wsfed/federation/200706", name = "RequireBearerTokens")
    public JAXBElement<AssertionType> createRequireBearerTokens(AssertionType value) {
        return new JAXBElement<AssertionType>(_RequireBearerTokens_QNAME, AssertionType.class, null, value);
    }

    @XmlElementDecl(namespace = "http://docs.oasis-open.org/wsfed/federation/200706", name = "RequireSharedCookies")
    public JAXBElement<AssertionType> createRequireSharedCookies(AssertionType value) {
        return new JAXBElement<AssertionType>(_RequireSharedCookies_QNAME, AssertionType.class, null, value);
    }

    @XmlElementDecl(namespace = "http://docs.oasis-open.org/wsfed/federation/200706", name = "RequiresGenericClaimDialect")
    public JAXBElement<AssertionType> createRequiresGenericClaimDialect(AssertionType value) {
        return new JAXBElement<AssertionType>(_RequiresGenericClaimDialect_QNAME, AssertionType.class, null, value);
    }

    @XmlElementDecl(namespace = "http://docs.oasis-open.org/wsfed/federation/200706", name = "IssuesSpecificPolicyFault")
    public JAXBElement<AssertionType> createIssuesSpecificPolicyFault(AssertionType value) {
        return new JAXBElement<AssertionType>(_IssuesSpecificPolicyFault_QNAME, AssertionType.class, null, value);
    }

    @XmlElementDecl(namespace = "http://docs.oasis-open.org/wsfed/federation/200706", name = "AdditionalContextProcessed")
    public JAXBElement<AssertionType> createAdditionalContextProcessed(AssertionType value) {
        return new JAXBElement<AssertionType>(_AdditionalContextProcessed_QNAME, AssertionType.class, null, value);
    }

}
