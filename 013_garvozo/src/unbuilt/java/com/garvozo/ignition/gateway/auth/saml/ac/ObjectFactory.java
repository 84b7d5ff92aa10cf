/*
 * Registers the element names of the SAML 2.0 authentication context namespace with the JAXB
 * runtime and hands out instances of the package's bound classes. Two kinds of methods work
 * together. Create methods that take no arguments return empty beans for callers to fill in.
 * Methods marked @XmlElementDecl wrap a filled bean in a JAXBElement whose name comes from the
 * matching static QName constant. When a JAXBContext is built from this package, the runtime reads
 * this @XmlRegistry class and its @XmlElementDecl methods to learn which element name maps to
 * which Java type. The class keeps no instance state; its only shared data are immutable QName
 * constants.
 */
package com.garvozo.ignition.gateway.auth.saml.ac;

import jakarta.xml.bind.JAXBElement;
import jakarta.xml.bind.annotation.XmlElementDecl;
import jakarta.xml.bind.annotation.XmlRegistry;

import javax.xml.namespace.QName;

/**
 * This object contains factory methods for each
 * Java content interface and Java element interface
 * in this package.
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
public class ObjectFactory
{

    /* QNames of @XmlElementDecl-annotated elements in Java classes of our AuthnContext JAXB artifacts */
    private final static QName _AuthenticationContextDeclaration_QNAME = new QName( "urn:oasis:names:tc:SAML:2.0:ac",
                                                                                    "AuthenticationContextDeclaration" );
    private final static QName _Identification_QNAME = new QName( "urn:oasis:names:tc:SAML:2.0:ac", "Identification" );
    private final static QName _WrittenConsent_QNAME = new QName( "urn:oasis:names:tc:SAML:2.0:ac", "WrittenConsent" );
    /**
     * QName is immutable, so these static final constants can be read from any thread without
     * locking, and one factory instance can serve concurrent callers.
     */
    private final static QName _TechnicalProtection_QNAME = new QName( "urn:oasis:names:tc:SAML:2.0:ac",
                                                                       "TechnicalProtection" );
    private final static QName _SecretKeyProtection_QNAME = new QName( "urn:oasis:names:tc:SAML:2.0:ac",
                                                                       "SecretKeyProtection" );
    private final static QName _PrivateKeyProtection_QNAME = new QName( "urn:oasis:names:tc:SAML:2.0:ac",
                                                                        "PrivateKeyProtection" );
    private final static QName _KeyActivation_QNAME = new QName( "urn:oasis:names:tc:SAML:2.0:ac", "KeyActivation" );
    private final static QName _KeySharing_QNAME = new QName( "urn:oasis:names:tc:SAML:2.0:ac", "KeySharing" );
    private final static QName _KeyStorage_QNAME = new QName( "urn:oasis:names:tc:SAML:2.0:ac", "KeyStorage" );
    private final static QName _SubscriberLineNumber_QNAME = new QName( "urn:oasis:names:tc:SAML:2.0:ac",
                                                                        "SubscriberLineNumber" );
    private final static QName _UserSuffix_QNAME = new QName( "urn:oasis:names:tc:SAML:2.0:ac", "UserSuffix" );
    private final static QName _Password_QNAME = new QName( "urn:oasis:names:tc:SAML:2.0:ac", "Password" );
    private final static QName _ActivationPin_QNAME = new QName( "urn:oasis:names:tc:SAML:2.0:ac", "ActivationPin" );
    private final static QName _Token_QNAME = new QName( "urn:oasis:names:tc:SAML:2.0:ac", "Token" );
    private final static QName _TimeSyncToken_QNAME = new QName( "urn:oasis:names:tc:SAML:2.0:ac", "TimeSyncToken" );
    /**
     * Smartcard has no bean class of its own. Its wrapper takes ExtensionOnlyType, so only this
     * QName records which element an ExtensionOnlyType value stands for.
     */
    private final static QName _Smartcard_QNAME = new QName( "urn:oasis:names:tc:SAML:2.0:ac", "Smartcard" );
    private final static QName _Length_QNAME = new QName( "urn:oasis:names:tc:SAML:2.0:ac", "Length" );
    private final static QName _ActivationLimit_QNAME = new QName( "urn:oasis:names:tc:SAML:2.0:ac", "ActivationLimit" );
    private final static QName _AuthnMethod_QNAME = new QName( "urn:oasis:names:tc:SAML:2.0:ac", "AuthnMethod" );
    private final static QName _PrincipalAuthenticationMechanism_QNAME = new QName( "urn:oasis:names:tc:SAML:2.0:ac",
                                                                                    "PrincipalAuthenticationMechanism" );
    private final static QName _Authenticator_QNAME = new QName( "urn:oasis:names:tc:SAML:2.0:ac", "Authenticator" );
    private final static QName _ComplexAuthenticator_QNAME = new QName( "urn:oasis:names:tc:SAML:2.0:ac",
                                                                        "ComplexAuthenticator" );
    private final static QName _PreviousSession_QNAME = new QName( "urn:oasis:names:tc:SAML:2.0:ac", "PreviousSession" );
    private final static QName _ResumeSession_QNAME = new QName( "urn:oasis:names:tc:SAML:2.0:ac", "ResumeSession" );
    private final static QName _ZeroKnowledge_QNAME = new QName( "urn:oasis:names:tc:SAML:2.0:ac", "ZeroKnowledge" );
    private final static QName _SharedSecretChallengeResponse_QNAME = new QName( "urn:oasis:names:tc:SAML:2.0:ac",
                                                                                 "SharedSecretChallengeResponse" );
    /**
     * DigSig, AsymmetricDecryption and AsymmetricKeyAgreement all wrap PublicKeyType. When such an
     * element is read back, the JAXBElement's name tells these three apart, not the value's class.
     */
    private final static QName _DigSig_QNAME = new QName( "urn:oasis:names:tc:SAML:2.0:ac", "DigSig" );
    private final static QName _AsymmetricDecryption_QNAME = new QName( "urn:oasis:names:tc:SAML:2.0:ac",
                                                                        "AsymmetricDecryption" );
    private final static QName _AsymmetricKeyAgreement_QNAME = new QName( "urn:oasis:names:tc:SAML:2.0:ac",
                                                                          "AsymmetricKeyAgreement" );
    private final static QName _IPAddress_QNAME = new QName( "urn:oasis:names:tc:SAML:2.0:ac", "IPAddress" );
    private final static QName _SharedSecretDynamicPlaintext_QNAME = new QName( "urn:oasis:names:tc:SAML:2.0:ac",
                                                                                "SharedSecretDynamicPlaintext" );
    private final static QName _AuthenticatorTransportProtocol_QNAME = new QName( "urn:oasis:names:tc:SAML:2.0:ac",
                                                                                  "AuthenticatorTransportProtocol" );
    /**
     * The protocol names from HTTP through ADSL are all bound to ExtensionOnlyType. Code that
     * inspects parsed protocol elements must branch on the QName's local part.
     */
    private final static QName _HTTP_QNAME = new QName( "urn:oasis:names:tc:SAML:2.0:ac", "HTTP" );
    private final static QName _IPSec_QNAME = new QName( "urn:oasis:names:tc:SAML:2.0:ac", "IPSec" );
    private final static QName _WTLS_QNAME = new QName( "urn:oasis:names:tc:SAML:2.0:ac", "WTLS" );
    private final static QName _MobileNetworkNoEncryption_QNAME = new QName( "urn:oasis:names:tc:SAML:2.0:ac",
                                                                             "MobileNetworkNoEncryption" );
    private final static QName _MobileNetworkRadioEncryption_QNAME = new QName( "urn:oasis:names:tc:SAML:2.0:ac",
                                                                                "MobileNetworkRadioEncryption" );
    private final static QName _MobileNetworkEndToEndEncryption_QNAME = new QName( "urn:oasis:names:tc:SAML:2.0:ac",
                                                                                   "MobileNetworkEndToEndEncryption" );
    private final static QName _SSL_QNAME = new QName( "urn:oasis:names:tc:SAML:2.0:ac", "SSL" );
    private final static QName _PSTN_QNAME = new QName( "urn:oasis:names:tc:SAML:2.0:ac", "PSTN" );
    private final static QName _ISDN_QNAME = new QName( "urn:oasis:names:tc:SAML:2.0:ac", "ISDN" );
    private final static QName _ADSL_QNAME = new QName( "urn:oasis:names:tc:SAML:2.0:ac", "ADSL" );
    private final static QName _OperationalProtection_QNAME = new QName( "urn:oasis:names:tc:SAML:2.0:ac",
                                                                         "OperationalProtection" );
    private final static QName _SecurityAudit_QNAME = new QName( "urn:oasis:names:tc:SAML:2.0:ac", "SecurityAudit" );
    private final static QName _SwitchAudit_QNAME = new QName( "urn:oasis:names:tc:SAML:2.0:ac", "SwitchAudit" );
    private final static QName _DeactivationCallCenter_QNAME = new QName( "urn:oasis:names:tc:SAML:2.0:ac",
                                                                          "DeactivationCallCenter" );
    private final static QName _GoverningAgreements_QNAME = new QName( "urn:oasis:names:tc:SAML:2.0:ac",
                                                                       "GoverningAgreements" );
    private final static QName _GoverningAgreementRef_QNAME = new QName( "urn:oasis:names:tc:SAML:2.0:ac",
                                                                         "GoverningAgreementRef" );
    private final static QName _RestrictedPassword_QNAME = new QName( "urn:oasis:names:tc:SAML:2.0:ac",
                                                                      "RestrictedPassword" );
    private final static QName _Alphabet_QNAME = new QName( "urn:oasis:names:tc:SAML:2.0:ac", "Alphabet" );
    private final static QName _ActivationLimitDuration_QNAME = new QName( "urn:oasis:names:tc:SAML:2.0:ac",
                                                                           "ActivationLimitDuration" );
    private final static QName _ActivationLimitUsages_QNAME = new QName( "urn:oasis:names:tc:SAML:2.0:ac",
                                                                         "ActivationLimitUsages" );
    private final static QName _ActivationLimitSession_QNAME = new QName( "urn:oasis:names:tc:SAML:2.0:ac",
                                                                          "ActivationLimitSession" );
    private final static QName _Extension_QNAME = new QName( "urn:oasis:names:tc:SAML:2.0:ac", "Extension" );



    /**
     * The factory has no fields of its own, so the body is empty, instances are interchangeable,
     * and it can be created reflectively without arguments.
     */
    public ObjectFactory()
    {
    }

    public AuthnContextDeclarationBaseType createAuthnContextDeclarationBaseType()
    {
        // Returns a new, empty bean on every call. Nothing is cached or pre-filled, so two calls
        // never share state and the caller owns the result. The same holds for each create method
        // below that takes no arguments.
        return new AuthnContextDeclarationBaseType();
    }

    public IdentificationType createIdentificationType()
    {
        // A caller builds an IdentificationType here, populates it, then passes it to
        // createIdentification to get an element that marshals under the Identification name.
        return new IdentificationType();
    }

    public PhysicalVerification createPhysicalVerification()
    {
        // PhysicalVerification has a create method but no QName constant or element wrapper in
        // this factory, so this factory never produces it as a standalone element.
        return new PhysicalVerification();
    }

    public ExtensionOnlyType createExtensionOnlyType()
    {
        // The ExtensionOnlyType class backs a long run of element wrappers below, from
        // WrittenConsent to DeactivationCallCenter. The same kind of empty instance is used
        // whichever of those names it will later be wrapped under.
        return new ExtensionOnlyType();
    }

    public TechnicalProtectionBaseType createTechnicalProtectionBaseType()
    {
        // Pairs with createTechnicalProtection, whose JAXBElement records
        // TechnicalProtectionBaseType.class as the declared type for this element.
        return new TechnicalProtectionBaseType();
    }

    public SecretKeyProtectionType createSecretKeyProtectionType()
    {
        return new SecretKeyProtectionType();
    }

    public PrivateKeyProtectionType createPrivateKeyProtectionType()
    {
        return new PrivateKeyProtectionType();
    }

    public KeyActivationType createKeyActivationType()
    {
        // KeyActivationType, KeySharingType and KeyStorageType each have their own bean and their
        // own element wrapper, unlike the many names that share ExtensionOnlyType.
        return new KeyActivationType();
    }

    public KeySharingType createKeySharingType()
    {
        return new KeySharingType();
    }

    public KeyStorageType createKeyStorageType()
    {
        return new KeyStorageType();
    }

    public PasswordType createPasswordType()
    {
        // PasswordType here and RestrictedPasswordType further down are separate classes with
        // separate element names, Password and RestrictedPassword. Pick the factory that matches
        // the element to be produced.
        return new PasswordType();
    }

    public ActivationPinType createActivationPinType()
    {
        return new ActivationPinType();
    }

    public TokenType createTokenType()
    {
        // TokenType and TimeSyncTokenType each have their own factory and wrapper. Each wrapper's
        // parameter type is fixed, so a bean meant for one element is not passed to the other's
        // wrapper.
        return new TokenType();
    }

    public TimeSyncTokenType createTimeSyncTokenType()
    {
        return new TimeSyncTokenType();
    }

    public LengthType createLengthType()
    {
        // LengthType feeds createLength. RestrictedLengthType, created at the end of this block,
        // has no element wrapper here.
        return new LengthType();
    }

    public ActivationLimitType createActivationLimitType()
    {
        return new ActivationLimitType();
    }

    public Generation createGeneration()
    {
        // Generation, like PhysicalVerification, is a bean without a matching QName or
        // @XmlElementDecl method in this factory.
        return new Generation();
    }

    public AuthnMethodBaseType createAuthnMethodBaseType()
    {
        // Holds the content of the AuthnMethod element. Create it, populate it, then wrap it with
        // createAuthnMethod to get something the marshaller can write by name.
        return new AuthnMethodBaseType();
    }

    public PrincipalAuthenticationMechanismType createPrincipalAuthenticationMechanismType()
    {
        return new PrincipalAuthenticationMechanismType();
    }

    public AuthenticatorBaseType createAuthenticatorBaseType()
    {
        // AuthenticatorBaseType is the declared type of the Authenticator element.
        // ComplexAuthenticator has its own bean class and wrapper.
        return new AuthenticatorBaseType();
    }

    public ComplexAuthenticatorType createComplexAuthenticatorType()
    {
        return new ComplexAuthenticatorType();
    }

    public SharedSecretChallengeResponseType createSharedSecretChallengeResponseType()
    {
        return new SharedSecretChallengeResponseType();
    }

    public PublicKeyType createPublicKeyType()
    {
        // One PublicKeyType bean class serves three element names: DigSig, AsymmetricDecryption
        // and AsymmetricKeyAgreement. The wrapper method chosen, not this bean, decides which
        // element is written.
        return new PublicKeyType();
    }

    public AuthenticatorTransportProtocolType createAuthenticatorTransportProtocolType()
    {
        // Bean for the AuthenticatorTransportProtocol element. That element has its own QName and
        // wrapper, separate from the protocol-name elements such as HTTP or SSL.
        return new AuthenticatorTransportProtocolType();
    }

    public OperationalProtectionType createOperationalProtectionType()
    {
        return new OperationalProtectionType();
    }

    public SecurityAuditType createSecurityAuditType()
    {
        return new SecurityAuditType();
    }

    public GoverningAgreementsType createGoverningAgreementsType()
    {
        return new GoverningAgreementsType();
    }

    public GoverningAgreementRefType createGoverningAgreementRefType()
    {
        // GoverningAgreementsType and GoverningAgreementRefType are separate beans, each with its
        // own element name and wrapper.
        return new GoverningAgreementRefType();
    }

    public RestrictedPasswordType createRestrictedPasswordType()
    {
        // RestrictedPasswordType is the declared type of the RestrictedPassword element, not of
        // Password.
        return new RestrictedPasswordType();
    }

    public AlphabetType createAlphabetType()
    {
        return new AlphabetType();
    }

    public ActivationLimitDurationType createActivationLimitDurationType()
    {
        // ActivationLimitDurationType, ActivationLimitUsagesType and ActivationLimitSessionType
        // each have their own element wrapper. ActivationLimitType backs the ActivationLimit
        // element itself.
        return new ActivationLimitDurationType();
    }

    public ActivationLimitUsagesType createActivationLimitUsagesType()
    {
        return new ActivationLimitUsagesType();
    }

    public ActivationLimitSessionType createActivationLimitSessionType()
    {
        return new ActivationLimitSessionType();
    }

    public ExtensionType createExtensionType()
    {
        // ExtensionType is the payload of the Extension element and is a different class from
        // ExtensionOnlyType, which the marker elements use.
        return new ExtensionType();
    }

    public RestrictedLengthType createRestrictedLengthType()
    {
        // RestrictedLengthType has a create method but no QName constant or wrapper here. Callers
        // get instances from this factory but never a top-level element.
        return new RestrictedLengthType();
    }

    @XmlElementDecl(namespace = "urn:oasis:names:tc:SAML:2.0:ac", name = "AuthenticationContextDeclaration")
    public JAXBElement<AuthnContextDeclarationBaseType> createAuthenticationContextDeclaration( AuthnContextDeclarationBaseType value )
    {
        // The four constructor arguments are the element name, the declared value class, the scope
        // and the value. A null scope marks the element as global, which fits an @XmlElementDecl
        // with no scope attribute. The value is stored as given; passing null gives an element
        // whose isNil() returns true.
        return new JAXBElement<AuthnContextDeclarationBaseType>( _AuthenticationContextDeclaration_QNAME,
                                                                 AuthnContextDeclarationBaseType.class,
                                                                 null,
                                                                 value );
    }

    @XmlElementDecl(namespace = "urn:oasis:names:tc:SAML:2.0:ac", name = "Identification")
    public JAXBElement<IdentificationType> createIdentification( IdentificationType value )
    {
        // Example: createIdentification(createIdentificationType()) gives an element named
        // Identification in the SAML 2.0 ac namespace, with declared type IdentificationType and
        // global scope. The runtime marshals the bean's content under that name.
        return new JAXBElement<IdentificationType>( _Identification_QNAME,
                                                    IdentificationType.class,
                                                    null,
                                                    value );
    }

    @XmlElementDecl(namespace = "urn:oasis:names:tc:SAML:2.0:ac", name = "WrittenConsent")
    public JAXBElement<ExtensionOnlyType> createWrittenConsent( ExtensionOnlyType value )
    {
        // WrittenConsent is the first of many wrappers that take ExtensionOnlyType. The same bean
        // could be passed here or to createSmartcard; only the QName each method uses changes the
        // element name written.
        return new JAXBElement<ExtensionOnlyType>( _WrittenConsent_QNAME, ExtensionOnlyType.class, null, value );
    }

    @XmlElementDecl(namespace = "urn:oasis:names:tc:SAML:2.0:ac", name = "TechnicalProtection")
    public JAXBElement<TechnicalProtectionBaseType> createTechnicalProtection( TechnicalProtectionBaseType value )
    {
        // If the value's runtime class differs from the declared TechnicalProtectionBaseType, JAXB
        // writes an xsi:type attribute when marshalling, so a reader can restore the actual class.
        return new JAXBElement<TechnicalProtectionBaseType>( _TechnicalProtection_QNAME,
                                                             TechnicalProtectionBaseType.class,
                                                             null,
                                                             value );
    }

    @XmlElementDecl(namespace = "urn:oasis:names:tc:SAML:2.0:ac", name = "SecretKeyProtection")
    public JAXBElement<SecretKeyProtectionType> createSecretKeyProtection( SecretKeyProtectionType value )
    {
        return new JAXBElement<SecretKeyProtectionType>( _SecretKeyProtection_QNAME,
                                                         SecretKeyProtectionType.class,
                                                         null,
                                                         value );
    }

    @XmlElementDecl(namespace = "urn:oasis:names:tc:SAML:2.0:ac", name = "PrivateKeyProtection")
    public JAXBElement<PrivateKeyProtectionType> createPrivateKeyProtection( PrivateKeyProtectionType value )
    {
        return new JAXBElement<PrivateKeyProtectionType>( _PrivateKeyProtection_QNAME,
                                                          PrivateKeyProtectionType.class,
                                                          null,
                                                          value );
    }

    @XmlElementDecl(namespace = "urn:oasis:names:tc:SAML:2.0:ac", name = "KeyActivation")
    public JAXBElement<KeyActivationType> createKeyActivation( KeyActivationType value )
    {
        // The JAXBElement holds a reference to the given KeyActivationType object rather than a
        // copy. Changes made to the bean after wrapping show up when the element is marshalled.
        return new JAXBElement<KeyActivationType>( _KeyActivation_QNAME, KeyActivationType.class, null, value );
    }

    @XmlElementDecl(namespace = "urn:oasis:names:tc:SAML:2.0:ac", name = "KeySharing")
    public JAXBElement<KeySharingType> createKeySharing( KeySharingType value )
    {
        return new JAXBElement<KeySharingType>( _KeySharing_QNAME, KeySharingType.class, null, value );
    }

    @XmlElementDecl(namespace = "urn:oasis:names:tc:SAML:2.0:ac", name = "KeyStorage")
    public JAXBElement<KeyStorageType> createKeyStorage( KeyStorageType value )
    {
        return new JAXBElement<KeyStorageType>( _KeyStorage_QNAME, KeyStorageType.class, null, value );
    }

    @XmlElementDecl(namespace = "urn:oasis:names:tc:SAML:2.0:ac", name = "SubscriberLineNumber")
    public JAXBElement<ExtensionOnlyType> createSubscriberLineNumber( ExtensionOnlyType value )
    {
        // SubscriberLineNumber and UserSuffix both carry ExtensionOnlyType. When unmarshalled they
        // come back as JAXBElement<ExtensionOnlyType>, and getName().getLocalPart() distinguishes
        // them.
        return new JAXBElement<ExtensionOnlyType>( _SubscriberLineNumber_QNAME, ExtensionOnlyType.class, null, value );
    }

    @XmlElementDecl(namespace = "urn:oasis:names:tc:SAML:2.0:ac", name = "UserSuffix")
    public JAXBElement<ExtensionOnlyType> createUserSuffix( ExtensionOnlyType value )
    {
        return new JAXBElement<ExtensionOnlyType>( _UserSuffix_QNAME, ExtensionOnlyType.class, null, value );
    }

    @XmlElementDecl(namespace = "urn:oasis:names:tc:SAML:2.0:ac", name = "Password")
    public JAXBElement<PasswordType> createPassword( PasswordType value )
    {
        // Password wrapper. To produce a RestrictedPassword element instead, use
        // createRestrictedPassword, because the two methods fix different QNames.
        return new JAXBElement<PasswordType>( _Password_QNAME, PasswordType.class, null, value );
    }

    @XmlElementDecl(namespace = "urn:oasis:names:tc:SAML:2.0:ac", name = "ActivationPin")
    public JAXBElement<ActivationPinType> createActivationPin( ActivationPinType value )
    {
        return new JAXBElement<ActivationPinType>( _ActivationPin_QNAME, ActivationPinType.class, null, value );
    }

    @XmlElementDecl(namespace = "urn:oasis:names:tc:SAML:2.0:ac", name = "Token")
    public JAXBElement<TokenType> createToken( TokenType value )
    {
        // The declared type passed here, TokenType.class, is what the runtime compares the value's
        // class against when marshalling the Token element.
        return new JAXBElement<TokenType>( _Token_QNAME, TokenType.class, null, value );
    }

    @XmlElementDecl(namespace = "urn:oasis:names:tc:SAML:2.0:ac", name = "TimeSyncToken")
    public JAXBElement<TimeSyncTokenType> createTimeSyncToken( TimeSyncTokenType value )
    {
        return new JAXBElement<TimeSyncTokenType>( _TimeSyncToken_QNAME, TimeSyncTokenType.class, null, value );
    }

    @XmlElementDecl(namespace = "urn:oasis:names:tc:SAML:2.0:ac", name = "Smartcard")
    public JAXBElement<ExtensionOnlyType> createSmartcard( ExtensionOnlyType value )
    {
        // Smartcard wrapper over ExtensionOnlyType. The JAXBElement constructor accepts a null
        // value, and that marks the element as nil.
        return new JAXBElement<ExtensionOnlyType>( _Smartcard_QNAME, ExtensionOnlyType.class, null, value );
    }

    @XmlElementDecl(namespace = "urn:oasis:names:tc:SAML:2.0:ac", name = "Length")
    public JAXBElement<LengthType> createLength( LengthType value )
    {
        return new JAXBElement<LengthType>( _Length_QNAME, LengthType.class, null, value );
    }

    @XmlElementDecl(namespace = "urn:oasis:names:tc:SAML:2.0:ac", name = "ActivationLimit")
    public JAXBElement<ActivationLimitType> createActivationLimit( ActivationLimitType value )
    {
        // ActivationLimit wrapper. The narrower ActivationLimitDuration, ActivationLimitUsages and
        // ActivationLimitSession elements have their own wrappers near the end of the class.
        return new JAXBElement<ActivationLimitType>( _ActivationLimit_QNAME, ActivationLimitType.class, null, value );
    }

    @XmlElementDecl(namespace = "urn:oasis:names:tc:SAML:2.0:ac", name = "AuthnMethod")
    public JAXBElement<AuthnMethodBaseType> createAuthnMethod( AuthnMethodBaseType value )
    {
        // The value's class is declared as AuthnMethodBaseType. The scope argument is null, as in
        // every wrapper here, marking a global element.
        return new JAXBElement<AuthnMethodBaseType>( _AuthnMethod_QNAME, AuthnMethodBaseType.class, null, value );
    }

    @XmlElementDecl(namespace = "urn:oasis:names:tc:SAML:2.0:ac", name = "PrincipalAuthenticationMechanism")
    public JAXBElement<PrincipalAuthenticationMechanismType> createPrincipalAuthenticationMechanism( PrincipalAuthenticationMechanismType value )
    {
        // Both the element name and the declared type come from this method, so callers never
        // spell out the namespace URI themselves.
        return new JAXBElement<PrincipalAuthenticationMechanismType>( _PrincipalAuthenticationMechanism_QNAME,
                                                                      PrincipalAuthenticationMechanismType.class,
                                                                      null,
                                                                      value );
    }

    @XmlElementDecl(namespace = "urn:oasis:names:tc:SAML:2.0:ac", name = "Authenticator")
    public JAXBElement<AuthenticatorBaseType> createAuthenticator( AuthenticatorBaseType value )
    {
        return new JAXBElement<AuthenticatorBaseType>( _Authenticator_QNAME,
                                                       AuthenticatorBaseType.class,
                                                       null,
                                                       value );
    }

    @XmlElementDecl(namespace = "urn:oasis:names:tc:SAML:2.0:ac", name = "ComplexAuthenticator")
    public JAXBElement<ComplexAuthenticatorType> createComplexAuthenticator( ComplexAuthenticatorType value )
    {
        // ComplexAuthenticator uses its own ComplexAuthenticatorType rather than
        // AuthenticatorBaseType, so it goes through this wrapper, not createAuthenticator.
        return new JAXBElement<ComplexAuthenticatorType>( _ComplexAuthenticator_QNAME,
                                                          ComplexAuthenticatorType.class,
                                                          null,
                                                          value );
    }

    @XmlElementDecl(namespace = "urn:oasis:names:tc:SAML:2.0:ac", name = "PreviousSession")
    public JAXBElement<ExtensionOnlyType> createPreviousSession( ExtensionOnlyType value )
    {
        // PreviousSession and ResumeSession differ only in QName; both take the same
        // ExtensionOnlyType bean class.
        return new JAXBElement<ExtensionOnlyType>( _PreviousSession_QNAME, ExtensionOnlyType.class, null, value );
    }

    @XmlElementDecl(namespace = "urn:oasis:names:tc:SAML:2.0:ac", name = "ResumeSession")
    public JAXBElement<ExtensionOnlyType> createResumeSession( ExtensionOnlyType value )
    {
        return new JAXBElement<ExtensionOnlyType>( _ResumeSession_QNAME, ExtensionOnlyType.class, null, value );
    }

    @XmlElementDecl(namespace = "urn:oasis:names:tc:SAML:2.0:ac", name = "ZeroKnowledge")
    public JAXBElement<ExtensionOnlyType> createZeroKnowledge( ExtensionOnlyType value )
    {
        return new JAXBElement<ExtensionOnlyType>( _ZeroKnowledge_QNAME, ExtensionOnlyType.class, null, value );
    }

    @XmlElementDecl(namespace = "urn:oasis:names:tc:SAML:2.0:ac", name = "SharedSecretChallengeResponse")
    public JAXBElement<SharedSecretChallengeResponseType> createSharedSecretChallengeResponse( SharedSecretChallengeResponseType value )
    {
        return new JAXBElement<SharedSecretChallengeResponseType>( _SharedSecretChallengeResponse_QNAME,
                                                                   SharedSecretChallengeResponseType.class,
                                                                   null,
                                                                   value );
    }

    @XmlElementDecl(namespace = "urn:oasis:names:tc:SAML:2.0:ac", name = "DigSig")
    public JAXBElement<PublicKeyType> createDigSig( PublicKeyType value )
    {
        // DigSig wrapper over PublicKeyType. The same bean object passed to
        // createAsymmetricDecryption would be written under a different element name.
        return new JAXBElement<PublicKeyType>( _DigSig_QNAME, PublicKeyType.class, null, value );
    }

    @XmlElementDecl(namespace = "urn:oasis:names:tc:SAML:2.0:ac", name = "AsymmetricDecryption")
    public JAXBElement<PublicKeyType> createAsymmetricDecryption( PublicKeyType value )
    {
        // Second of the PublicKeyType wrappers. On unmarshal, check the element name to tell
        // AsymmetricDecryption apart from DigSig or AsymmetricKeyAgreement.
        return new JAXBElement<PublicKeyType>( _AsymmetricDecryption_QNAME, PublicKeyType.class, null, value );
    }

    @XmlElementDecl(namespace = "urn:oasis:names:tc:SAML:2.0:ac", name = "AsymmetricKeyAgreement")
    public JAXBElement<PublicKeyType> createAsymmetricKeyAgreement( PublicKeyType value )
    {
        // Third PublicKeyType wrapper, for AsymmetricKeyAgreement. As in the other two, the
        // declared type is PublicKeyType.class.
        return new JAXBElement<PublicKeyType>( _AsymmetricKeyAgreement_QNAME, PublicKeyType.class, null, value );
    }

    @XmlElementDecl(namespace = "urn:oasis:names:tc:SAML:2.0:ac", name = "IPAddress")
    public JAXBElement<ExtensionOnlyType> createIPAddress( ExtensionOnlyType value )
    {
        return new JAXBElement<ExtensionOnlyType>( _IPAddress_QNAME, ExtensionOnlyType.class, null, value );
    }

    @XmlElementDecl(namespace = "urn:oasis:names:tc:SAML:2.0:ac", name = "SharedSecretDynamicPlaintext")
    public JAXBElement<ExtensionOnlyType> createSharedSecretDynamicPlaintext( ExtensionOnlyType value )
    {
        // SharedSecretDynamicPlaintext maps to ExtensionOnlyType, while
        // SharedSecretChallengeResponse has its own bean class, so the two wrappers are not
        // interchangeable.
        return new JAXBElement<ExtensionOnlyType>( _SharedSecretDynamicPlaintext_QNAME,
                                                   ExtensionOnlyType.class,
                                                   null,
                                                   value );
    }

    @XmlElementDecl(namespace = "urn:oasis:names:tc:SAML:2.0:ac", name = "AuthenticatorTransportProtocol")
    public JAXBElement<AuthenticatorTransportProtocolType> createAuthenticatorTransportProtocol( AuthenticatorTransportProtocolType value )
    {
        return new JAXBElement<AuthenticatorTransportProtocolType>( _AuthenticatorTransportProtocol_QNAME,
                                                                    AuthenticatorTransportProtocolType.class,
                                                                    null,
                                                                    value );
    }

    @XmlElementDecl(namespace = "urn:oasis:names:tc:SAML:2.0:ac", name = "HTTP")
    public JAXBElement<ExtensionOnlyType> createHTTP( ExtensionOnlyType value )
    {
        // HTTP is the first of the protocol-name wrappers that take ExtensionOnlyType. IPSec,
        // WTLS, the three mobile network names, SSL, PSTN, ISDN and ADSL follow the same pattern.
        return new JAXBElement<ExtensionOnlyType>( _HTTP_QNAME, ExtensionOnlyType.class, null, value );
    }

    @XmlElementDecl(namespace = "urn:oasis:names:tc:SAML:2.0:ac", name = "IPSec")
    public JAXBElement<ExtensionOnlyType> createIPSec( ExtensionOnlyType value )
    {
        return new JAXBElement<ExtensionOnlyType>( _IPSec_QNAME, ExtensionOnlyType.class, null, value );
    }

    @XmlElementDecl(namespace = "urn:oasis:names:tc:SAML:2.0:ac", name = "WTLS")
    public JAXBElement<ExtensionOnlyType> createWTLS( ExtensionOnlyType value )
    {
        return new JAXBElement<ExtensionOnlyType>( _WTLS_QNAME, ExtensionOnlyType.class, null, value );
    }

    @XmlElementDecl(namespace = "urn:oasis:names:tc:SAML:2.0:ac", name = "MobileNetworkNoEncryption")
    public JAXBElement<ExtensionOnlyType> createMobileNetworkNoEncryption( ExtensionOnlyType value )
    {
        // The mobile network wrappers differ only in QName. The bean type cannot catch a call to
        // the wrong one, which writes a different element with the same content.
        return new JAXBElement<ExtensionOnlyType>( _MobileNetworkNoEncryption_QNAME,
                                                   ExtensionOnlyType.class,
                                                   null,
                                                   value );
    }

    @XmlElementDecl(namespace = "urn:oasis:names:tc:SAML:2.0:ac", name = "MobileNetworkRadioEncryption")
    public JAXBElement<ExtensionOnlyType> createMobileNetworkRadioEncryption( ExtensionOnlyType value )
    {
        return new JAXBElement<ExtensionOnlyType>( _MobileNetworkRadioEncryption_QNAME,
                                                   ExtensionOnlyType.class,
                                                   null,
                                                   value );
    }

    @XmlElementDecl(namespace = "urn:oasis:names:tc:SAML:2.0:ac", name = "MobileNetworkEndToEndEncryption")
    public JAXBElement<ExtensionOnlyType> createMobileNetworkEndToEndEncryption( ExtensionOnlyType value )
    {
        return new JAXBElement<ExtensionOnlyType>( _MobileNetworkEndToEndEncryption_QNAME,
                                                   ExtensionOnlyType.class,
                                                   null,
                                                   value );
    }

    @XmlElementDecl(namespace = "urn:oasis:names:tc:SAML:2.0:ac", name = "SSL")
    public JAXBElement<ExtensionOnlyType> createSSL( ExtensionOnlyType value )
    {
        // The local part is the uppercase string SSL and must match the annotation exactly,
        // because QName equality compares local parts case-sensitively.
        return new JAXBElement<ExtensionOnlyType>( _SSL_QNAME, ExtensionOnlyType.class, null, value );
    }

    @XmlElementDecl(namespace = "urn:oasis:names:tc:SAML:2.0:ac", name = "PSTN")
    public JAXBElement<ExtensionOnlyType> createPSTN( ExtensionOnlyType value )
    {
        return new JAXBElement<ExtensionOnlyType>( _PSTN_QNAME, ExtensionOnlyType.class, null, value );
    }

    @XmlElementDecl(namespace = "urn:oasis:names:tc:SAML:2.0:ac", name = "ISDN")
    public JAXBElement<ExtensionOnlyType> createISDN( ExtensionOnlyType value )
    {
        return new JAXBElement<ExtensionOnlyType>( _ISDN_QNAME, ExtensionOnlyType.class, null, value );
    }

    @XmlElementDecl(namespace = "urn:oasis:names:tc:SAML:2.0:ac", name = "ADSL")
    public JAXBElement<ExtensionOnlyType> createADSL( ExtensionOnlyType value )
    {
        return new JAXBElement<ExtensionOnlyType>( _ADSL_QNAME, ExtensionOnlyType.class, null, value );
    }

    @XmlElementDecl(namespace = "urn:oasis:names:tc:SAML:2.0:ac", name = "OperationalProtection")
    public JAXBElement<OperationalProtectionType> createOperationalProtection( OperationalProtectionType value )
    {
        // OperationalProtection has its own bean class, unlike SwitchAudit and
        // DeactivationCallCenter, which follow it.
        return new JAXBElement<OperationalProtectionType>( _OperationalProtection_QNAME,
                                                           OperationalProtectionType.class,
                                                           null,
                                                           value );
    }

    @XmlElementDecl(namespace = "urn:oasis:names:tc:SAML:2.0:ac", name = "SecurityAudit")
    public JAXBElement<SecurityAuditType> createSecurityAudit( SecurityAuditType value )
    {
        // SecurityAudit has a dedicated SecurityAuditType, while SwitchAudit below reuses
        // ExtensionOnlyType.
        return new JAXBElement<SecurityAuditType>( _SecurityAudit_QNAME, SecurityAuditType.class, null, value );
    }

    @XmlElementDecl(namespace = "urn:oasis:names:tc:SAML:2.0:ac", name = "SwitchAudit")
    public JAXBElement<ExtensionOnlyType> createSwitchAudit( ExtensionOnlyType value )
    {
        return new JAXBElement<ExtensionOnlyType>( _SwitchAudit_QNAME, ExtensionOnlyType.class, null, value );
    }

    @XmlElementDecl(namespace = "urn:oasis:names:tc:SAML:2.0:ac", name = "DeactivationCallCenter")
    public JAXBElement<ExtensionOnlyType> createDeactivationCallCenter( ExtensionOnlyType value )
    {
        // DeactivationCallCenter is the last ExtensionOnlyType wrapper in the class; like the
        // others, it changes only the QName.
        return new JAXBElement<ExtensionOnlyType>( _DeactivationCallCenter_QNAME, ExtensionOnlyType.class, null, value );
    }

    @XmlElementDecl(namespace = "urn:oasis:names:tc:SAML:2.0:ac", name = "GoverningAgreements")
    public JAXBElement<GoverningAgreementsType> createGoverningAgreements( GoverningAgreementsType value )
    {
        // GoverningAgreements wrapper. GoverningAgreementRef has a separate wrapper and bean class
        // with its own QName.
        return new JAXBElement<GoverningAgreementsType>( _GoverningAgreements_QNAME,
                                                         GoverningAgreementsType.class,
                                                         null,
                                                         value );
    }

    @XmlElementDecl(namespace = "urn:oasis:names:tc:SAML:2.0:ac", name = "GoverningAgreementRef")
    public JAXBElement<GoverningAgreementRefType> createGoverningAgreementRef( GoverningAgreementRefType value )
    {
        return new JAXBElement<GoverningAgreementRefType>( _GoverningAgreementRef_QNAME,
                                                           GoverningAgreementRefType.class,
                                                           null,
                                                           value );
    }

    @XmlElementDecl(namespace = "urn:oasis:names:tc:SAML:2.0:ac", name = "RestrictedPassword")
    public JAXBElement<RestrictedPasswordType> createRestrictedPassword( RestrictedPasswordType value )
    {
        // The declared type RestrictedPasswordType.class is the class that unmarshalling
        // instantiates for the RestrictedPassword element name.
        return new JAXBElement<RestrictedPasswordType>( _RestrictedPassword_QNAME,
                                                        RestrictedPasswordType.class,
                                                        null,
                                                        value );
    }

    @XmlElementDecl(namespace = "urn:oasis:names:tc:SAML:2.0:ac", name = "Alphabet")
    public JAXBElement<AlphabetType> createAlphabet( AlphabetType value )
    {
        // Like every wrapper here, this does no validation of the bean's content. Schema checks
        // happen only if a schema is set on the marshaller or unmarshaller.
        return new JAXBElement<AlphabetType>( _Alphabet_QNAME, AlphabetType.class, null, value );
    }

    @XmlElementDecl(namespace = "urn:oasis:names:tc:SAML:2.0:ac", name = "ActivationLimitDuration")
    public JAXBElement<ActivationLimitDurationType> createActivationLimitDuration( ActivationLimitDurationType value )
    {
        // ActivationLimitDuration wrapper. This and the next two wrappers relate to the
        // ActivationLimit element but each takes its own bean class.
        return new JAXBElement<ActivationLimitDurationType>( _ActivationLimitDuration_QNAME,
                                                             ActivationLimitDurationType.class,
                                                             null,
                                                             value );
    }

    @XmlElementDecl(namespace = "urn:oasis:names:tc:SAML:2.0:ac", name = "ActivationLimitUsages")
    public JAXBElement<ActivationLimitUsagesType> createActivationLimitUsages( ActivationLimitUsagesType value )
    {
        // ActivationLimitUsages wrapper; its declared type is ActivationLimitUsagesType.class,
        // matching the parameter.
        return new JAXBElement<ActivationLimitUsagesType>( _ActivationLimitUsages_QNAME,
                                                           ActivationLimitUsagesType.class,
                                                           null,
                                                           value );
    }

    @XmlElementDecl(namespace = "urn:oasis:names:tc:SAML:2.0:ac", name = "ActivationLimitSession")
    public JAXBElement<ActivationLimitSessionType> createActivationLimitSession( ActivationLimitSessionType value )
    {
        // Each call builds a new JAXBElement, so wrapping one bean twice gives two distinct
        // element objects that share the same bean.
        return new JAXBElement<ActivationLimitSessionType>( _ActivationLimitSession_QNAME,
                                                            ActivationLimitSessionType.class,
                                                            null,
                                                            value );
    }

    @XmlElementDecl(namespace = "urn:oasis:names:tc:SAML:2.0:ac", name = "Extension")
    public JAXBElement<ExtensionType> createExtension( ExtensionType value )
    {
        // Extension wrapper. Its value type is ExtensionType, not the ExtensionOnlyType used by
        // the marker elements above.
        return new JAXBElement<ExtensionType>( _Extension_QNAME, ExtensionType.class, null, value );
    }
}
