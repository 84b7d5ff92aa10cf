/*
 * Binds the global elements of the WS-SecurityPolicy 200702 namespace to the Java classes that
 * hold their content, so JAXB can read and write security policy XML. The plain create methods
 * return new, empty content objects. The element methods wrap a caller's content object in a
 * JAXBElement that carries the element name from one of the static QName constants, so the name
 * stays attached to the value through marshalling. One content class often serves several
 * elements: SePartsType backs both SignedParts and EncryptedParts, and QNameAssertionType backs
 * most marker assertions. Code that reads policy must therefore branch on JAXBElement.getName(),
 * not on the value's class. The class holds no mutable state: its fields are static final QNames
 * and every method returns a new object, so one instance can serve any number of callers.
 */
package com.garvozo.ignition.gateway.auth.wsfed.wsspolicy;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * XmlRegistry marks this class as the place where JAXB looks up element declarations and content
 * factories for this package. A JAXBContext built for this package reads the XmlElementDecl
 * methods below to learn which Java class to unmarshal for each element name. An element whose
 * declaration is removed from here can no longer be bound as a top-level element in this
 * namespace.
 */
@XmlRegistry
public class ObjectFactory {
    /**
     * Every QName in this class uses the same namespace URI, and it must match the namespace
     * attribute of the XmlElementDecl on the method that uses it. If the two differ, the element
     * written from a JAXBElement built here carries a name that the annotation does not declare.
     * Element names are case-sensitive local parts, so "SignedParts" and "signedParts" would be
     * different elements.
     */
    private static final QName _SignedParts_QNAME =
            new QName("http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702", "SignedParts");
    /**
     * EncryptedParts shares SePartsType with SignedParts, so only this QName tells the two apart
     * once the value is wrapped; a consumer that checks the value's class alone cannot tell
     * whether parts are to be signed or encrypted.
     */
    private static final QName _EncryptedParts_QNAME =
            new QName("http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702", "EncryptedParts");
    /**
     * SignedElements is one of three names, with EncryptedElements and RequiredElements, that wrap
     * SerElementsType; the QName is the only field that keeps the three apart.
     */
    private static final QName _SignedElements_QNAME =
            new QName("http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702", "SignedElements");
    /**
     * Paired with createEncryptedElements; the QName, not the SerElementsType value, says that the
     * listed elements are to be encrypted rather than signed.
     */
    private static final QName _EncryptedElements_QNAME =
            new QName("http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702", "EncryptedElements");
    /**
     * RequiredElements reuses SerElementsType as well; a reader that dispatches on the element
     * name must include this third case, or required elements are silently treated as one of the
     * other two.
     */
    private static final QName _RequiredElements_QNAME =
            new QName("http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702", "RequiredElements");
    /**
     * UsernameToken is the first of several token elements that share TokenAssertionType, together
     * with X509Token, KerberosToken, SecurityContextToken, SamlToken, RelToken and HttpsToken; the
     * QName is what identifies the token kind.
     */
    private static final QName _UsernameToken_QNAME =
            new QName("http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702", "UsernameToken");
    /**
     * NoPassword and HashPassword are marker assertions backed by QNameAssertionType; their
     * meaning is carried entirely by which QName wraps the value.
     */
    private static final QName _NoPassword_QNAME =
            new QName("http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702", "NoPassword");
    private static final QName _HashPassword_QNAME =
            new QName("http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702", "HashPassword");
    private static final QName _WssUsernameToken10_QNAME =
            new QName("http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702", "WssUsernameToken10");
    private static final QName _WssUsernameToken11_QNAME =
            new QName("http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702", "WssUsernameToken11");
    /**
     * IssuedToken is the only element here bound to IssuedTokenType, so for this element the
     * value's class and the QName identify the same thing.
     */
    private static final QName _IssuedToken_QNAME =
            new QName("http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702", "IssuedToken");
    private static final QName _RequireDerivedKeys_QNAME =
            new QName("http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702", "RequireDerivedKeys");
    private static final QName _RequireImpliedDerivedKeys_QNAME =
            new QName("http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702", "RequireImpliedDerivedKeys");
    private static final QName _RequireExplicitDerivedKeys_QNAME =
            new QName("http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702", "RequireExplicitDerivedKeys");
    private static final QName _RequireExternalReference_QNAME =
            new QName("http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702", "RequireExternalReference");
    private static final QName _RequireInternalReference_QNAME =
            new QName("http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702", "RequireInternalReference");
    /**
     * X509Token shares TokenAssertionType with the other generic token elements listed at the
     * UsernameToken constant.
     */
    private static final QName _X509Token_QNAME =
            new QName("http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702", "X509Token");
    /**
     * The Require...Reference names from here on are QNameAssertionType markers; a policy may hold
     * several of them at once, each as a separate JAXBElement.
     */
    private static final QName _RequireKeyIdentifierReference_QNAME =
            new QName("http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702", "RequireKeyIdentifierReference");
    private static final QName _RequireIssuerSerialReference_QNAME =
            new QName("http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702", "RequireIssuerSerialReference");
    private static final QName _RequireEmbeddedTokenReference_QNAME =
            new QName("http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702", "RequireEmbeddedTokenReference");
    private static final QName _RequireThumbprintReference_QNAME =
            new QName("http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702", "RequireThumbprintReference");
    /**
     * The token-profile markers that follow differ only in their local part, for example
     * WssX509V3Token10 against WssX509V3Token11, so a change to one character in a local part
     * selects a different profile version.
     */
    private static final QName _WssX509V3Token10_QNAME =
            new QName("http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702", "WssX509V3Token10");
    private static final QName _WssX509Pkcs7Token10_QNAME =
            new QName("http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702", "WssX509Pkcs7Token10");
    private static final QName _WssX509PkiPathV1Token10_QNAME =
            new QName("http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702", "WssX509PkiPathV1Token10");
    private static final QName _WssX509V1Token11_QNAME =
            new QName("http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702", "WssX509V1Token11");
    private static final QName _WssX509V3Token11_QNAME =
            new QName("http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702", "WssX509V3Token11");
    private static final QName _WssX509Pkcs7Token11_QNAME =
            new QName("http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702", "WssX509Pkcs7Token11");
    private static final QName _WssX509PkiPathV1Token11_QNAME =
            new QName("http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702", "WssX509PkiPathV1Token11");
    /**
     * KerberosToken is bound to TokenAssertionType, the same class as X509Token; code that needs
     * the token kind reads it from the element name.
     */
    private static final QName _KerberosToken_QNAME =
            new QName("http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702", "KerberosToken");
    private static final QName _WssKerberosV5ApReqToken11_QNAME =
            new QName("http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702", "WssKerberosV5ApReqToken11");
    private static final QName _WssGssKerberosV5ApReqToken11_QNAME =
            new QName("http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702", "WssGssKerberosV5ApReqToken11");
    /**
     * SpnegoContextToken has its own class, SpnegoContextTokenType, and no other element in this
     * factory uses it.
     */
    private static final QName _SpnegoContextToken_QNAME =
            new QName("http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702", "SpnegoContextToken");
    /**
     * MustNotSendCancel, MustNotSendAmend and MustNotSendRenew are three distinct marker elements;
     * each needs its own constant and its own factory method.
     */
    private static final QName _MustNotSendCancel_QNAME =
            new QName("http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702", "MustNotSendCancel");
    private static final QName _MustNotSendAmend_QNAME =
            new QName("http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702", "MustNotSendAmend");
    private static final QName _MustNotSendRenew_QNAME =
            new QName("http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702", "MustNotSendRenew");
    /**
     * SecurityContextToken uses TokenAssertionType, while the similarly named
     * SecureConversationToken has its own class; the two are not interchangeable when building
     * policy.
     */
    private static final QName _SecurityContextToken_QNAME =
            new QName("http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702", "SecurityContextToken");
    private static final QName _RequireExternalUriReference_QNAME =
            new QName("http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702", "RequireExternalUriReference");
    /**
     * SC13SecurityContextToken is a marker bound to QNameAssertionType, unlike
     * SecurityContextToken above, which is bound to TokenAssertionType.
     */
    private static final QName _SC13SecurityContextToken_QNAME =
            new QName("http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702", "SC13SecurityContextToken");
    /**
     * SecureConversationToken is the only element bound to SecureConversationTokenType in this
     * factory.
     */
    private static final QName _SecureConversationToken_QNAME =
            new QName("http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702", "SecureConversationToken");
    /**
     * BootstrapPolicy is one of the many elements that wrap NestedPolicyType; its name is what
     * separates it from, for example, AlgorithmSuite or Layout.
     */
    private static final QName _BootstrapPolicy_QNAME =
            new QName("http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702", "BootstrapPolicy");
    /**
     * SamlToken uses TokenAssertionType; the SAML version markers that follow are separate
     * QNameAssertionType elements.
     */
    private static final QName _SamlToken_QNAME =
            new QName("http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702", "SamlToken");
    private static final QName _WssSamlV11Token10_QNAME =
            new QName("http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702", "WssSamlV11Token10");
    private static final QName _WssSamlV11Token11_QNAME =
            new QName("http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702", "WssSamlV11Token11");
    private static final QName _WssSamlV20Token11_QNAME =
            new QName("http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702", "WssSamlV20Token11");
    /**
     * RelToken uses TokenAssertionType, and its version markers follow as QNameAssertionType
     * elements.
     */
    private static final QName _RelToken_QNAME =
            new QName("http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702", "RelToken");
    private static final QName _WssRelV10Token10_QNAME =
            new QName("http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702", "WssRelV10Token10");
    private static final QName _WssRelV20Token10_QNAME =
            new QName("http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702", "WssRelV20Token10");
    private static final QName _WssRelV10Token11_QNAME =
            new QName("http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702", "WssRelV10Token11");
    private static final QName _WssRelV20Token11_QNAME =
            new QName("http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702", "WssRelV20Token11");
    /**
     * HttpsToken uses TokenAssertionType; the HTTP authentication markers after it are
     * QNameAssertionType elements.
     */
    private static final QName _HttpsToken_QNAME =
            new QName("http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702", "HttpsToken");
    private static final QName _HttpBasicAuthentication_QNAME =
            new QName("http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702", "HttpBasicAuthentication");
    private static final QName _HttpDigestAuthentication_QNAME =
            new QName("http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702", "HttpDigestAuthentication");
    private static final QName _RequireClientCertificate_QNAME =
            new QName("http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702", "RequireClientCertificate");
    /**
     * KeyValueToken has its own class, KeyValueTokenType; RsaKeyValue, declared next, is a plain
     * marker.
     */
    private static final QName _KeyValueToken_QNAME =
            new QName("http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702", "KeyValueToken");
    private static final QName _RsaKeyValue_QNAME =
            new QName("http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702", "RsaKeyValue");
    /**
     * AlgorithmSuite wraps NestedPolicyType, and the suite names that follow (Basic256 through
     * TripleDesSha256Rsa15) are markers bound to QNameAssertionType.
     */
    private static final QName _AlgorithmSuite_QNAME =
            new QName("http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702", "AlgorithmSuite");
    /**
     * The suite names differ only by key size and suffix, for example Basic256 against
     * Basic256Rsa15 and Basic256Sha256Rsa15; each is a separate element, so each needs its own
     * QName and factory method.
     */
    private static final QName _Basic256_QNAME =
            new QName("http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702", "Basic256");
    private static final QName _Basic192_QNAME =
            new QName("http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702", "Basic192");
    private static final QName _Basic128_QNAME =
            new QName("http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702", "Basic128");
    private static final QName _TripleDes_QNAME =
            new QName("http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702", "TripleDes");
    private static final QName _Basic256Rsa15_QNAME =
            new QName("http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702", "Basic256Rsa15");
    private static final QName _Basic192Rsa15_QNAME =
            new QName("http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702", "Basic192Rsa15");
    private static final QName _Basic128Rsa15_QNAME =
            new QName("http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702", "Basic128Rsa15");
    private static final QName _TripleDesRsa15_QNAME =
            new QName("http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702", "TripleDesRsa15");
    private static final QName _Basic256Sha256_QNAME =
            new QName("http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702", "Basic256Sha256");
    private static final QName _Basic192Sha256_QNAME =
            new QName("http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702", "Basic192Sha256");
    private static final QName _Basic128Sha256_QNAME =
            new QName("http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702", "Basic128Sha256");
    private static final QName _TripleDesSha256_QNAME =
            new QName("http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702", "TripleDesSha256");
    private static final QName _Basic256Sha256Rsa15_QNAME =
            new QName("http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702", "Basic256Sha256Rsa15");
    private static final QName _Basic192Sha256Rsa15_QNAME =
            new QName("http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702", "Basic192Sha256Rsa15");
    private static final QName _Basic128Sha256Rsa15_QNAME =
            new QName("http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702", "Basic128Sha256Rsa15");
    private static final QName _TripleDesSha256Rsa15_QNAME =
            new QName("http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702", "TripleDesSha256Rsa15");
    /**
     * InclusiveC14N, SOAPNormalization10, STRTransform10, XPath10, XPathFilter20 and AbsXPath are
     * further QNameAssertionType markers, distinguished only by name.
     */
    private static final QName _InclusiveC14N_QNAME =
            new QName("http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702", "InclusiveC14N");
    private static final QName _SOAPNormalization10_QNAME =
            new QName("http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702", "SOAPNormalization10");
    private static final QName _STRTransform10_QNAME =
            new QName("http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702", "STRTransform10");
    private static final QName _XPath10_QNAME =
            new QName("http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702", "XPath10");
    private static final QName _XPathFilter20_QNAME =
            new QName("http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702", "XPathFilter20");
    private static final QName _AbsXPath_QNAME =
            new QName("http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702", "AbsXPath");
    /**
     * Layout wraps NestedPolicyType; Strict, Lax, LaxTsFirst and LaxTsLast, declared next, are
     * markers bound to QNameAssertionType.
     */
    private static final QName _Layout_QNAME =
            new QName("http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702", "Layout");
    private static final QName _Strict_QNAME =
            new QName("http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702", "Strict");
    private static final QName _Lax_QNAME =
            new QName("http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702", "Lax");
    private static final QName _LaxTsFirst_QNAME =
            new QName("http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702", "LaxTsFirst");
    private static final QName _LaxTsLast_QNAME =
            new QName("http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702", "LaxTsLast");
    /**
     * TransportBinding, SymmetricBinding and AsymmetricBinding all wrap NestedPolicyType, so the
     * binding kind is known only from the element name.
     */
    private static final QName _TransportBinding_QNAME =
            new QName("http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702", "TransportBinding");
    private static final QName _TransportToken_QNAME =
            new QName("http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702", "TransportToken");
    private static final QName _IncludeTimestamp_QNAME =
            new QName("http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702", "IncludeTimestamp");
    /**
     * The token-role names around here (EncryptionToken, SignatureToken, ProtectionToken) all wrap
     * NestedPolicyType; the role is carried by the QName.
     */
    private static final QName _SymmetricBinding_QNAME =
            new QName("http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702", "SymmetricBinding");
    private static final QName _EncryptionToken_QNAME =
            new QName("http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702", "EncryptionToken");
    private static final QName _SignatureToken_QNAME =
            new QName("http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702", "SignatureToken");
    private static final QName _ProtectionToken_QNAME =
            new QName("http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702", "ProtectionToken");
    /**
     * EncryptBeforeSigning, EncryptSignature, ProtectTokens and OnlySignEntireHeadersAndBody are
     * QNameAssertionType markers.
     */
    private static final QName _EncryptBeforeSigning_QNAME =
            new QName("http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702", "EncryptBeforeSigning");
    private static final QName _EncryptSignature_QNAME =
            new QName("http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702", "EncryptSignature");
    private static final QName _ProtectTokens_QNAME =
            new QName("http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702", "ProtectTokens");
    private static final QName _OnlySignEntireHeadersAndBody_QNAME =
            new QName("http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702", "OnlySignEntireHeadersAndBody");
    /**
     * The Initiator... and Recipient... token names that follow all wrap NestedPolicyType, six
     * names for one class.
     */
    private static final QName _AsymmetricBinding_QNAME =
            new QName("http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702", "AsymmetricBinding");
    private static final QName _InitiatorToken_QNAME =
            new QName("http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702", "InitiatorToken");
    private static final QName _InitiatorSignatureToken_QNAME =
            new QName("http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702", "InitiatorSignatureToken");
    private static final QName _InitiatorEncryptionToken_QNAME =
            new QName("http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702", "InitiatorEncryptionToken");
    private static final QName _RecipientToken_QNAME =
            new QName("http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702", "RecipientToken");
    private static final QName _RecipientSignatureToken_QNAME =
            new QName("http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702", "RecipientSignatureToken");
    private static final QName _RecipientEncryptionToken_QNAME =
            new QName("http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702", "RecipientEncryptionToken");
    /**
     * The eight supporting-token names from here to SignedEndorsingEncryptedSupportingTokens all
     * wrap NestedPolicyType and differ only by their Signed, Endorsing and Encrypted prefixes.
     */
    private static final QName _SupportingTokens_QNAME =
            new QName("http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702", "SupportingTokens");
    private static final QName _SignedSupportingTokens_QNAME =
            new QName("http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702", "SignedSupportingTokens");
    private static final QName _EndorsingSupportingTokens_QNAME =
            new QName("http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702", "EndorsingSupportingTokens");
    private static final QName _SignedEndorsingSupportingTokens_QNAME =
            new QName("http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702", "SignedEndorsingSupportingTokens");
    private static final QName _SignedEncryptedSupportingTokens_QNAME =
            new QName("http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702", "SignedEncryptedSupportingTokens");
    private static final QName _EncryptedSupportingTokens_QNAME =
            new QName("http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702", "EncryptedSupportingTokens");
    /**
     * The constructor call is split over two lines only for width; the local part is still the
     * single string "EndorsingEncryptedSupportingTokens".
     */
    private static final QName _EndorsingEncryptedSupportingTokens_QNAME =
            new QName("http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702",
                      "EndorsingEncryptedSupportingTokens");
    /**
     * The longest local part here; like the rest it must be spelled exactly as in the matching
     * XmlElementDecl name.
     */
    private static final QName _SignedEndorsingEncryptedSupportingTokens_QNAME =
            new QName("http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702",
                      "SignedEndorsingEncryptedSupportingTokens");
    /**
     * Wss10 and Wss11 both wrap NestedPolicyType; the MustSupportRef... markers after each are
     * QNameAssertionType elements.
     */
    private static final QName _Wss10_QNAME =
            new QName("http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702", "Wss10");
    private static final QName _MustSupportRefKeyIdentifier_QNAME =
            new QName("http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702", "MustSupportRefKeyIdentifier");
    private static final QName _MustSupportRefIssuerSerial_QNAME =
            new QName("http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702", "MustSupportRefIssuerSerial");
    private static final QName _MustSupportRefExternalURI_QNAME =
            new QName("http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702", "MustSupportRefExternalURI");
    private static final QName _MustSupportRefEmbeddedToken_QNAME =
            new QName("http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702", "MustSupportRefEmbeddedToken");
    private static final QName _Wss11_QNAME =
            new QName("http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702", "Wss11");
    private static final QName _MustSupportRefThumbprint_QNAME =
            new QName("http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702", "MustSupportRefThumbprint");
    private static final QName _MustSupportRefEncryptedKey_QNAME =
            new QName("http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702", "MustSupportRefEncryptedKey");
    /**
     * RequireSignatureConfirmation is a QNameAssertionType marker, not a nested policy.
     */
    private static final QName _RequireSignatureConfirmation_QNAME =
            new QName("http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702", "RequireSignatureConfirmation");
    /**
     * Trust13 wraps NestedPolicyType; the challenge, entropy and token-collection markers after it
     * are QNameAssertionType elements.
     */
    private static final QName _Trust13_QNAME =
            new QName("http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702", "Trust13");
    private static final QName _MustSupportClientChallenge_QNAME =
            new QName("http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702", "MustSupportClientChallenge");
    private static final QName _MustSupportServerChallenge_QNAME =
            new QName("http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702", "MustSupportServerChallenge");
    private static final QName _RequireClientEntropy_QNAME =
            new QName("http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702", "RequireClientEntropy");
    private static final QName _RequireServerEntropy_QNAME =
            new QName("http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702", "RequireServerEntropy");
    private static final QName _MustSupportIssuedTokens_QNAME =
            new QName("http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702", "MustSupportIssuedTokens");
    private static final QName _RequireRequestSecurityTokenCollection_QNAME =
            new QName("http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702",
                      "RequireRequestSecurityTokenCollection");
    /**
     * The local part "RequireAppiesTo" must match the XmlElementDecl name on createRequireAppiesTo
     * character for character; changing only one of the two breaks that match.
     */
    private static final QName _RequireAppiesTo_QNAME =
            new QName("http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702", "RequireAppiesTo");


    /**
     * Create a new ObjectFactory that can be used to create new instances of schema derived classes for this package.
     */
    public ObjectFactory() {
    }

    /**
     * Create an instance of {@link TokenAssertionType }
     */
    public TokenAssertionType createTokenAssertionType() {
        // Returns an empty TokenAssertionType for the caller to fill; wrapping it in a named
        // element is a separate step done by methods such as createX509Token.
        return new TokenAssertionType();
    }

    /**
     * Create an instance of {@link NestedPolicyType }
     */
    public NestedPolicyType createNestedPolicyType() {
        // The same new NestedPolicyType can be passed to any of the many NestedPolicyType element
        // methods; only that call decides which element it becomes.
        return new NestedPolicyType();
    }

    /**
     * Create an instance of {@link SePartsType }
     */
    public SePartsType createSePartsType() {
        // An empty SePartsType becomes SignedParts or EncryptedParts only when passed to the
        // matching element method.
        return new SePartsType();
    }

    /**
     * Create an instance of {@link SerElementsType }
     */
    public SerElementsType createSerElementsType() {
        // SerElementsType content becomes SignedElements, EncryptedElements or RequiredElements
        // depending on which element method wraps it.
        return new SerElementsType();
    }

    /**
     * Create an instance of {@link QNameAssertionType }
     */
    public QNameAssertionType createQNameAssertionType() {
        // QNameAssertionType is the content class for most marker elements, so a single instance
        // from here can serve as Basic256, Strict, HashPassword and others, depending on the
        // wrapper.
        return new QNameAssertionType();
    }

    /**
     * Create an instance of {@link IssuedTokenType }
     */
    public IssuedTokenType createIssuedTokenType() {
        // IssuedTokenType content is wrapped only by createIssuedToken in this factory.
        return new IssuedTokenType();
    }

    /**
     * Create an instance of {@link SpnegoContextTokenType }
     */
    public SpnegoContextTokenType createSpnegoContextTokenType() {
        // SpnegoContextTokenType content is wrapped only by createSpnegoContextToken.
        return new SpnegoContextTokenType();
    }

    /**
     * Create an instance of {@link SecureConversationTokenType }
     */
    public SecureConversationTokenType createSecureConversationTokenType() {
        // SecureConversationTokenType content is wrapped only by createSecureConversationToken.
        return new SecureConversationTokenType();
    }

    /**
     * Create an instance of {@link KeyValueTokenType }
     */
    public KeyValueTokenType createKeyValueTokenType() {
        // KeyValueTokenType content is wrapped only by createKeyValueToken.
        return new KeyValueTokenType();
    }

    /**
     * Create an instance of {@link EmptyType }
     */
    public EmptyType createEmptyType() {
        // No element method in this factory takes EmptyType, so objects from here are used as
        // content inside other types and are never wrapped here as top-level elements.
        return new EmptyType();
    }

    /**
     * Create an instance of {@link HeaderType }
     */
    public HeaderType createHeaderType() {
        // HeaderType, like EmptyType, has a plain factory here and no element declaration in this
        // class.
        return new HeaderType();
    }

    /**
     * Create an instance of {@link RequestSecurityTokenTemplateType }
     */
    public RequestSecurityTokenTemplateType createRequestSecurityTokenTemplateType() {
        // RequestSecurityTokenTemplateType also has no element declaration in this factory; it is
        // reached only as content of other classes.
        return new RequestSecurityTokenTemplateType();
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link SePartsType }{@code >}}
     */
    @XmlElementDecl(namespace = "http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702", name = "SignedParts")
    public JAXBElement<SePartsType> createSignedParts(SePartsType value) {
        // The null scope argument makes JAXBElement treat this as a global element; the value may
        // be null, in which case isNil() reports true. The name comes from the constant, so the
        // element is written as SignedParts even though the value class is shared with
        // EncryptedParts.
        return new JAXBElement<>(_SignedParts_QNAME, SePartsType.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link SePartsType }{@code >}}
     */
    @XmlElementDecl(namespace = "http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702", name = "EncryptedParts")
    public JAXBElement<SePartsType> createEncryptedParts(SePartsType value) {
        // Same class as createSignedParts; swapping the QName here would turn an encryption
        // requirement into a signing one without any type error.
        return new JAXBElement<>(_EncryptedParts_QNAME, SePartsType.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link SerElementsType }{@code >}}
     */
    @XmlElementDecl(namespace = "http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702", name = "SignedElements")
    public JAXBElement<SerElementsType> createSignedElements(SerElementsType value) {
        // The declared type argument fixes the JAXBElement's type to SerElementsType; the QName
        // picks SignedElements out of the three names that share it.
        return new JAXBElement<>(_SignedElements_QNAME, SerElementsType.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link SerElementsType }{@code >}}
     */
    @XmlElementDecl(namespace = "http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702", name = "EncryptedElements")
    public JAXBElement<SerElementsType> createEncryptedElements(SerElementsType value) {
        // Builds the EncryptedElements element; the caller's SerElementsType object is used as
        // given.
        return new JAXBElement<>(_EncryptedElements_QNAME, SerElementsType.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link SerElementsType }{@code >}}
     */
    @XmlElementDecl(namespace = "http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702", name = "RequiredElements")
    public JAXBElement<SerElementsType> createRequiredElements(SerElementsType value) {
        // Third wrapper for SerElementsType; a reader that handles only the signed and encrypted
        // names must add this name to cover required elements.
        return new JAXBElement<>(_RequiredElements_QNAME, SerElementsType.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link TokenAssertionType }{@code >}}
     */
    @XmlElementDecl(namespace = "http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702", name = "UsernameToken")
    public JAXBElement<TokenAssertionType> createUsernameToken(TokenAssertionType value) {
        // Because the name and declared type are both non-null constants, this constructor call
        // does not fail on argument checks; a null value is accepted and yields a nil element.
        return new JAXBElement<>(_UsernameToken_QNAME, TokenAssertionType.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link QNameAssertionType }{@code >}}
     */
    @XmlElementDecl(namespace = "http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702", name = "NoPassword")
    public JAXBElement<QNameAssertionType> createNoPassword(QNameAssertionType value) {
        // Marker elements like this carry meaning only in their name; the QNameAssertionType value
        // may be a fresh empty object from createQNameAssertionType.
        return new JAXBElement<>(_NoPassword_QNAME, QNameAssertionType.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link QNameAssertionType }{@code >}}
     */
    @XmlElementDecl(namespace = "http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702", name = "HashPassword")
    public JAXBElement<QNameAssertionType> createHashPassword(QNameAssertionType value) {
        // Same content class as NoPassword; the QName alone selects the hashed form.
        return new JAXBElement<>(_HashPassword_QNAME, QNameAssertionType.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link QNameAssertionType }{@code >}}
     */
    @XmlElementDecl(namespace = "http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702", name = "WssUsernameToken10")
    public JAXBElement<QNameAssertionType> createWssUsernameToken10(QNameAssertionType value) {
        // The trailing digits in the local part select the profile version; the version-11
        // counterpart is the next method.
        return new JAXBElement<>(_WssUsernameToken10_QNAME, QNameAssertionType.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link QNameAssertionType }{@code >}}
     */
    @XmlElementDecl(namespace = "http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702", name = "WssUsernameToken11")
    public JAXBElement<QNameAssertionType> createWssUsernameToken11(QNameAssertionType value) {
        // Differs from createWssUsernameToken10 only in the QName constant.
        return new JAXBElement<>(_WssUsernameToken11_QNAME, QNameAssertionType.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link IssuedTokenType }{@code >}}
     */
    @XmlElementDecl(namespace = "http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702", name = "IssuedToken")
    public JAXBElement<IssuedTokenType> createIssuedToken(IssuedTokenType value) {
        // The one element method for IssuedTokenType, so here the value's class already identifies
        // the element.
        return new JAXBElement<>(_IssuedToken_QNAME, IssuedTokenType.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link QNameAssertionType }{@code >}}
     */
    @XmlElementDecl(namespace = "http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702", name = "RequireDerivedKeys")
    public JAXBElement<QNameAssertionType> createRequireDerivedKeys(QNameAssertionType value) {
        // The three derived-key markers (this one, Implied and Explicit) share QNameAssertionType;
        // a consumer distinguishes them by name.
        return new JAXBElement<>(_RequireDerivedKeys_QNAME, QNameAssertionType.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link QNameAssertionType }{@code >}}
     */
    @XmlElementDecl(namespace = "http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702",
                    name = "RequireImpliedDerivedKeys")
    public JAXBElement<QNameAssertionType> createRequireImpliedDerivedKeys(QNameAssertionType value) {
        // Builds the RequireImpliedDerivedKeys marker; the annotation above is wrapped over two
        // lines but declares the same namespace as the constant.
        return new JAXBElement<>(_RequireImpliedDerivedKeys_QNAME, QNameAssertionType.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link QNameAssertionType }{@code >}}
     */
    @XmlElementDecl(namespace = "http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702",
                    name = "RequireExplicitDerivedKeys")
    public JAXBElement<QNameAssertionType> createRequireExplicitDerivedKeys(QNameAssertionType value) {
        // Builds the RequireExplicitDerivedKeys marker from the matching constant.
        return new JAXBElement<>(_RequireExplicitDerivedKeys_QNAME, QNameAssertionType.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link QNameAssertionType }{@code >}}
     */
    @XmlElementDecl(namespace = "http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702",
                    name = "RequireExternalReference")
    public JAXBElement<QNameAssertionType> createRequireExternalReference(QNameAssertionType value) {
        // External and internal reference markers differ only in QName, so the constant passed
        // here is what keeps them apart.
        return new JAXBElement<>(_RequireExternalReference_QNAME, QNameAssertionType.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link QNameAssertionType }{@code >}}
     */
    @XmlElementDecl(namespace = "http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702",
                    name = "RequireInternalReference")
    public JAXBElement<QNameAssertionType> createRequireInternalReference(QNameAssertionType value) {
        // Builds the RequireInternalReference marker from its constant.
        return new JAXBElement<>(_RequireInternalReference_QNAME, QNameAssertionType.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link TokenAssertionType }{@code >}}
     */
    @XmlElementDecl(namespace = "http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702", name = "X509Token")
    public JAXBElement<TokenAssertionType> createX509Token(TokenAssertionType value) {
        // Wraps a TokenAssertionType as X509Token; the same value class built with
        // createKerberosToken would be read back as a Kerberos token.
        return new JAXBElement<>(_X509Token_QNAME, TokenAssertionType.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link QNameAssertionType }{@code >}}
     */
    @XmlElementDecl(namespace = "http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702",
                    name = "RequireKeyIdentifierReference")
    public JAXBElement<QNameAssertionType> createRequireKeyIdentifierReference(QNameAssertionType value) {
        // Key-identifier, issuer-serial, embedded and thumbprint reference markers all wrap
        // QNameAssertionType; only the constant differs between them.
        return new JAXBElement<>(_RequireKeyIdentifierReference_QNAME, QNameAssertionType.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link QNameAssertionType }{@code >}}
     */
    @XmlElementDecl(namespace = "http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702",
                    name = "RequireIssuerSerialReference")
    public JAXBElement<QNameAssertionType> createRequireIssuerSerialReference(QNameAssertionType value) {
        // Builds the RequireIssuerSerialReference marker.
        return new JAXBElement<>(_RequireIssuerSerialReference_QNAME, QNameAssertionType.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link QNameAssertionType }{@code >}}
     */
    @XmlElementDecl(namespace = "http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702",
                    name = "RequireEmbeddedTokenReference")
    public JAXBElement<QNameAssertionType> createRequireEmbeddedTokenReference(QNameAssertionType value) {
        // Builds the RequireEmbeddedTokenReference marker.
        return new JAXBElement<>(_RequireEmbeddedTokenReference_QNAME, QNameAssertionType.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link QNameAssertionType }{@code >}}
     */
    @XmlElementDecl(namespace = "http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702",
                    name = "RequireThumbprintReference")
    public JAXBElement<QNameAssertionType> createRequireThumbprintReference(QNameAssertionType value) {
        // Builds the RequireThumbprintReference marker.
        return new JAXBElement<>(_RequireThumbprintReference_QNAME, QNameAssertionType.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link QNameAssertionType }{@code >}}
     */
    @XmlElementDecl(namespace = "http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702", name = "WssX509V3Token10")
    public JAXBElement<QNameAssertionType> createWssX509V3Token10(QNameAssertionType value) {
        // X509 profile markers come in Token10 and Token11 forms; this builds the V3 version-10
        // marker.
        return new JAXBElement<>(_WssX509V3Token10_QNAME, QNameAssertionType.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link QNameAssertionType }{@code >}}
     */
    @XmlElementDecl(namespace = "http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702", name = "WssX509Pkcs7Token10")
    public JAXBElement<QNameAssertionType> createWssX509Pkcs7Token10(QNameAssertionType value) {
        // Builds the PKCS7 version-10 marker; its version-11 form is createWssX509Pkcs7Token11.
        return new JAXBElement<>(_WssX509Pkcs7Token10_QNAME, QNameAssertionType.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link QNameAssertionType }{@code >}}
     */
    @XmlElementDecl(namespace = "http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702",
                    name = "WssX509PkiPathV1Token10")
    public JAXBElement<QNameAssertionType> createWssX509PkiPathV1Token10(QNameAssertionType value) {
        // Builds the PkiPathV1 version-10 marker.
        return new JAXBElement<>(_WssX509PkiPathV1Token10_QNAME, QNameAssertionType.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link QNameAssertionType }{@code >}}
     */
    @XmlElementDecl(namespace = "http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702", name = "WssX509V1Token11")
    public JAXBElement<QNameAssertionType> createWssX509V1Token11(QNameAssertionType value) {
        // Builds the V1 version-11 marker; no V1 version-10 marker is declared in this class.
        return new JAXBElement<>(_WssX509V1Token11_QNAME, QNameAssertionType.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link QNameAssertionType }{@code >}}
     */
    @XmlElementDecl(namespace = "http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702", name = "WssX509V3Token11")
    public JAXBElement<QNameAssertionType> createWssX509V3Token11(QNameAssertionType value) {
        // Builds the V3 version-11 marker, the counterpart of createWssX509V3Token10.
        return new JAXBElement<>(_WssX509V3Token11_QNAME, QNameAssertionType.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link QNameAssertionType }{@code >}}
     */
    @XmlElementDecl(namespace = "http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702", name = "WssX509Pkcs7Token11")
    public JAXBElement<QNameAssertionType> createWssX509Pkcs7Token11(QNameAssertionType value) {
        // Builds the PKCS7 version-11 marker.
        return new JAXBElement<>(_WssX509Pkcs7Token11_QNAME, QNameAssertionType.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link QNameAssertionType }{@code >}}
     */
    @XmlElementDecl(namespace = "http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702",
                    name = "WssX509PkiPathV1Token11")
    public JAXBElement<QNameAssertionType> createWssX509PkiPathV1Token11(QNameAssertionType value) {
        // Builds the PkiPathV1 version-11 marker.
        return new JAXBElement<>(_WssX509PkiPathV1Token11_QNAME, QNameAssertionType.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link TokenAssertionType }{@code >}}
     */
    @XmlElementDecl(namespace = "http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702", name = "KerberosToken")
    public JAXBElement<TokenAssertionType> createKerberosToken(TokenAssertionType value) {
        // Wraps TokenAssertionType as KerberosToken; the profile markers that usually sit inside
        // it are built by the next two methods.
        return new JAXBElement<>(_KerberosToken_QNAME, TokenAssertionType.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link QNameAssertionType }{@code >}}
     */
    @XmlElementDecl(namespace = "http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702",
                    name = "WssKerberosV5ApReqToken11")
    public JAXBElement<QNameAssertionType> createWssKerberosV5ApReqToken11(QNameAssertionType value) {
        // Builds the WssKerberosV5ApReqToken11 marker.
        return new JAXBElement<>(_WssKerberosV5ApReqToken11_QNAME, QNameAssertionType.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link QNameAssertionType }{@code >}}
     */
    @XmlElementDecl(namespace = "http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702",
                    name = "WssGssKerberosV5ApReqToken11")
    public JAXBElement<QNameAssertionType> createWssGssKerberosV5ApReqToken11(QNameAssertionType value) {
        // Builds the GSS variant; its local part differs from the previous one only by "Gss".
        return new JAXBElement<>(_WssGssKerberosV5ApReqToken11_QNAME, QNameAssertionType.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link SpnegoContextTokenType }{@code >}}
     */
    @XmlElementDecl(namespace = "http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702", name = "SpnegoContextToken")
    public JAXBElement<SpnegoContextTokenType> createSpnegoContextToken(SpnegoContextTokenType value) {
        // Sole wrapper for SpnegoContextTokenType in this factory.
        return new JAXBElement<>(_SpnegoContextToken_QNAME, SpnegoContextTokenType.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link QNameAssertionType }{@code >}}
     */
    @XmlElementDecl(namespace = "http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702", name = "MustNotSendCancel")
    public JAXBElement<QNameAssertionType> createMustNotSendCancel(QNameAssertionType value) {
        // The three MustNotSend markers share QNameAssertionType, so Cancel, Amend and Renew are
        // told apart only by name.
        return new JAXBElement<>(_MustNotSendCancel_QNAME, QNameAssertionType.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link QNameAssertionType }{@code >}}
     */
    @XmlElementDecl(namespace = "http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702", name = "MustNotSendAmend")
    public JAXBElement<QNameAssertionType> createMustNotSendAmend(QNameAssertionType value) {
        // Builds the MustNotSendAmend marker.
        return new JAXBElement<>(_MustNotSendAmend_QNAME, QNameAssertionType.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link QNameAssertionType }{@code >}}
     */
    @XmlElementDecl(namespace = "http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702", name = "MustNotSendRenew")
    public JAXBElement<QNameAssertionType> createMustNotSendRenew(QNameAssertionType value) {
        // Builds the MustNotSendRenew marker.
        return new JAXBElement<>(_MustNotSendRenew_QNAME, QNameAssertionType.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link TokenAssertionType }{@code >}}
     */
    @XmlElementDecl(namespace = "http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702", name = "SecurityContextToken")
    public JAXBElement<TokenAssertionType> createSecurityContextToken(TokenAssertionType value) {
        // Uses TokenAssertionType, unlike createSecureConversationToken, which needs its own
        // class.
        return new JAXBElement<>(_SecurityContextToken_QNAME, TokenAssertionType.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link QNameAssertionType }{@code >}}
     */
    @XmlElementDecl(namespace = "http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702",
                    name = "RequireExternalUriReference")
    public JAXBElement<QNameAssertionType> createRequireExternalUriReference(QNameAssertionType value) {
        // Builds the RequireExternalUriReference marker.
        return new JAXBElement<>(_RequireExternalUriReference_QNAME, QNameAssertionType.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link QNameAssertionType }{@code >}}
     */
    @XmlElementDecl(namespace = "http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702",
                    name = "SC13SecurityContextToken")
    public JAXBElement<QNameAssertionType> createSC13SecurityContextToken(QNameAssertionType value) {
        // A marker, not a token container: the value is a QNameAssertionType even though the name
        // ends in SecurityContextToken.
        return new JAXBElement<>(_SC13SecurityContextToken_QNAME, QNameAssertionType.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link SecureConversationTokenType }{@code >}}
     */
    @XmlElementDecl(namespace = "http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702",
                    name = "SecureConversationToken")
    public JAXBElement<SecureConversationTokenType> createSecureConversationToken(SecureConversationTokenType value) {
        // Sole wrapper for SecureConversationTokenType; BootstrapPolicy, built next, wraps
        // NestedPolicyType.
        return new JAXBElement<>(_SecureConversationToken_QNAME, SecureConversationTokenType.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link NestedPolicyType }{@code >}}
     */
    @XmlElementDecl(namespace = "http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702", name = "BootstrapPolicy")
    public JAXBElement<NestedPolicyType> createBootstrapPolicy(NestedPolicyType value) {
        // Wraps NestedPolicyType as BootstrapPolicy; passing the same value to
        // createAlgorithmSuite would give it a different meaning.
        return new JAXBElement<>(_BootstrapPolicy_QNAME, NestedPolicyType.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link TokenAssertionType }{@code >}}
     */
    @XmlElementDecl(namespace = "http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702", name = "SamlToken")
    public JAXBElement<TokenAssertionType> createSamlToken(TokenAssertionType value) {
        // Wraps TokenAssertionType as SamlToken; the SAML version markers are separate
        // QNameAssertionType elements.
        return new JAXBElement<>(_SamlToken_QNAME, TokenAssertionType.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link QNameAssertionType }{@code >}}
     */
    @XmlElementDecl(namespace = "http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702", name = "WssSamlV11Token10")
    public JAXBElement<QNameAssertionType> createWssSamlV11Token10(QNameAssertionType value) {
        // SAML version markers: V11 appears with Token10 and Token11, V20 only with Token11.
        return new JAXBElement<>(_WssSamlV11Token10_QNAME, QNameAssertionType.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link QNameAssertionType }{@code >}}
     */
    @XmlElementDecl(namespace = "http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702", name = "WssSamlV11Token11")
    public JAXBElement<QNameAssertionType> createWssSamlV11Token11(QNameAssertionType value) {
        // Builds the WssSamlV11Token11 marker.
        return new JAXBElement<>(_WssSamlV11Token11_QNAME, QNameAssertionType.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link QNameAssertionType }{@code >}}
     */
    @XmlElementDecl(namespace = "http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702", name = "WssSamlV20Token11")
    public JAXBElement<QNameAssertionType> createWssSamlV20Token11(QNameAssertionType value) {
        // Builds the WssSamlV20Token11 marker; no V20 version-10 marker exists in this class.
        return new JAXBElement<>(_WssSamlV20Token11_QNAME, QNameAssertionType.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link TokenAssertionType }{@code >}}
     */
    @XmlElementDecl(namespace = "http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702", name = "RelToken")
    public JAXBElement<TokenAssertionType> createRelToken(TokenAssertionType value) {
        // Wraps TokenAssertionType as RelToken.
        return new JAXBElement<>(_RelToken_QNAME, TokenAssertionType.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link QNameAssertionType }{@code >}}
     */
    @XmlElementDecl(namespace = "http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702", name = "WssRelV10Token10")
    public JAXBElement<QNameAssertionType> createWssRelV10Token10(QNameAssertionType value) {
        // Rel markers cover V10 and V20 in both Token10 and Token11 forms, four methods in all
        // from here.
        return new JAXBElement<>(_WssRelV10Token10_QNAME, QNameAssertionType.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link QNameAssertionType }{@code >}}
     */
    @XmlElementDecl(namespace = "http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702", name = "WssRelV20Token10")
    public JAXBElement<QNameAssertionType> createWssRelV20Token10(QNameAssertionType value) {
        // Builds the WssRelV20Token10 marker.
        return new JAXBElement<>(_WssRelV20Token10_QNAME, QNameAssertionType.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link QNameAssertionType }{@code >}}
     */
    @XmlElementDecl(namespace = "http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702", name = "WssRelV10Token11")
    public JAXBElement<QNameAssertionType> createWssRelV10Token11(QNameAssertionType value) {
        // Builds the WssRelV10Token11 marker.
        return new JAXBElement<>(_WssRelV10Token11_QNAME, QNameAssertionType.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link QNameAssertionType }{@code >}}
     */
    @XmlElementDecl(namespace = "http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702", name = "WssRelV20Token11")
    public JAXBElement<QNameAssertionType> createWssRelV20Token11(QNameAssertionType value) {
        // Builds the WssRelV20Token11 marker.
        return new JAXBElement<>(_WssRelV20Token11_QNAME, QNameAssertionType.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link TokenAssertionType }{@code >}}
     */
    @XmlElementDecl(namespace = "http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702", name = "HttpsToken")
    public JAXBElement<TokenAssertionType> createHttpsToken(TokenAssertionType value) {
        // Wraps TokenAssertionType as HttpsToken; the three HTTP markers follow.
        return new JAXBElement<>(_HttpsToken_QNAME, TokenAssertionType.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link QNameAssertionType }{@code >}}
     */
    @XmlElementDecl(namespace = "http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702",
                    name = "HttpBasicAuthentication")
    public JAXBElement<QNameAssertionType> createHttpBasicAuthentication(QNameAssertionType value) {
        // Builds the HttpBasicAuthentication marker.
        return new JAXBElement<>(_HttpBasicAuthentication_QNAME, QNameAssertionType.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link QNameAssertionType }{@code >}}
     */
    @XmlElementDecl(namespace = "http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702",
                    name = "HttpDigestAuthentication")
    public JAXBElement<QNameAssertionType> createHttpDigestAuthentication(QNameAssertionType value) {
        // Builds the HttpDigestAuthentication marker.
        return new JAXBElement<>(_HttpDigestAuthentication_QNAME, QNameAssertionType.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link QNameAssertionType }{@code >}}
     */
    @XmlElementDecl(namespace = "http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702",
                    name = "RequireClientCertificate")
    public JAXBElement<QNameAssertionType> createRequireClientCertificate(QNameAssertionType value) {
        // Builds the RequireClientCertificate marker.
        return new JAXBElement<>(_RequireClientCertificate_QNAME, QNameAssertionType.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link KeyValueTokenType }{@code >}}
     */
    @XmlElementDecl(namespace = "http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702", name = "KeyValueToken")
    public JAXBElement<KeyValueTokenType> createKeyValueToken(KeyValueTokenType value) {
        // Sole wrapper for KeyValueTokenType.
        return new JAXBElement<>(_KeyValueToken_QNAME, KeyValueTokenType.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link QNameAssertionType }{@code >}}
     */
    @XmlElementDecl(namespace = "http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702", name = "RsaKeyValue")
    public JAXBElement<QNameAssertionType> createRsaKeyValue(QNameAssertionType value) {
        // RsaKeyValue is a QNameAssertionType marker, not a KeyValueTokenType.
        return new JAXBElement<>(_RsaKeyValue_QNAME, QNameAssertionType.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link NestedPolicyType }{@code >}}
     */
    @XmlElementDecl(namespace = "http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702", name = "AlgorithmSuite")
    public JAXBElement<NestedPolicyType> createAlgorithmSuite(NestedPolicyType value) {
        // Wraps NestedPolicyType as AlgorithmSuite; the suite choice inside it is expressed by one
        // of the marker elements built below.
        return new JAXBElement<>(_AlgorithmSuite_QNAME, NestedPolicyType.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link QNameAssertionType }{@code >}}
     */
    @XmlElementDecl(namespace = "http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702", name = "Basic256")
    public JAXBElement<QNameAssertionType> createBasic256(QNameAssertionType value) {
        // Suite markers share QNameAssertionType; for example createBasic256 and createBasic128
        // yield values of one class whose names differ only in the key-size digits.
        return new JAXBElement<>(_Basic256_QNAME, QNameAssertionType.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link QNameAssertionType }{@code >}}
     */
    @XmlElementDecl(namespace = "http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702", name = "Basic192")
    public JAXBElement<QNameAssertionType> createBasic192(QNameAssertionType value) {
        // Builds the Basic192 suite marker.
        return new JAXBElement<>(_Basic192_QNAME, QNameAssertionType.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link QNameAssertionType }{@code >}}
     */
    @XmlElementDecl(namespace = "http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702", name = "Basic128")
    public JAXBElement<QNameAssertionType> createBasic128(QNameAssertionType value) {
        // Builds the Basic128 suite marker.
        return new JAXBElement<>(_Basic128_QNAME, QNameAssertionType.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link QNameAssertionType }{@code >}}
     */
    @XmlElementDecl(namespace = "http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702", name = "TripleDes")
    public JAXBElement<QNameAssertionType> createTripleDes(QNameAssertionType value) {
        // Builds the TripleDes suite marker.
        return new JAXBElement<>(_TripleDes_QNAME, QNameAssertionType.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link QNameAssertionType }{@code >}}
     */
    @XmlElementDecl(namespace = "http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702", name = "Basic256Rsa15")
    public JAXBElement<QNameAssertionType> createBasic256Rsa15(QNameAssertionType value) {
        // The Rsa15 suffix yields a separate element name; Basic256 and Basic256Rsa15 are not
        // aliases.
        return new JAXBElement<>(_Basic256Rsa15_QNAME, QNameAssertionType.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link QNameAssertionType }{@code >}}
     */
    @XmlElementDecl(namespace = "http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702", name = "Basic192Rsa15")
    public JAXBElement<QNameAssertionType> createBasic192Rsa15(QNameAssertionType value) {
        // Builds the Basic192Rsa15 marker.
        return new JAXBElement<>(_Basic192Rsa15_QNAME, QNameAssertionType.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link QNameAssertionType }{@code >}}
     */
    @XmlElementDecl(namespace = "http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702", name = "Basic128Rsa15")
    public JAXBElement<QNameAssertionType> createBasic128Rsa15(QNameAssertionType value) {
        // Builds the Basic128Rsa15 marker.
        return new JAXBElement<>(_Basic128Rsa15_QNAME, QNameAssertionType.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link QNameAssertionType }{@code >}}
     */
    @XmlElementDecl(namespace = "http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702", name = "TripleDesRsa15")
    public JAXBElement<QNameAssertionType> createTripleDesRsa15(QNameAssertionType value) {
        // Builds the TripleDesRsa15 marker.
        return new JAXBElement<>(_TripleDesRsa15_QNAME, QNameAssertionType.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link QNameAssertionType }{@code >}}
     */
    @XmlElementDecl(namespace = "http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702", name = "Basic256Sha256")
    public JAXBElement<QNameAssertionType> createBasic256Sha256(QNameAssertionType value) {
        // The Sha256 suffix makes another distinct element; Basic256Sha256 differs from Basic256.
        return new JAXBElement<>(_Basic256Sha256_QNAME, QNameAssertionType.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link QNameAssertionType }{@code >}}
     */
    @XmlElementDecl(namespace = "http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702", name = "Basic192Sha256")
    public JAXBElement<QNameAssertionType> createBasic192Sha256(QNameAssertionType value) {
        // Builds the Basic192Sha256 marker.
        return new JAXBElement<>(_Basic192Sha256_QNAME, QNameAssertionType.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link QNameAssertionType }{@code >}}
     */
    @XmlElementDecl(namespace = "http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702", name = "Basic128Sha256")
    public JAXBElement<QNameAssertionType> createBasic128Sha256(QNameAssertionType value) {
        // Builds the Basic128Sha256 marker.
        return new JAXBElement<>(_Basic128Sha256_QNAME, QNameAssertionType.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link QNameAssertionType }{@code >}}
     */
    @XmlElementDecl(namespace = "http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702", name = "TripleDesSha256")
    public JAXBElement<QNameAssertionType> createTripleDesSha256(QNameAssertionType value) {
        // Builds the TripleDesSha256 marker.
        return new JAXBElement<>(_TripleDesSha256_QNAME, QNameAssertionType.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link QNameAssertionType }{@code >}}
     */
    @XmlElementDecl(namespace = "http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702", name = "Basic256Sha256Rsa15")
    public JAXBElement<QNameAssertionType> createBasic256Sha256Rsa15(QNameAssertionType value) {
        // Combines both suffixes into one more distinct name, Basic256Sha256Rsa15.
        return new JAXBElement<>(_Basic256Sha256Rsa15_QNAME, QNameAssertionType.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link QNameAssertionType }{@code >}}
     */
    @XmlElementDecl(namespace = "http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702", name = "Basic192Sha256Rsa15")
    public JAXBElement<QNameAssertionType> createBasic192Sha256Rsa15(QNameAssertionType value) {
        // Builds the Basic192Sha256Rsa15 marker.
        return new JAXBElement<>(_Basic192Sha256Rsa15_QNAME, QNameAssertionType.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link QNameAssertionType }{@code >}}
     */
    @XmlElementDecl(namespace = "http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702", name = "Basic128Sha256Rsa15")
    public JAXBElement<QNameAssertionType> createBasic128Sha256Rsa15(QNameAssertionType value) {
        // Builds the Basic128Sha256Rsa15 marker.
        return new JAXBElement<>(_Basic128Sha256Rsa15_QNAME, QNameAssertionType.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link QNameAssertionType }{@code >}}
     */
    @XmlElementDecl(namespace = "http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702", name = "TripleDesSha256Rsa15")
    public JAXBElement<QNameAssertionType> createTripleDesSha256Rsa15(QNameAssertionType value) {
        // Builds the TripleDesSha256Rsa15 marker, the last suite name declared here.
        return new JAXBElement<>(_TripleDesSha256Rsa15_QNAME, QNameAssertionType.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link QNameAssertionType }{@code >}}
     */
    @XmlElementDecl(namespace = "http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702", name = "InclusiveC14N")
    public JAXBElement<QNameAssertionType> createInclusiveC14N(QNameAssertionType value) {
        // Builds the InclusiveC14N marker.
        return new JAXBElement<>(_InclusiveC14N_QNAME, QNameAssertionType.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link QNameAssertionType }{@code >}}
     */
    @XmlElementDecl(namespace = "http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702", name = "SOAPNormalization10")
    public JAXBElement<QNameAssertionType> createSOAPNormalization10(QNameAssertionType value) {
        // Builds the SOAPNormalization10 marker.
        return new JAXBElement<>(_SOAPNormalization10_QNAME, QNameAssertionType.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link QNameAssertionType }{@code >}}
     */
    @XmlElementDecl(namespace = "http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702", name = "STRTransform10")
    public JAXBElement<QNameAssertionType> createSTRTransform10(QNameAssertionType value) {
        // Builds the STRTransform10 marker.
        return new JAXBElement<>(_STRTransform10_QNAME, QNameAssertionType.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link QNameAssertionType }{@code >}}
     */
    @XmlElementDecl(namespace = "http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702", name = "XPath10")
    public JAXBElement<QNameAssertionType> createXPath10(QNameAssertionType value) {
        // Builds the XPath10 marker; XPathFilter20 and AbsXPath are separate names.
        return new JAXBElement<>(_XPath10_QNAME, QNameAssertionType.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link QNameAssertionType }{@code >}}
     */
    @XmlElementDecl(namespace = "http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702", name = "XPathFilter20")
    public JAXBElement<QNameAssertionType> createXPathFilter20(QNameAssertionType value) {
        // Builds the XPathFilter20 marker.
        return new JAXBElement<>(_XPathFilter20_QNAME, QNameAssertionType.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link QNameAssertionType }{@code >}}
     */
    @XmlElementDecl(namespace = "http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702", name = "AbsXPath")
    public JAXBElement<QNameAssertionType> createAbsXPath(QNameAssertionType value) {
        // Builds the AbsXPath marker.
        return new JAXBElement<>(_AbsXPath_QNAME, QNameAssertionType.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link NestedPolicyType }{@code >}}
     */
    @XmlElementDecl(namespace = "http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702", name = "Layout")
    public JAXBElement<NestedPolicyType> createLayout(NestedPolicyType value) {
        // Wraps NestedPolicyType as Layout; the layout choice inside is one of the four markers
        // built next.
        return new JAXBElement<>(_Layout_QNAME, NestedPolicyType.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link QNameAssertionType }{@code >}}
     */
    @XmlElementDecl(namespace = "http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702", name = "Strict")
    public JAXBElement<QNameAssertionType> createStrict(QNameAssertionType value) {
        // Builds the Strict layout marker.
        return new JAXBElement<>(_Strict_QNAME, QNameAssertionType.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link QNameAssertionType }{@code >}}
     */
    @XmlElementDecl(namespace = "http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702", name = "Lax")
    public JAXBElement<QNameAssertionType> createLax(QNameAssertionType value) {
        // Builds the Lax layout marker.
        return new JAXBElement<>(_Lax_QNAME, QNameAssertionType.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link QNameAssertionType }{@code >}}
     */
    @XmlElementDecl(namespace = "http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702", name = "LaxTsFirst")
    public JAXBElement<QNameAssertionType> createLaxTsFirst(QNameAssertionType value) {
        // Builds the LaxTsFirst marker.
        return new JAXBElement<>(_LaxTsFirst_QNAME, QNameAssertionType.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link QNameAssertionType }{@code >}}
     */
    @XmlElementDecl(namespace = "http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702", name = "LaxTsLast")
    public JAXBElement<QNameAssertionType> createLaxTsLast(QNameAssertionType value) {
        // Builds the LaxTsLast marker.
        return new JAXBElement<>(_LaxTsLast_QNAME, QNameAssertionType.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link NestedPolicyType }{@code >}}
     */
    @XmlElementDecl(namespace = "http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702", name = "TransportBinding")
    public JAXBElement<NestedPolicyType> createTransportBinding(NestedPolicyType value) {
        // TransportBinding, SymmetricBinding and AsymmetricBinding all produce JAXBElement of
        // NestedPolicyType, so the compiler cannot catch a call to the wrong one.
        return new JAXBElement<>(_TransportBinding_QNAME, NestedPolicyType.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link NestedPolicyType }{@code >}}
     */
    @XmlElementDecl(namespace = "http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702", name = "TransportToken")
    public JAXBElement<NestedPolicyType> createTransportToken(NestedPolicyType value) {
        // Wraps NestedPolicyType as TransportToken.
        return new JAXBElement<>(_TransportToken_QNAME, NestedPolicyType.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link QNameAssertionType }{@code >}}
     */
    @XmlElementDecl(namespace = "http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702", name = "IncludeTimestamp")
    public JAXBElement<QNameAssertionType> createIncludeTimestamp(QNameAssertionType value) {
        // IncludeTimestamp is a QNameAssertionType marker.
        return new JAXBElement<>(_IncludeTimestamp_QNAME, QNameAssertionType.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link NestedPolicyType }{@code >}}
     */
    @XmlElementDecl(namespace = "http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702", name = "SymmetricBinding")
    public JAXBElement<NestedPolicyType> createSymmetricBinding(NestedPolicyType value) {
        // Wraps NestedPolicyType as SymmetricBinding.
        return new JAXBElement<>(_SymmetricBinding_QNAME, NestedPolicyType.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link NestedPolicyType }{@code >}}
     */
    @XmlElementDecl(namespace = "http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702", name = "EncryptionToken")
    public JAXBElement<NestedPolicyType> createEncryptionToken(NestedPolicyType value) {
        // EncryptionToken and SignatureToken share NestedPolicyType; only the QName gives the
        // role.
        return new JAXBElement<>(_EncryptionToken_QNAME, NestedPolicyType.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link NestedPolicyType }{@code >}}
     */
    @XmlElementDecl(namespace = "http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702", name = "SignatureToken")
    public JAXBElement<NestedPolicyType> createSignatureToken(NestedPolicyType value) {
        // Wraps NestedPolicyType as SignatureToken.
        return new JAXBElement<>(_SignatureToken_QNAME, NestedPolicyType.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link NestedPolicyType }{@code >}}
     */
    @XmlElementDecl(namespace = "http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702", name = "ProtectionToken")
    public JAXBElement<NestedPolicyType> createProtectionToken(NestedPolicyType value) {
        // Wraps NestedPolicyType as ProtectionToken.
        return new JAXBElement<>(_ProtectionToken_QNAME, NestedPolicyType.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link QNameAssertionType }{@code >}}
     */
    @XmlElementDecl(namespace = "http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702",
                    name = "EncryptBeforeSigning")
    public JAXBElement<QNameAssertionType> createEncryptBeforeSigning(QNameAssertionType value) {
        // Builds the EncryptBeforeSigning marker.
        return new JAXBElement<>(_EncryptBeforeSigning_QNAME, QNameAssertionType.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link QNameAssertionType }{@code >}}
     */
    @XmlElementDecl(namespace = "http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702", name = "EncryptSignature")
    public JAXBElement<QNameAssertionType> createEncryptSignature(QNameAssertionType value) {
        // Builds the EncryptSignature marker.
        return new JAXBElement<>(_EncryptSignature_QNAME, QNameAssertionType.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link QNameAssertionType }{@code >}}
     */
    @XmlElementDecl(namespace = "http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702", name = "ProtectTokens")
    public JAXBElement<QNameAssertionType> createProtectTokens(QNameAssertionType value) {
        // Builds the ProtectTokens marker.
        return new JAXBElement<>(_ProtectTokens_QNAME, QNameAssertionType.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link QNameAssertionType }{@code >}}
     */
    @XmlElementDecl(namespace = "http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702",
                    name = "OnlySignEntireHeadersAndBody")
    public JAXBElement<QNameAssertionType> createOnlySignEntireHeadersAndBody(QNameAssertionType value) {
        // Builds the OnlySignEntireHeadersAndBody marker.
        return new JAXBElement<>(_OnlySignEntireHeadersAndBody_QNAME, QNameAssertionType.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link NestedPolicyType }{@code >}}
     */
    @XmlElementDecl(namespace = "http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702", name = "AsymmetricBinding")
    public JAXBElement<NestedPolicyType> createAsymmetricBinding(NestedPolicyType value) {
        // Wraps NestedPolicyType as AsymmetricBinding.
        return new JAXBElement<>(_AsymmetricBinding_QNAME, NestedPolicyType.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link NestedPolicyType }{@code >}}
     */
    @XmlElementDecl(namespace = "http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702", name = "InitiatorToken")
    public JAXBElement<NestedPolicyType> createInitiatorToken(NestedPolicyType value) {
        // The six Initiator and Recipient methods from here share NestedPolicyType; the role, and
        // signature against encryption, come from the QName.
        return new JAXBElement<>(_InitiatorToken_QNAME, NestedPolicyType.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link NestedPolicyType }{@code >}}
     */
    @XmlElementDecl(namespace = "http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702", name = "InitiatorSignatureToken")
    public JAXBElement<NestedPolicyType> createInitiatorSignatureToken(NestedPolicyType value) {
        // Wraps NestedPolicyType as InitiatorSignatureToken.
        return new JAXBElement<>(_InitiatorSignatureToken_QNAME, NestedPolicyType.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link NestedPolicyType }{@code >}}
     */
    @XmlElementDecl(namespace = "http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702", name = "InitiatorEncryptionToken")
    public JAXBElement<NestedPolicyType> createInitiatorEncryptionToken(NestedPolicyType value) {
        // Wraps NestedPolicyType as InitiatorEncryptionToken.
        return new JAXBElement<>(_InitiatorEncryptionToken_QNAME, NestedPolicyType.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link NestedPolicyType }{@code >}}
     */
    @XmlElementDecl(namespace = "http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702", name = "RecipientToken")
    public JAXBElement<NestedPolicyType> createRecipientToken(NestedPolicyType value) {
        // Wraps NestedPolicyType as RecipientToken.
        return new JAXBElement<>(_RecipientToken_QNAME, NestedPolicyType.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link NestedPolicyType }{@code >}}
     */
    @XmlElementDecl(namespace = "http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702", name = "RecipientSignatureToken")
    public JAXBElement<NestedPolicyType> createRecipientSignatureToken(NestedPolicyType value) {
        // Wraps NestedPolicyType as RecipientSignatureToken.
        return new JAXBElement<>(_RecipientSignatureToken_QNAME, NestedPolicyType.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link NestedPolicyType }{@code >}}
     */
    @XmlElementDecl(namespace = "http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702", name = "RecipientEncryptionToken")
    public JAXBElement<NestedPolicyType> createRecipientEncryptionToken(NestedPolicyType value) {
        // Wraps NestedPolicyType as RecipientEncryptionToken.
        return new JAXBElement<>(_RecipientEncryptionToken_QNAME, NestedPolicyType.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link NestedPolicyType }{@code >}}
     */
    @XmlElementDecl(namespace = "http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702", name = "SupportingTokens")
    public JAXBElement<NestedPolicyType> createSupportingTokens(NestedPolicyType value) {
        // The supporting-token methods from here all return JAXBElement of NestedPolicyType; the
        // Signed, Endorsing and Encrypted prefixes exist only in the QName.
        return new JAXBElement<>(_SupportingTokens_QNAME, NestedPolicyType.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link NestedPolicyType }{@code >}}
     */
    @XmlElementDecl(namespace = "http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702", name = "SignedSupportingTokens")
    public JAXBElement<NestedPolicyType> createSignedSupportingTokens(NestedPolicyType value) {
        // Wraps NestedPolicyType as SignedSupportingTokens.
        return new JAXBElement<>(_SignedSupportingTokens_QNAME, NestedPolicyType.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link NestedPolicyType }{@code >}}
     */
    @XmlElementDecl(namespace = "http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702", name = "EndorsingSupportingTokens")
    public JAXBElement<NestedPolicyType> createEndorsingSupportingTokens(NestedPolicyType value) {
        // Wraps NestedPolicyType as EndorsingSupportingTokens.
        return new JAXBElement<>(_EndorsingSupportingTokens_QNAME, NestedPolicyType.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link NestedPolicyType }{@code >}}
     */
    @XmlElementDecl(namespace = "http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702", name = "SignedEndorsingSupportingTokens")
    public JAXBElement<NestedPolicyType> createSignedEndorsingSupportingTokens(NestedPolicyType value) {
        // Wraps NestedPolicyType as SignedEndorsingSupportingTokens.
        return new JAXBElement<>(_SignedEndorsingSupportingTokens_QNAME, NestedPolicyType.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link NestedPolicyType }{@code >}}
     */
    @XmlElementDecl(namespace = "http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702", name = "SignedEncryptedSupportingTokens")
    public JAXBElement<NestedPolicyType> createSignedEncryptedSupportingTokens(NestedPolicyType value) {
        // Wraps NestedPolicyType as SignedEncryptedSupportingTokens.
        return new JAXBElement<>(_SignedEncryptedSupportingTokens_QNAME, NestedPolicyType.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link NestedPolicyType }{@code >}}
     */
    @XmlElementDecl(namespace = "http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702", name = "EncryptedSupportingTokens")
    public JAXBElement<NestedPolicyType> createEncryptedSupportingTokens(NestedPolicyType value) {
        // Wraps NestedPolicyType as EncryptedSupportingTokens.
        return new JAXBElement<>(_EncryptedSupportingTokens_QNAME, NestedPolicyType.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link NestedPolicyType }{@code >}}
     */
    @XmlElementDecl(namespace = "http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702", name = "EndorsingEncryptedSupportingTokens")
    public JAXBElement<NestedPolicyType> createEndorsingEncryptedSupportingTokens(NestedPolicyType value) {
        // Wraps NestedPolicyType as EndorsingEncryptedSupportingTokens.
        return new JAXBElement<>(_EndorsingEncryptedSupportingTokens_QNAME, NestedPolicyType.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link NestedPolicyType }{@code >}}
     */
    @XmlElementDecl(namespace = "http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702", name = "SignedEndorsingEncryptedSupportingTokens")
    public JAXBElement<NestedPolicyType> createSignedEndorsingEncryptedSupportingTokens(NestedPolicyType value) {
        // The argument list wraps onto a second line only for width; the call still passes name,
        // declared type, null scope and value in that order.
        return new JAXBElement<>(_SignedEndorsingEncryptedSupportingTokens_QNAME, NestedPolicyType.class, null,
                                 value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link NestedPolicyType }{@code >}}
     */
    @XmlElementDecl(namespace = "http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702", name = "Wss10")
    public JAXBElement<NestedPolicyType> createWss10(NestedPolicyType value) {
        // Wraps NestedPolicyType as Wss10; the MustSupportRef markers built next go inside it.
        return new JAXBElement<>(_Wss10_QNAME, NestedPolicyType.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link QNameAssertionType }{@code >}}
     */
    @XmlElementDecl(namespace = "http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702", name = "MustSupportRefKeyIdentifier")
    public JAXBElement<QNameAssertionType> createMustSupportRefKeyIdentifier(QNameAssertionType value) {
        // Builds the MustSupportRefKeyIdentifier marker.
        return new JAXBElement<>(_MustSupportRefKeyIdentifier_QNAME, QNameAssertionType.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link QNameAssertionType }{@code >}}
     */
    @XmlElementDecl(namespace = "http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702", name = "MustSupportRefIssuerSerial")
    public JAXBElement<QNameAssertionType> createMustSupportRefIssuerSerial(QNameAssertionType value) {
        // Builds the MustSupportRefIssuerSerial marker.
        return new JAXBElement<>(_MustSupportRefIssuerSerial_QNAME, QNameAssertionType.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link QNameAssertionType }{@code >}}
     */
    @XmlElementDecl(namespace = "http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702", name = "MustSupportRefExternalURI")
    public JAXBElement<QNameAssertionType> createMustSupportRefExternalURI(QNameAssertionType value) {
        // Builds the MustSupportRefExternalURI marker.
        return new JAXBElement<>(_MustSupportRefExternalURI_QNAME, QNameAssertionType.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link QNameAssertionType }{@code >}}
     */
    @XmlElementDecl(namespace = "http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702", name = "MustSupportRefEmbeddedToken")
    public JAXBElement<QNameAssertionType> createMustSupportRefEmbeddedToken(QNameAssertionType value) {
        // Builds the MustSupportRefEmbeddedToken marker.
        return new JAXBElement<>(_MustSupportRefEmbeddedToken_QNAME, QNameAssertionType.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link NestedPolicyType }{@code >}}
     */
    @XmlElementDecl(namespace = "http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702", name = "Wss11")
    public JAXBElement<NestedPolicyType> createWss11(NestedPolicyType value) {
        // Wraps NestedPolicyType as Wss11, a separate element from Wss10 despite the shared class.
        return new JAXBElement<>(_Wss11_QNAME, NestedPolicyType.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link QNameAssertionType }{@code >}}
     */
    @XmlElementDecl(namespace = "http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702", name = "MustSupportRefThumbprint")
    public JAXBElement<QNameAssertionType> createMustSupportRefThumbprint(QNameAssertionType value) {
        // Builds the MustSupportRefThumbprint marker.
        return new JAXBElement<>(_MustSupportRefThumbprint_QNAME, QNameAssertionType.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link QNameAssertionType }{@code >}}
     */
    @XmlElementDecl(namespace = "http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702", name = "MustSupportRefEncryptedKey")
    public JAXBElement<QNameAssertionType> createMustSupportRefEncryptedKey(QNameAssertionType value) {
        // Builds the MustSupportRefEncryptedKey marker.
        return new JAXBElement<>(_MustSupportRefEncryptedKey_QNAME, QNameAssertionType.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link QNameAssertionType }{@code >}}
     */
    @XmlElementDecl(namespace = "http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702",
                    name = "RequireSignatureConfirmation")
    public JAXBElement<QNameAssertionType> createRequireSignatureConfirmation(QNameAssertionType value) {
        // Builds the RequireSignatureConfirmation marker.
        return new JAXBElement<>(_RequireSignatureConfirmation_QNAME, QNameAssertionType.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link NestedPolicyType }{@code >}}
     */
    @XmlElementDecl(namespace = "http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702", name = "Trust13")
    public JAXBElement<NestedPolicyType> createTrust13(NestedPolicyType value) {
        // Wraps NestedPolicyType as Trust13; the challenge, entropy and token markers built next
        // go inside it.
        return new JAXBElement<>(_Trust13_QNAME, NestedPolicyType.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link QNameAssertionType }{@code >}}
     */
    @XmlElementDecl(namespace = "http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702",
                    name = "MustSupportClientChallenge")
    public JAXBElement<QNameAssertionType> createMustSupportClientChallenge(QNameAssertionType value) {
        // Builds the MustSupportClientChallenge marker.
        return new JAXBElement<>(_MustSupportClientChallenge_QNAME, QNameAssertionType.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link QNameAssertionType }{@code >}}
     */
    @XmlElementDecl(namespace = "http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702",
                    name = "MustSupportServerChallenge")
    public JAXBElement<QNameAssertionType> createMustSupportServerChallenge(QNameAssertionType value) {
        // Builds the MustSupportServerChallenge marker.
        return new JAXBElement<>(_MustSupportServerChallenge_QNAME, QNameAssertionType.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link QNameAssertionType }{@code >}}
     */
    @XmlElementDecl(namespace = "http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702",
                    name = "RequireClientEntropy")
    public JAXBElement<QNameAssertionType> createRequireClientEntropy(QNameAssertionType value) {
        // Builds the RequireClientEntropy marker.
        return new JAXBElement<>(_RequireClientEntropy_QNAME, QNameAssertionType.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link QNameAssertionType }{@code >}}
     */
    @XmlElementDecl(namespace = "http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702",
                    name = "RequireServerEntropy")
    public JAXBElement<QNameAssertionType> createRequireServerEntropy(QNameAssertionType value) {
        // Builds the RequireServerEntropy marker.
        return new JAXBElement<>(_RequireServerEntropy_QNAME, QNameAssertionType.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link QNameAssertionType }{@code >}}
     */
    @XmlElementDecl(namespace = "http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702",
                    name = "MustSupportIssuedTokens")
    public JAXBElement<QNameAssertionType> createMustSupportIssuedTokens(QNameAssertionType value) {
        // Builds the MustSupportIssuedTokens marker.
        return new JAXBElement<>(_MustSupportIssuedTokens_QNAME, QNameAssertionType.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link QNameAssertionType }{@code >}}
     */
    @XmlElementDecl(namespace = "http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702",
                    name = "RequireRequestSecurityTokenCollection")
    public JAXBElement<QNameAssertionType> createRequireRequestSecurityTokenCollection(QNameAssertionType value) {
        // Builds the RequireRequestSecurityTokenCollection marker.
        return new JAXBElement<>(_RequireRequestSecurityTokenCollection_QNAME, QNameAssertionType.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link QNameAssertionType }{@code >}}
     */
    @XmlElementDecl(namespace = "http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702",
                    name = "RequireAppiesTo")
    public JAXBElement<QNameAssertionType> createRequireAppiesTo(QNameAssertionType value) {
        // Uses the local part "RequireAppiesTo" exactly as the constant and annotation spell it; a
        // reader looking this element up by name must use the same spelling.
        return new JAXBElement<>(_RequireAppiesTo_QNAME, QNameAssertionType.class, null, value);
    }

}
