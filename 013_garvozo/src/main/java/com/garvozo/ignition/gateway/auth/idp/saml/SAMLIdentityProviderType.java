/*
 * Plugs SAML 2.0 in as an identity provider type. It supplies the settings class, JSON schema and
 * Gson hooks, plus a default user mapping that reads the assertion Subject NameID. create turns
 * stored settings into a SAMLIdentityProvider from three parts: a request factory chosen by the
 * SSO binding, a layered response parser with optional signature checks against a trust-list
 * manager, and a response factory chosen by the ACS binding. parseState pulls the RelayState out
 * of an incoming SAML response, read from the body when there is one and from the URI otherwise.
 * importProviderMetadata, also reached through parseMetadata, turns IdP metadata XML into a new
 * config by picking an SSO endpoint and collecting signing certificates and keys. Both XML paths
 * get their DocumentBuilder from createSafeDocumentBuilder.
 */
package com.garvozo.ignition.gateway.auth.idp.saml;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMultimap;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.auth.http.HttpRequest;
import com.garvozo.ignition.gateway.auth.idp.AbstractIdentityProviderType;
import com.garvozo.ignition.gateway.auth.idp.GsonIdentityProviderSettingsUpgrader;
import com.garvozo.ignition.gateway.auth.idp.IdentityProviderConfig;
import com.garvozo.ignition.gateway.auth.idp.IdentityProviderContext;
import com.garvozo.ignition.gateway.auth.idp.IdentityProviderSettingsUpgrader;
import com.garvozo.ignition.gateway.auth.idp.IdentityProviderTypeException;
import com.garvozo.ignition.gateway.auth.idp.IdentityProviderUpgradeContext;
import com.garvozo.ignition.gateway.auth.mapper.attr.AttributeMapperConfig;
import com.garvozo.ignition.gateway.auth.mapper.attr.direct.DirectAttributeMapperConfig;
import com.garvozo.ignition.gateway.auth.mapper.attr.user.UserAttributeMapperConfig;
import com.garvozo.ignition.gateway.auth.saml.SAMLKeyType;
import com.garvozo.ignition.gateway.auth.saml.SAMLNameIDFormat;
import com.garvozo.ignition.gateway.auth.saml.SAMLRoutes;
import com.garvozo.ignition.gateway.auth.saml.XPathWrapper;
import com.garvozo.ignition.gateway.auth.saml.binding.SAMLBinding;
import com.garvozo.ignition.gateway.auth.saml.binding.http.SAMLHttpFactoryWrapper;
import com.garvozo.ignition.gateway.auth.saml.binding.http.request.AbstractSAMLHttpRequestFactory;
import com.garvozo.ignition.gateway.auth.saml.binding.http.request.SAMLHttpPostRequestFactory;
import com.garvozo.ignition.gateway.auth.saml.binding.http.request.SAMLHttpRedirectRequestFactory;
import com.garvozo.ignition.gateway.auth.saml.binding.http.request.SAMLHttpRequestFactory;
import com.garvozo.ignition.gateway.auth.saml.binding.http.response.AbstractSAMLHttpResponseFactory;
import com.garvozo.ignition.gateway.auth.saml.binding.http.response.SAMLHttpPostResponseFactory;
import com.garvozo.ignition.gateway.auth.saml.binding.http.response.SAMLHttpRedirectResponseFactory;
import com.garvozo.ignition.gateway.auth.saml.binding.http.response.SAMLHttpResponseFactory;
import com.garvozo.ignition.gateway.auth.saml.binding.message.SAMLResponseHttpBindingMessage;
import com.garvozo.ignition.gateway.auth.saml.metadata.EndpointType;
import com.garvozo.ignition.gateway.auth.saml.metadata.EntitiesDescriptorType;
import com.garvozo.ignition.gateway.auth.saml.metadata.EntityDescriptorType;
import com.garvozo.ignition.gateway.auth.saml.metadata.IDPSSODescriptorType;
import com.garvozo.ignition.gateway.auth.saml.namespace.SAMLNameSpace;
import com.garvozo.ignition.gateway.auth.saml.namespace.SAMLNameSpaceHelper;
import com.garvozo.ignition.gateway.auth.saml.namespace.SAMLNamespaceContext;
import com.garvozo.ignition.gateway.auth.saml.parsing.IdTaggingSAMLDocumentParserDecorator;
import com.garvozo.ignition.gateway.auth.saml.parsing.SAMLDocumentParser;
import com.garvozo.ignition.gateway.auth.saml.parsing.SAMLDocumentParserImpl;
import com.garvozo.ignition.gateway.auth.saml.parsing.SchemaValidatingSAMLDocumentParser;
import com.garvozo.ignition.gateway.auth.saml.parsing.SignatureValidatingSAMLDocumentParserDecorator;
import com.garvozo.ignition.gateway.auth.saml.protocol.ResponseType;
import com.garvozo.ignition.gateway.auth.saml.serialization.SAMLDeserializer;
import com.garvozo.ignition.gateway.auth.saml.serialization.SAMLDeserializer.DeserializedObjectWrapper;
import com.garvozo.ignition.gateway.auth.saml.serialization.SAMLDeserializerException;
import com.garvozo.ignition.gateway.auth.saml.serialization.SAMLDeserializerImpl;
import com.garvozo.ignition.gateway.auth.saml.serialization.SAMLSerializer;
import com.garvozo.ignition.gateway.auth.saml.serialization.SAMLSerializerImpl;
import com.garvozo.ignition.gateway.auth.saml.trust.ImmutableSAMLTrustListsManager;
import com.garvozo.ignition.gateway.auth.saml.trust.RemoteSAMLTrustListsManager;
import com.garvozo.ignition.gateway.auth.saml.trust.SAMLTrustLists;
import com.garvozo.ignition.gateway.auth.saml.trust.SAMLTrustListsManager;
import com.garvozo.ignition.gateway.auth.saml.trust.XMLSignatureWrapper;
import com.garvozo.ignition.gateway.config.ExtensionPointConfig;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;

import java.io.IOException;
import java.io.Reader;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.Key;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.time.InstantSource;
import java.util.List;
import java.util.Optional;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.validation.Schema;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.xml.security.exceptions.XMLSecurityException;
import org.apache.xml.security.keys.KeyInfo;
import org.apache.xml.security.keys.content.KeyValue;
import org.apache.xml.security.keys.content.X509Data;
import org.apache.xml.security.keys.content.x509.XMLX509Certificate;
import org.apache.xml.security.signature.XMLSignature;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class SAMLIdentityProviderType extends AbstractIdentityProviderType<SAMLIdentityProviderConfig> {

    /**
     * Type identifier handed to the superclass constructor together with the two display keys
     * below.
     */
    public static final String ID = "saml";

    /**
     * Lookup keys for the display name and description, not literal text; both go to the
     * superclass constructor.
     */
    private static final String NAME_KEY = "IdentityProviderTypes.SAML.Display";
    private static final String DESCRIPTION_KEY = "IdentityProviderTypes.SAML.Description";

    /**
     * XPath over a parsed SAML Response that selects the text of Assertion/Subject/NameID; the
     * default attribute mapper below is built on it, so both user id and user name come from this
     * node.
     */
    public static final String SUBJECT_NAME_ID_XPATH = "/saml2p:Response/saml2:Assertion/saml2:Subject/saml2:NameID/text()";

    /**
     * Metadata rooted at an EntitiesDescriptor; only direct EntityDescriptor children match, the
     * same entries the import counts, so nested EntitiesDescriptor groups add no keys.
     */
    private static final String METADATA_MULTI_ENTITY_KEY_INFO_XPATH = "/md:EntitiesDescriptor/md:EntityDescriptor/md:IDPSSODescriptor/md:KeyDescriptor/ds:KeyInfo";
    /**
     * Metadata rooted at a bare EntityDescriptor; importProviderMetadata picks this or the one
     * above by the same test that picks the deserialization class, so the XPath root matches the
     * document root.
     */
    private static final String METADATA_SINGLE_ENTITY_KEY_INFO_XPATH = "/md:EntityDescriptor/md:IDPSSODescriptor/md:KeyDescriptor/ds:KeyInfo";

    /**
     * Used only for debug messages when metadata entries are skipped during import.
     */
    private static final LoggerEx LOG = LoggerEx.newBuilder().build("gateway.SAMLIdentityProviderType");

    /**
     * Namespaces for protocol messages; its JAXB context and schema serve create, both for
     * outgoing requests and for parsing responses.
     */
    public static final SAMLNameSpaceHelper SAML_PROTOCOL_HELPER = SAMLNameSpaceHelper.getOrCreate(SAMLNameSpace.XML_SIG, SAMLNameSpace.XML_ENC, SAMLNameSpace.ASSERTION, SAMLNameSpace.PROTOCOL);
    /**
     * Same namespaces as above plus metadata and WS-Fed, so metadata documents can be validated
     * and bound; used only by deserialize.
     */
    public static final SAMLNameSpaceHelper SAML_METADATA_HELPER = SAMLNameSpaceHelper.getOrCreate(SAMLNameSpace.XML_SIG, SAMLNameSpace.XML_ENC, SAMLNameSpace.ASSERTION, SAMLNameSpace.PROTOCOL, SAMLNameSpace.METADATA, SAMLNameSpace.WS_FED);

    /**
     * Built once in the static block and returned by defaultUserAttributeMapperConfig, so every
     * caller gets the same instance.
     */
    private static final UserAttributeMapperConfig DEFAULT_USER_ATTRIBUTE_MAPPER_CONFIG;
    static {
        // One "direct" mapper config on the NameID XPath is reused for both slots; a response
        // whose NameID text is "user1" yields id "user1" and user name "user1".
        AttributeMapperConfig subjectNameIdAttributeMapperConfig = new AttributeMapperConfig("direct", new DirectAttributeMapperConfig(SUBJECT_NAME_ID_XPATH).toJsonTree());
        DEFAULT_USER_ATTRIBUTE_MAPPER_CONFIG = UserAttributeMapperConfig.builder()
            .setId(subjectNameIdAttributeMapperConfig)
            .setUserName(subjectNameIdAttributeMapperConfig)
            .build();
    }

    public SAMLIdentityProviderType() {
        super(ID, NAME_KEY, DESCRIPTION_KEY);
    }

    /**
     * Reports the class that stored settings for this type bind to; it is always present.
     */
    public Optional<Class<SAMLIdentityProviderConfig>> settingsType() {
        return Optional.of(SAMLIdentityProviderConfig.class);
    }

    @Override
    public Optional<JsonObject> settingsSchema() {
        // Schema comes straight from the config class and is never empty here.
        JsonObject schema = SAMLIdentityProviderConfig.getJsonSchema();
        return Optional.of(schema);
    }

    /**
     * Delegates to the config class's static hook, the same one createSettingsUpgrader calls, so
     * normal loading and migration register the same adapters.
     */
    protected void customizeGson(GsonBuilder builder) {
        SAMLIdentityProviderConfig.customizeGson(builder);
    }

    /**
     * Builds the DocumentBuilder used for both SAML responses and metadata: namespace-aware,
     * secure processing on, entity references not expanded, no DOCTYPE declarations, no external
     * DTD or grammar loading, and no XInclude.
     */
    public static DocumentBuilder createSafeDocumentBuilder() throws ParserConfigurationException {
        DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
        // Namespace awareness is required because the later XPath lookups and JAXB binding match
        // elements by namespace, not by prefix text.
        documentBuilderFactory.setNamespaceAware(true);
        documentBuilderFactory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        documentBuilderFactory.setExpandEntityReferences(false);

        // Turns off resolution of external general and parameter entities.
        documentBuilderFactory.setAttribute("http://xml.org/sax/features/external-general-entities", Boolean.FALSE);
        documentBuilderFactory.setAttribute("http://xml.org/sax/features/external-parameter-entities", Boolean.FALSE);
        // Any document carrying a DOCTYPE declaration fails to parse instead of being processed.
        documentBuilderFactory.setAttribute("http://apache.org/xml/features/disallow-doctype-decl", Boolean.TRUE);
        // Keeps the parser from fetching external DTDs or building DTD grammars while not
        // validating.
        documentBuilderFactory.setAttribute("http://apache.org/xml/features/nonvalidating/load-external-dtd", Boolean.FALSE);
        documentBuilderFactory.setAttribute("http://apache.org/xml/features/nonvalidating/load-dtd-grammar", Boolean.FALSE);

        // Leaves any include elements in the document as plain elements instead of pulling in
        // other content.
        documentBuilderFactory.setXIncludeAware(false);
        documentBuilderFactory.setExpandEntityReferences(false);
        documentBuilderFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
        documentBuilderFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
        return documentBuilderFactory.newDocumentBuilder();
    }

    /**
     * Passed as a method reference to each signature-checking decorator; builds an Apache XML
     * Security XMLSignature over the given Signature element and wraps it, and an
     * XMLSecurityException goes back to the decorator unchanged.
     */
    private static XMLSignatureWrapper createXmlSignatureWrapper(Element signatureElement, String baseUri, boolean secureValidation) throws XMLSecurityException {
        XMLSignature xmlSignature = new XMLSignature(signatureElement, baseUri, secureValidation);
        return new XMLSignatureWrapper(xmlSignature);
    }

    /**
     * Builds trust lists from the certificates and keys stored in the settings; any exception,
     * checked or not, is rethrown as an IdentityProviderTypeException with the cause kept.
     */
    private static ImmutableSAMLTrustListsManager createImmutableTrustListsManager(SAMLIdentityProviderConfig settings) throws IdentityProviderTypeException {
        SAMLTrustLists trustLists;
        try {
            trustLists = SAMLTrustLists.fromConfig(settings);
        } catch (Exception e) {
            throw new IdentityProviderTypeException("Unable to create SAMLTrustLists from SAMLIdentityProviderConfig", e);
        }
        return new ImmutableSAMLTrustListsManager(trustLists);
    }

    /**
     * The remote manager is used only when the metadata URL toggle is on and a URL is present;
     * with the toggle on but no URL, it falls back to the lists stored in the settings.
     */
    private static SAMLTrustListsManager createTrustListsManager(IdentityProviderContext context, SAMLIdentityProviderConfig settings) throws IdentityProviderTypeException {
        boolean idpMetadataUrlEnabled = settings.isIdpMetadataUrlEnabled();
        if (idpMetadataUrlEnabled) {
            Optional<URI> optIdpMetadataUrl = settings.getIdpMetadataUrl();
            if (optIdpMetadataUrl.isPresent()) {
                URI idpMetadataUrl = optIdpMetadataUrl.get();
                return new RemoteSAMLTrustListsManager(context, idpMetadataUrl);
            }
        }
        return createImmutableTrustListsManager(settings);
    }

    /**
     * Returns the static default built above; same instance on every call.
     */
    @Override
    protected UserAttributeMapperConfig defaultUserAttributeMapperConfig() {
        return DEFAULT_USER_ATTRIBUTE_MAPPER_CONFIG;
    }

    /**
     * Assembles the provider from stored settings; every failure along the way becomes an
     * IdentityProviderTypeException, so no half-built provider is returned.
     */
    @Override
    public SAMLIdentityProvider create(IdentityProviderContext context) throws IdentityProviderTypeException {
        // Narrows the resource config to the ExtensionPointConfig shape that getSettings takes;
        // the cast is unchecked because generic arguments are not checked at runtime.
        @SuppressWarnings("unchecked")
        ExtensionPointConfig<IdentityProviderConfig, ?> config = (ExtensionPointConfig<IdentityProviderConfig, ?>) context.getResource().config();

        Optional<SAMLIdentityProviderConfig> optSettings = getSettings(config);
        // Absent settings is a hard failure; no defaults are filled in.
        if (optSettings.isEmpty()) {
            throw new IdentityProviderTypeException("Extension point config is missing settings");
        }
        SAMLIdentityProviderConfig settings = optSettings.get();

        // The SSO binding chooses the request factory class in the switch below.
        SAMLServiceConfig ssoServiceConfig = settings.getSsoServiceConfig();
        SAMLBinding ssoServiceBinding = ssoServiceConfig.getBinding();

        // The JAXB context and schema come from the protocol helper; the same schema later feeds
        // both the serializer and the schema-validating parser layer.
        JAXBContext jaxbContext;
        try {
            jaxbContext = SAML_PROTOCOL_HELPER.getJaxbContext();
        } catch (JAXBException e) {
            throw new IdentityProviderTypeException(
                "Unable to get the SAML Protocol JAXB Context",
                e
            );
        }

        Schema schema;
        try {
            schema = SAML_PROTOCOL_HELPER.getSchema();
        } catch (SAXException e) {
            throw new IdentityProviderTypeException(
                "Unable to get the SAML Protocol Schema",
                e
            );
        }

        // Serializer shared by both request factory kinds to write outgoing messages under the
        // protocol schema.
        SAMLSerializer samlSerializer = new SAMLSerializerImpl(
            jaxbContext,
            schema
        );

        // The ACS binding goes into the request factory and also chooses the response factory
        // further down.
        SAMLBinding acsBinding = settings.getAcsBinding();

        // One clock is shared by the request and response factories.
        InstantSource clock = context.getClock();

        // Null unless the toggle is on and the value is non-blank; with the toggle on and "   "
        // configured, the blank filter drops it and null is passed on.
        String spEntityId;
        boolean spEntityIdEnabled = settings.isSpEntityIdEnabled();
        if (spEntityIdEnabled) {
            spEntityId = settings.getSpEntityId()
                .filter(StringUtils::isNotBlank)
                .orElse(null);
        } else {
            spEntityId = null;
        }

        SAMLNameIDFormat nameIdFormat = settings.getNameIdFormat();

        boolean forceAuthnEnabled = settings.isForceAuthnEnabled();

        // Only HTTP_REDIRECT and HTTP_POST produce a factory; the POST variant also gets
        // SAMLRoutes::createBrokerUri, and any other binding value throws, so no provider is
        // built.
        AbstractSAMLHttpRequestFactory factory;
        switch (ssoServiceBinding) {
            case HTTP_REDIRECT -> factory = new SAMLHttpRedirectRequestFactory(
                clock,
                samlSerializer,
                nameIdFormat,
                forceAuthnEnabled,
                acsBinding,
                ssoServiceConfig.getUri(),
                spEntityId
            );
            case HTTP_POST -> factory = new SAMLHttpPostRequestFactory(
                clock,
                samlSerializer,
                nameIdFormat,
                forceAuthnEnabled,
                acsBinding,
                ssoServiceConfig.getUri(),
                spEntityId,
                SAMLRoutes::createBrokerUri
            );
            default -> throw new IdentityProviderTypeException(
                "Unsupported SSO binding %s".formatted(ssoServiceBinding)
            );
        }
        // Narrowed to the interface the factory wrapper takes.
        SAMLHttpRequestFactory ssoRequestFactory = factory;

        // Any exception from building the DocumentBuilder, including unchecked ones, is wrapped
        // here.
        DocumentBuilder documentBuilder;
        try {
            documentBuilder = createSafeDocumentBuilder();
        } catch (Exception e) {
            throw new IdentityProviderTypeException(
                "Unable to create a DocumentBuilder",
                e
            );
        }

        // Innermost layer; each later assignment wraps the parser built so far, so the variable
        // always holds the outermost layer.
        SAMLDocumentParser documentParser = new SAMLDocumentParserImpl(documentBuilder);

        // Add a SchemaValidatingSAMLDocumentParser
        documentParser = new SchemaValidatingSAMLDocumentParser(
            documentParser,
            schema
        );

        // Add a IdTaggingSAMLDocumentParserDecorator
        documentParser = new IdTaggingSAMLDocumentParserDecorator(
            documentParser,
            XPathWrapper::new
        );

        // A single trust-list manager is shared by both signature layers, and it is created
        // whether or not either layer is added.
        SAMLTrustListsManager trustListsManager = createTrustListsManager(context, settings);

        // Response-level signature layer, added only when the settings require it, aimed at the
        // /samlp:Response element.
        boolean responseSignatureRequired = settings.areResponseSignaturesRequired();
        if (responseSignatureRequired) {
            documentParser = new SignatureValidatingSAMLDocumentParserDecorator(
                documentParser,
                XPathWrapper::new,
                SAMLIdentityProviderType::createXmlSignatureWrapper,
                "/samlp:Response",
                true,
                trustListsManager
            );
        }

        // Assertion-level layer is added after the response layer, so with both flags set the
        // chain runs Impl inside schema validation inside ID tagging inside the response check
        // inside the assertion check.
        boolean assertionSignaturesRequired = settings.areAssertionSignaturesRequired();
        if (assertionSignaturesRequired) {
            documentParser = new SignatureValidatingSAMLDocumentParserDecorator(
                documentParser,
                XPathWrapper::new,
                SAMLIdentityProviderType::createXmlSignatureWrapper,
                "/samlp:Response/saml:Assertion",
                false,
                trustListsManager
            );
        }

        // Binds the parsed document to ResponseType with the same protocol JAXB context used for
        // serialization.
        SAMLDeserializer<ResponseType> deserializer = new SAMLDeserializerImpl<>(
            documentParser,
            jaxbContext,
            ResponseType.class
        );

        // The IdP entity id goes to whichever response factory is built below.
        String idpEntityId = settings.getIdpEntityId();

        AbstractSAMLHttpResponseFactory abstractResponseFactory;
        // Only HTTP_REDIRECT and HTTP_POST are accepted for the ACS binding; anything else throws.
        switch (acsBinding) {
            case HTTP_REDIRECT -> abstractResponseFactory = new SAMLHttpRedirectResponseFactory(
                clock,
                deserializer,
                idpEntityId
            );
            case HTTP_POST -> abstractResponseFactory = new SAMLHttpPostResponseFactory(
                clock,
                deserializer,
                idpEntityId
            );
            default -> throw new IdentityProviderTypeException(
                "Unsupported ACS binding %s".formatted(acsBinding)
            );
        }

        SAMLHttpResponseFactory ssoResponseFactory = abstractResponseFactory;

        // Pairs the outgoing request factory with the incoming response factory for the provider.
        SAMLHttpFactoryWrapper ssoHttpFactoryWrapper = new SAMLHttpFactoryWrapper(
            ssoRequestFactory,
            ssoResponseFactory
        );

        return new SAMLIdentityProvider(
            context,
            ssoHttpFactoryWrapper
        );
    }

    /**
     * Finds the RelayState in an incoming SAML response without building a provider, so the caller
     * can match the response to its pending login.
     */
    @Override
    public String parseState(HttpRequest httpRequest) throws IdentityProviderTypeException {
        // An absent entity becomes null, which picks the URI path below; any present body,
        // whatever the method, is parsed as the message instead.
        String entity = httpRequest.getEntity().orElse(null);

        SAMLResponseHttpBindingMessage message;
        if (entity == null) {
            try {
                message = SAMLResponseHttpBindingMessage.parse(httpRequest.getUri());
            } catch (Exception e) {
                throw new IdentityProviderTypeException(
                    "Unable to parse the SAML Response from the request URI",
                    e
                );
            }
        } else {
            try {
                message = SAMLResponseHttpBindingMessage.parse(entity);
            } catch (Exception e) {
                throw new IdentityProviderTypeException(
                    "Unable to parse the SAML Response from the request entity",
                    e
                );
            }
        }

        // The RelayState is returned as read; a message without one throws, so callers never get
        // null.
        return message.getRelayState()
            .orElseThrow(() -> new IdentityProviderTypeException(
                "RelayState is empty"
            ));
    }

    /**
     * Same import as the public static importProviderMetadata.
     */
    @Override
    public SAMLIdentityProviderConfig parseMetadata(Reader reader) throws IdentityProviderTypeException {
        return importProviderMetadata(reader);
    }

    /**
     * Builds the Gson used to migrate stored settings: pretty printed, nulls written out, the
     * config's usual adapters, then the migration adapter for the config class itself.
     */
    @Override
    public IdentityProviderSettingsUpgrader<SAMLIdentityProviderConfig> createSettingsUpgrader(IdentityProviderUpgradeContext upgradeContext) {
        GsonBuilder gsonBuilder = new GsonBuilder()
            .setPrettyPrinting()
            .serializeNulls();
        SAMLIdentityProviderConfig.customizeGson(gsonBuilder);
        gsonBuilder.registerTypeAdapter(SAMLIdentityProviderConfig.class, new SAMLIdentityProviderConfig.MigrationGsonAdapter());

        Gson gson = gsonBuilder.create();

        return new GsonIdentityProviderSettingsUpgrader<>(gson, SAMLIdentityProviderConfig.class);
    }

    /**
     * Parses and binds a metadata document to the given class; a new builder, parser chain and
     * deserializer are made on each call. The result keeps both the bound object and its DOM
     * document, which the import needs for XPath.
     */
    private static <T> DeserializedObjectWrapper<T> deserialize(String serialized, Class<T> clazz) throws IdentityProviderTypeException {
        JAXBContext jaxbContext;
        try {
            jaxbContext = SAML_METADATA_HELPER.getJaxbContext();
        } catch (JAXBException e) {
            throw new IdentityProviderTypeException(
                "Unable to get the SAML Metadata JAXB Context",
                e
            );
        }

        DocumentBuilder documentBuilder;
        try {
            documentBuilder = createSafeDocumentBuilder();
        } catch (ParserConfigurationException e) {
            throw new IdentityProviderTypeException(
                "Unable to create the SAML Document Builder",
                e
            );
        }

        // Parser chain for metadata: base parser, then schema validation with the metadata schema,
        // then ID tagging; it has no signature layers.
        SAMLDocumentParser documentParser = new SAMLDocumentParserImpl(documentBuilder);

        Schema schema;
        try {
            schema = SAML_METADATA_HELPER.getSchema();
        } catch (SAXException e) {
            throw new IdentityProviderTypeException(
                "Unable to get the SAML Metadata Schema",
                e
            );
        }

        // Add a SchemaValidatingSAMLDocumentParser
        documentParser = new SchemaValidatingSAMLDocumentParser(
            documentParser,
            schema
        );

        // Add a IdTaggingSAMLDocumentParserDecorator
        documentParser = new IdTaggingSAMLDocumentParserDecorator(
            documentParser,
            XPathWrapper::new
        );

        SAMLDeserializer<T> deserializer = new SAMLDeserializerImpl<>(
            documentParser,
            jaxbContext,
            clazz
        );

        // Deserializer failures are rewrapped; other exceptions propagate unchanged.
        try {
            return deserializer.deserialize(serialized);
        } catch (SAMLDeserializerException e) {
            throw new IdentityProviderTypeException(
                "Unable to deserialize the SAML Metadata",
                e
            );
        }
    }

    /**
     * Reads IdP metadata into a new config with fixed defaults. It needs exactly one
     * IDPSSODescriptor and an SSO endpoint with a POST or Redirect binding; bad endpoint or key
     * entries are skipped with a debug log.
     */
    public static SAMLIdentityProviderConfig importProviderMetadata(
        Reader providerMetadataReader
    ) throws IdentityProviderTypeException {
        String serialized;
        try {
            // Reads the whole Reader into memory; IOUtils.toString does not close it, so closing
            // stays with the caller.
            serialized = IOUtils.toString(providerMetadataReader);
        } catch (IOException e) {
            throw new IdentityProviderTypeException(
                "Unable to read the SAML Metadata from the Reader",
                e
            );
        }

        Document document;
        EntityDescriptorType entityDescriptor;
        // Chooses the multi-entity path when the text contains "EntitiesDescriptor" anywhere, not
        // only as the root element name.
        boolean hasMultipleEntityDescriptors = StringUtils.contains(
            serialized,
            "EntitiesDescriptor"
        );
        if (hasMultipleEntityDescriptors) {
            DeserializedObjectWrapper<EntitiesDescriptorType> deserializedObjectWrapper =
                deserialize(serialized, EntitiesDescriptorType.class);
            document = deserializedObjectWrapper.document();

            EntitiesDescriptorType entitiesDescriptor = deserializedObjectWrapper.deserializedObject();

            // A null list is rejected; an empty list reaches the count check and fails there with
            // 0.
            List<Object> potentialEntityDescriptors = entitiesDescriptor.getEntityDescriptorOrEntitiesDescriptor();
            if (potentialEntityDescriptors == null) {
                throw new IdentityProviderTypeException(
                    "The list of Entity Descriptors is null"
                );
            }

            // Keeps only direct EntityDescriptor entries; a list of [EntitiesDescriptor,
            // EntityDescriptor] counts 1 and is accepted, while two EntityDescriptor entries fail
            // with "got 2".
            ImmutableList<EntityDescriptorType> entityDescriptors = potentialEntityDescriptors.stream()
                .filter(descriptor -> descriptor instanceof EntityDescriptorType)
                .map(descriptor -> (EntityDescriptorType) descriptor)
                .collect(ImmutableList.toImmutableList());
            int entityDescriptorsCount = entityDescriptors.size();
            if (entityDescriptorsCount != 1) {
                throw new IdentityProviderTypeException(
                    "Expected exactly one Entity Descriptor but got %d".formatted(entityDescriptorsCount)
                );
            }
            entityDescriptor = entityDescriptors.get(0);
        } else {
            DeserializedObjectWrapper<EntityDescriptorType> deserializedObjectWrapper =
                deserialize(serialized, EntityDescriptorType.class);
            document = deserializedObjectWrapper.document();
            entityDescriptor = deserializedObjectWrapper.deserializedObject();
        }

        // Ignores every role descriptor that is not an IDPSSODescriptor; exactly one must remain,
        // so SP-only metadata fails with 0.
        List<IDPSSODescriptorType> roleDescriptors = entityDescriptor
            .getRoleDescriptorOrIDPSSODescriptorOrSPSSODescriptor().stream()
            .filter(roleDescriptorType -> roleDescriptorType instanceof IDPSSODescriptorType)
            .map(roleDescriptorType -> (IDPSSODescriptorType) roleDescriptorType)
            .toList();
        int roleDescriptorsCount = roleDescriptors.size();
        if (roleDescriptorsCount != 1) {
            throw new IdentityProviderTypeException(
                "Expected exactly one IDP SSO Descriptor but got %d".formatted(roleDescriptorsCount)
            );
        }
        IDPSSODescriptorType idpssoDescriptor = roleDescriptors.get(0);

        String idpEntityId = entityDescriptor.getEntityID();

        // Groups SSO endpoints by binding; ImmutableMultimap keeps insertion order per key, so
        // findFirst later returns the first endpoint of that binding in document order.
        ImmutableMultimap.Builder<SAMLBinding, SAMLServiceConfig> ssoServiceConfigsBuilder = ImmutableMultimap.builder();

        List<EndpointType> singleSignOnServiceEndpoints = idpssoDescriptor.getSingleSignOnService();
        for (int i = 0; i < singleSignOnServiceEndpoints.size(); i++) {
            EndpointType endpoint = singleSignOnServiceEndpoints.get(i);

            // An endpoint whose Location is not a valid URI is logged with its index and skipped;
            // the loop goes on.
            String location = endpoint.getLocation();
            URI uri;
            try {
                uri = new URI(location);
            } catch (URISyntaxException e) {
                LOG.debugf("Unable to parse URI \"%s\" from SSO Service Location %d", location, i, e);
                continue;
            }

            String bindingStr = endpoint.getBinding();
            SAMLBinding binding;
            try {
                // A binding string that fromId rejects is logged with its index and skipped.
                binding = SAMLBinding.fromId(bindingStr);
            } catch (IllegalArgumentException e) {
                LOG.debugf("Unable to parse the SSO Service Binding for \"%s\" at index %d", bindingStr, i, e);
                continue;
            }

            SAMLServiceConfig samlServiceConfig = SAMLServiceConfig.of(uri, binding);

            ssoServiceConfigsBuilder.put(binding, samlServiceConfig);
        }

        ImmutableMultimap<SAMLBinding, SAMLServiceConfig> ssoServiceConfigs = ssoServiceConfigsBuilder.build();
        // POST is preferred over Redirect: endpoints [Redirect A, POST B, POST C] yield B,
        // [Redirect A, Redirect B] yield A, and neither binding present throws.
        SAMLServiceConfig ssoServiceConfig = ssoServiceConfigs.get(SAMLBinding.HTTP_POST)
            .stream()
            .findFirst()
            .orElse(null);
        if (ssoServiceConfig == null) {
            ssoServiceConfig = ssoServiceConfigs.get(SAMLBinding.HTTP_REDIRECT)
                .stream()
                .findFirst()
                .orElseThrow(() -> new IdentityProviderTypeException(
                    "IDP SSO Service does not support HTTP POST or REDIRECT bindings"
                ));
        }

        // Logout endpoints go through the same URI and binding filters as the SSO loop.
        ImmutableMultimap.Builder<SAMLBinding, SAMLServiceConfig> sloServiceConfigsBuilder = ImmutableMultimap.builder();

        List<EndpointType> singleLogoutServiceEndpoints = idpssoDescriptor.getSingleLogoutService();
        for (int i = 0; i < singleLogoutServiceEndpoints.size(); i++) {
            EndpointType endpoint = singleLogoutServiceEndpoints.get(i);

            String location = endpoint.getLocation();
            URI uri;
            try {
                uri = new URI(location);
            } catch (URISyntaxException e) {
                LOG.debugf("Unable to parse URI \"%s\" from SLO Service Location %d", location, i, e);
                continue;
            }

            String bindingStr = endpoint.getBinding();
            SAMLBinding binding;
            try {
                binding = SAMLBinding.fromId(bindingStr);
            } catch (IllegalArgumentException e) {
                LOG.debugf("Unable to parse the SLO Service Binding for \"%s\" at index %d", bindingStr, i, e);
                continue;
            }

            SAMLServiceConfig samlServiceConfig = SAMLServiceConfig.of(uri, binding);

            sloServiceConfigsBuilder.put(binding, samlServiceConfig);
        }

        // XPath runs over the same DOM the deserializer produced, with SAMLNamespaceContext
        // resolving the md: and ds: prefixes.
        XPathWrapper xPathWrapper = new XPathWrapper(document, new SAMLNamespaceContext());

        String xPath;
        // Must match the path used for deserialization, since the XPath roots differ between the
        // two metadata forms.
        if (hasMultipleEntityDescriptors) {
            xPath = METADATA_MULTI_ENTITY_KEY_INFO_XPATH;
        } else {
            xPath = METADATA_SINGLE_ENTITY_KEY_INFO_XPATH;
        }

        NodeList nodeList;
        try {
            nodeList = xPathWrapper.execute(xPath, XPathConstants.NODESET, NodeList.class);
        } catch (XPathExpressionException e) {
            throw new IdentityProviderTypeException(
                "Unable to dereference signing keys and certificates from IdP metadata using XPath expression %s".formatted(xPath),
                e
            );
        }

        // Certificates and bare public keys are gathered separately; both lists may end up empty
        // without an error.
        ImmutableList.Builder<SAMLCertificateConfig> signatureVerifyingCertificatesBuilder = ImmutableList.builder();
        ImmutableList.Builder<SAMLKeyConfig> signatureVerifyingKeysBuilder = ImmutableList.builder();
        for (int i = 0; i < nodeList.getLength(); i++) {
            Node node = nodeList.item(i);

            // The KeyInfo's parent is its KeyDescriptor, whose use attribute says what the key is
            // for.
            Node useNode = node.getParentNode()
                .getAttributes()
                .getNamedItem("use");
            if (useNode == null) {
                // Omitted use is kept as a signing key rather than skipped.
                LOG.debugf("KeyInfo %d has omitted key usage - treating as 'signing'", i);
            } else {
                String useNodeTextContent = useNode.getTextContent();
                SAMLKeyType use;
                try {
                    // A use value that fails to parse is skipped; one that parses but is not
                    // SIGNING, such as an encryption key, is skipped just below.
                    use = SAMLKeyType.parse(useNodeTextContent);
                } catch (IllegalArgumentException e) {
                    LOG.debugf("KeyInfo %d has unsupported key usage %s", i, useNodeTextContent, e);
                    continue;
                }

                if (use != SAMLKeyType.SIGNING) {
                    LOG.debugf("KeyInfo %d has unsupported key usage %s", i, use);
                    continue;
                }
            }

            // Only Element nodes can back an Apache KeyInfo; any other node type is logged and
            // skipped.
            if (node instanceof Element element) {
                KeyInfo keyInfo;
                try {
                    keyInfo = new KeyInfo(element, "");
                } catch (XMLSecurityException e) {
                    LOG.debugf("Unable to create the KeyInfo %d from the DOM Element", i, e);
                    continue;
                }

                // Walks every certificate in every X509Data block; a failure at any step skips
                // only that certificate, so one bad entry does not drop the rest of the KeyInfo.
                for (int j = 0; j < keyInfo.lengthX509Data(); j++) {
                    X509Data x509Data;
                    try {
                        x509Data = keyInfo.itemX509Data(j);
                    } catch (XMLSecurityException e) {
                        LOG.debugf("Unable to get X509Data item %d from KeyInfo %d", j, i, e);
                        continue;
                    }

                    for (int k = 0; k < x509Data.lengthCertificate(); k++) {
                        XMLX509Certificate xmlx509Certificate;
                        try {
                            xmlx509Certificate = x509Data.itemCertificate(k);
                        } catch (XMLSecurityException e) {
                            LOG.debugf("Unable to get XMLX509Certificate %d from X509Data %d from KeyInfo %d", k, j, i, e);
                            continue;
                        }

                        X509Certificate x509Certificate;
                        try {
                            x509Certificate = xmlx509Certificate.getX509Certificate();
                        } catch (XMLSecurityException e) {
                            LOG.debugf("Unable to get X509Certificate from XMLX509Certificate %d from X509Data %d from KeyInfo %d", k, j, i, e);
                            continue;
                        }

                        SAMLCertificateConfig samlCertificateConfig;
                        try {
                            // Converts the certificate to its config form; an encoding failure
                            // skips just this certificate.
                            samlCertificateConfig = SAMLCertificateConfig.fromCertificate(x509Certificate);
                        } catch (CertificateEncodingException e) {
                            LOG.debugf("Unable to create SAMLCertificateConfig from X509Certificate %d from X509Data %d from KeyInfo %d", k, j, i, e);
                            continue;
                        }

                        signatureVerifyingCertificatesBuilder.add(samlCertificateConfig);
                    }
                }

                // Public keys carried directly as KeyValue are collected the same way, each
                // failure skipping only its own entry.
                for (int j = 0; j < keyInfo.lengthKeyValue(); j++) {
                    KeyValue keyValue;
                    try {
                        keyValue = keyInfo.itemKeyValue(j);
                    } catch (XMLSecurityException e) {
                        LOG.debugf("Unable to get KeyValue %d from KeyInfo %d", j, i, e);
                        continue;
                    }

                    Key key;
                    try {
                        key = keyValue.getPublicKey();
                    } catch (XMLSecurityException e) {
                        LOG.debugf("Unable to get Key from KeyValue %d from KeyInfo %d", j, i, e);
                        continue;
                    }

                    SAMLKeyConfig samlKeyConfig = SAMLKeyConfig.fromKey(key);

                    signatureVerifyingKeysBuilder.add(samlKeyConfig);
                }
            } else {
                LOG.debugf("KeyInfo %d DOM Node is not an instance of a DOM Element", i);
            }
        }

        // Metadata whose only KeyDescriptors are for encryption yields two empty lists here, and
        // the import still succeeds.
        ImmutableList<SAMLCertificateConfig> signatureVerifyingCertificates = signatureVerifyingCertificatesBuilder.build();
        ImmutableList<SAMLKeyConfig> signatureVerifyingKeys = signatureVerifyingKeysBuilder.build();

        // Fixed defaults for a fresh import: POST for the ACS, unspecified NameID format, no
        // forced authentication, response signatures required and assertion signatures not, so
        // create will add only the response-level signature layer.
        return SAMLIdentityProviderConfig.builder()
            .setIdpEntityId(idpEntityId)
            .setAcsBinding(SAMLBinding.HTTP_POST)
            .setNameIdFormat(SAMLNameIDFormat.UNSPECIFIED)
            .setSsoServiceConfig(ssoServiceConfig)
            .setForceAuthnEnabled(false)
            .setResponseSignaturesRequired(true)
            .setAssertionSignaturesRequired(false)
            .setSignatureVerifyingCertificates(signatureVerifyingCertificates)
            .setSignatureVerifyingKeys(signatureVerifyingKeys)
            .build();
    }

}
