/*
 * Builds SAML web login strategies from stored JSON settings, reads the relay state back out of
 * returned SAML messages, and turns an identity provider's metadata XML into a new stored setting.
 * `create` decodes the JSON with the shared `GSON` and picks a request factory for the SSO binding
 * and a response factory for the ACS binding. It stacks document-parser decorators under one
 * deserializer: plain parsing, schema validation, ID tagging, then optional signature checks.
 * `importProviderMetadata` deserializes the metadata through the private `deserialize` helper and
 * requires one IDP SSO descriptor. It prefers a POST sign-on endpoint over a Redirect one, and
 * gathers signing certificates and keys by XPath over the same DOM. Both paths share the static
 * `GSON`, the two namespace helpers and `createSafeDocumentBuilder`, so a config written by the
 * import can be read back by `create` and `onConfigChange`.
 */
package com.garvozo.ignition.gateway.auth.web.strategy.saml;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMultimap;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.auth.exception.ParseFromUriException;
import com.garvozo.ignition.gateway.auth.http.HttpRequest;
import com.garvozo.ignition.gateway.auth.mapper.attr.AttributeMapperConfig;
import com.garvozo.ignition.gateway.auth.mapper.attr.direct.DirectAttributeMapperConfig;
import com.garvozo.ignition.gateway.auth.mapper.attr.user.UserAttributeMapperConfig;
import com.garvozo.ignition.gateway.auth.saml.SAMLKeyType;
import com.garvozo.ignition.gateway.auth.saml.SAMLNameIDFormat;
import com.garvozo.ignition.gateway.auth.saml.XPathWrapper;
import com.garvozo.ignition.gateway.auth.saml.binding.SAMLBinding;
import com.garvozo.ignition.gateway.auth.saml.binding.http.SAMLHttpFactoryWrapper;
import com.garvozo.ignition.gateway.auth.saml.binding.http.request.SAMLHttpPostRequestFactory;
import com.garvozo.ignition.gateway.auth.saml.binding.http.request.SAMLHttpRedirectRequestFactory;
import com.garvozo.ignition.gateway.auth.saml.binding.http.request.SAMLHttpRequestFactory;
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
import com.garvozo.ignition.gateway.auth.saml.parsing.SignatureValidatingSAMLDocumentParserDecorator.XMLSignatureWrapper;
import com.garvozo.ignition.gateway.auth.saml.protocol.ResponseType;
import com.garvozo.ignition.gateway.auth.saml.serialization.SAMLDeserializer;
import com.garvozo.ignition.gateway.auth.saml.serialization.SAMLDeserializer.DeserializedObjectWrapper;
import com.garvozo.ignition.gateway.auth.saml.serialization.SAMLDeserializerException;
import com.garvozo.ignition.gateway.auth.saml.serialization.SAMLDeserializerImpl;
import com.garvozo.ignition.gateway.auth.saml.serialization.SAMLSerializer;
import com.garvozo.ignition.gateway.auth.saml.serialization.SAMLSerializerImpl;
import com.garvozo.ignition.gateway.auth.web.strategy.AbstractWebAuthStrategyAdapter;
import com.garvozo.ignition.gateway.auth.web.strategy.WebAuthStrategy;
import com.garvozo.ignition.gateway.auth.web.strategy.WebAuthStrategyAdapterException;
import com.garvozo.ignition.gateway.auth.web.strategy.WebAuthStrategyConfig;
import com.garvozo.ignition.gateway.auth.web.strategy.WebAuthStrategyContext;
import com.garvozo.ignition.gateway.auth.web.strategy.saml.SAMLWebAuthStrategyConfig.SAMLCertificateConfig;
import com.garvozo.ignition.gateway.auth.web.strategy.saml.SAMLWebAuthStrategyConfig.SAMLKeyConfig;
import com.garvozo.ignition.gateway.auth.web.strategy.saml.SAMLWebAuthStrategyConfig.SAMLServiceConfig;

import java.io.IOException;
import java.io.Reader;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.time.Clock;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.xml.XMLConstants;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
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

/**
 * The {@link WebAuthStrategyAdapter} for the {@link SAMLWebAuthStrategy}
 */
public class SAMLWebAuthStrategyAdapter extends AbstractWebAuthStrategyAdapter {

    /**
     * `defaultUserAttributeMapperConfig` uses this expression for direct mapping. It selects the
     * text of the NameID under Response, Assertion and Subject.
     */
    private static final String SUBJECT_NAME_ID_XPATH = "/saml2p:Response/saml2:Assertion/saml2:Subject/saml2:NameID/text()";
    /**
     * Chosen when the metadata text mentions `EntitiesDescriptor`. It reaches every KeyInfo under
     * every KeyDescriptor of the IDPSSODescriptor elements one level below the EntitiesDescriptor
     * root.
     */
    private static final String METADATA_MULTI_ENTITY_KEY_INFO_XPATH =
        "/md:EntitiesDescriptor/md:EntityDescriptor/md:IDPSSODescriptor/md:KeyDescriptor/ds:KeyInfo";
    /**
     * Chosen when the metadata root is a single EntityDescriptor. It walks the same
     * KeyDescriptor/KeyInfo path one level shallower than the multi-entity variant.
     */
    private static final String METADATA_SINGLE_ENTITY_KEY_INFO_XPATH =
        "/md:EntityDescriptor/md:IDPSSODescriptor/md:KeyDescriptor/ds:KeyInfo";

    /**
     * Metadata import logs skipped endpoints and skipped key material here, at debug level only,
     * instead of failing.
     */
    private static final LoggerEx LOG = LoggerEx.newBuilder().build("gateway.SAMLWebAuthStrategyAdapter");

    /**
     * The same `Gson` decodes config in `create` and `onConfigChange` and encodes it in
     * `importProviderMetadata`. Registering an adapter for the outer config and for each nested
     * type keeps the written and read JSON shapes in step.
     */
    public static final Gson GSON = new GsonBuilder()
        .registerTypeAdapter(SAMLWebAuthStrategyConfig.SAMLServiceConfig.class, new SAMLServiceConfig.GsonAdapter())
        .registerTypeAdapter(SAMLWebAuthStrategyConfig.SAMLCertificateConfig.class, new SAMLCertificateConfig.GsonAdapter())
        .registerTypeAdapter(SAMLWebAuthStrategyConfig.SAMLKeyConfig.class, new SAMLKeyConfig.GsonAdapter())
        .registerTypeAdapter(SAMLWebAuthStrategyConfig.class, new SAMLWebAuthStrategyConfig.GsonAdapter())
        .create();

    /**
     * Covers the signature, encryption, assertion and protocol namespaces. `create` takes both its
     * JAXB context and its schema from here, so requests and responses are bound and validated
     * against the same set.
     */
    public static final SAMLNameSpaceHelper SAML_PROTOCOL_HELPER = SAMLNameSpaceHelper.getOrCreate(
        SAMLNameSpace.XML_SIG,
        SAMLNameSpace.XML_ENC,
        SAMLNameSpace.ASSERTION,
        SAMLNameSpace.PROTOCOL
    );

    /**
     * Adds the metadata and WS-Fed namespaces to the protocol set. Only the metadata `deserialize`
     * helper uses it, for its JAXB context and schema.
     */
    public static final SAMLNameSpaceHelper SAML_METADATA_HELPER = SAMLNameSpaceHelper.getOrCreate(
        SAMLNameSpace.XML_SIG,
        SAMLNameSpace.XML_ENC,
        SAMLNameSpace.ASSERTION,
        SAMLNameSpace.PROTOCOL,
        SAMLNameSpace.METADATA,
        SAMLNameSpace.WS_FED
    );

    /**
     * Returned by `getType` and stamped into every `WebAuthStrategyConfig` that
     * `importProviderMetadata` produces.
     */
    static final String TYPE_ID = "saml";

    /**
     * Only the HTTP POST request factory in `create` receives this; the Redirect request factory
     * is built without it.
     */
    private final BrokerUriCreator brokerUriCreator;

    public SAMLWebAuthStrategyAdapter(@Nonnull BrokerUriCreator brokerUriCreator) {
        this.brokerUriCreator = brokerUriCreator;
    }

    @Nonnull
    @Override
    public String getType() {
        return TYPE_ID;
    }

    @Nonnull
    @Override
    protected String getNameKey() {
        return "idp.adapter.type.saml.name";
    }

    @Nonnull
    @Override
    protected String getDescriptionKey() {
        return "idp.adapter.type.saml.desc";
    }

    /**
     * Each call returns a new, namespace-aware builder with DOCTYPE declarations rejected and
     * external entities, external DTD loading and XInclude turned off. Both the protocol parser
     * chain in `create` and the metadata chain in `deserialize` start from one of these.
     */
    @Nonnull
    public static DocumentBuilder createSafeDocumentBuilder() throws ParserConfigurationException {
        DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
        // The prefixed XPath expressions and the namespace-based schemas only match elements if
        // the parser records namespaces.
        documentBuilderFactory.setNamespaceAware(true);
        documentBuilderFactory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        documentBuilderFactory.setExpandEntityReferences(false);
        documentBuilderFactory.setAttribute("http://xml.org/sax/features/external-general-entities", Boolean.FALSE);
        documentBuilderFactory.setAttribute("http://xml.org/sax/features/external-parameter-entities", Boolean.FALSE);
        // Any document carrying a DOCTYPE is refused outright, so the entity and DTD settings
        // around this line act as extra layers behind it.
        documentBuilderFactory.setAttribute("http://apache.org/xml/features/disallow-doctype-decl", Boolean.TRUE);
        documentBuilderFactory.setAttribute("http://apache.org/xml/features/nonvalidating/load-external-dtd", Boolean.FALSE);
        documentBuilderFactory.setAttribute("http://apache.org/xml/features/nonvalidating/load-dtd-grammar", Boolean.FALSE);
        documentBuilderFactory.setXIncludeAware(false);
        documentBuilderFactory.setExpandEntityReferences(false);
        documentBuilderFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
        documentBuilderFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
        return documentBuilderFactory.newDocumentBuilder();
    }

    /**
     * Passed to the signature decorators as a method reference. It builds an Apache XML Security
     * `XMLSignature` from the given Signature element, base URI and secure-validation flag, then
     * wraps it. An `XMLSecurityException` raised during construction reaches the decorator that
     * called it.
     */
    @Nonnull
    private static XMLSignatureWrapper createXmlSignatureWrapper(
        @Nonnull Element signatureElement,
        @Nonnull String baseUri,
        boolean secureValidation) throws XMLSecurityException {

        return new XMLSignatureWrapper(new XMLSignature(signatureElement, baseUri, secureValidation));
    }

    /**
     * Turns the stored JSON setting into a ready strategy. It decodes the config, builds the
     * request side from the SSO binding, then builds the response side from a decorated parser
     * chain, loaded certificates and keys, and the ACS binding. Both factories go into one wrapper
     * inside `SAMLWebAuthStrategy`. JAXB, schema, parser, certificate and key failures are
     * rethrown as `WebAuthStrategyAdapterException` with the cause attached. Only HTTP_REDIRECT
     * and HTTP_POST are accepted for either binding.
     */
    @SuppressWarnings({"ConstantConditions", "unchecked"})
    @Nonnull
    @Override
    public WebAuthStrategy create(@Nonnull WebAuthStrategyContext context) throws WebAuthStrategyAdapterException {
        final JsonElement config = context.getWebAuthStrategyConfig().getConfig();
        // The registered adapters handle the nested service, certificate and key settings during
        // this decode.
        final SAMLWebAuthStrategyConfig samlConfig = GSON.fromJson(config, SAMLWebAuthStrategyConfig.class);

        final SAMLServiceConfig ssoServiceConfig = samlConfig.getSsoServiceConfig();
        final SAMLBinding ssoServiceBinding = ssoServiceConfig.getBinding();

        final JAXBContext jaxbContext;
        try {
            // One JAXB context serves both the outgoing request serializer and the incoming
            // response deserializer built further down.
            jaxbContext = SAML_PROTOCOL_HELPER.getJaxbContext();
        } catch (JAXBException e) {
            throw new WebAuthStrategyAdapterException("Unable to get the SAML Protocol JAXB Context", e);
        }

        final Schema schema;
        try {
            // The same protocol schema goes to the serializer and to the schema-validating parser,
            // so outgoing and incoming messages are checked against one definition.
            schema = SAML_PROTOCOL_HELPER.getSchema();
        } catch (SAXException e) {
            throw new WebAuthStrategyAdapterException("Unable to get the SAML Protocol Schema", e);
        }

        final SAMLSerializer samlSerializer = new SAMLSerializerImpl(jaxbContext, schema);

        // Read once but used twice: the request factories receive it, and the switch below picks
        // the response factory from it. The binding handed to the request side therefore matches
        // how responses are decoded.
        final SAMLBinding acsBinding = samlConfig.getAcsBinding();

        // A single UTC clock is shared by whichever request and response factories are chosen.
        final Clock clock = Clock.systemUTC();

        final SAMLHttpRequestFactory samlHttpRequestFactory;
        //noinspection EnumSwitchStatementWhichMissesCases
        switch (ssoServiceBinding) {
            case HTTP_REDIRECT: {
                samlHttpRequestFactory = new SAMLHttpRedirectRequestFactory(
                    clock,
                    samlSerializer,
                    samlConfig.getNameIdFormat(),
                    samlConfig.isForceAuthn(),
                    acsBinding,
                    ssoServiceConfig.getUri()
                );
                break;
            }
            case HTTP_POST: {
                samlHttpRequestFactory = new SAMLHttpPostRequestFactory(
                    clock,
                    samlSerializer,
                    samlConfig.getNameIdFormat(),
                    samlConfig.isForceAuthn(),
                    acsBinding,
                    ssoServiceConfig.getUri(),
                    brokerUriCreator
                );
                break;
            }
            default: {
                // Any binding other than the two handled cases stops creation here, before any
                // parser or certificate work is done.
                throw new WebAuthStrategyAdapterException(String.format("Unsupported SSO binding %s", ssoServiceBinding));
            }
        }

        final DocumentBuilder documentBuilder;
        try {
            // Each strategy gets its own builder from the shared safe factory settings.
            documentBuilder = SAMLWebAuthStrategyAdapter.createSafeDocumentBuilder();
        } catch (ParserConfigurationException e) {
            throw new WebAuthStrategyAdapterException("Unable to create a DocumentBuilder", e);
        }

        // Each decorator wraps the previous parser. The order here is plain parse, then schema
        // validation, then ID tagging, and the signature decorators added below become the
        // outermost layers.
        SAMLDocumentParser samlDocumentParser = new SAMLDocumentParserImpl(documentBuilder);
        samlDocumentParser = new SchemaValidatingSAMLDocumentParser(samlDocumentParser, schema);
        samlDocumentParser = new IdTaggingSAMLDocumentParserDecorator(samlDocumentParser, XPathWrapper::new);

        final ImmutableList.Builder<X509Certificate> certificatesBuilder = ImmutableList.builder();
        // Certificates are converted eagerly. A single bad entry makes the whole `create` call
        // fail, and an empty config list gives an empty certificate list.
        for (SAMLCertificateConfig certificateConfig : samlConfig.getSignatureVerifyingCertificates()) {
            final X509Certificate certificate;
            try {
                certificate = certificateConfig.toCertificate();
            } catch (CertificateException | IOException e) {
                throw new WebAuthStrategyAdapterException("Unable to get the X509Certificate from the SAMLCertificateConfig", e);
            }

            certificatesBuilder.add(certificate);
        }

        final ImmutableList<X509Certificate> certificates = certificatesBuilder.build();

        final ImmutableList.Builder<Key> keysBuilder = ImmutableList.builder();
        // Keys follow the same rule as certificates: one conversion failure aborts creation, and
        // none configured yields an empty list.
        for (SAMLKeyConfig keyConfig : samlConfig.getSignatureVerifyingKeys()) {
            final Key key;
            try {
                key = keyConfig.toKey();
            } catch (InvalidKeySpecException | NoSuchAlgorithmException e) {
                throw new WebAuthStrategyAdapterException("Unable to get the Key from the SAMLKeyConfig", e);
            }

            keysBuilder.add(key);
        }

        final ImmutableList<Key> keys = keysBuilder.build();

        // The certificate and key lists are built whether or not either signature flag is on, so a
        // malformed certificate still fails creation when both flags are off. The Response-level
        // decorator is given the flag value true, and the Assertion-level one below is given
        // false.
        if (samlConfig.isValidateSignature()) {
            samlDocumentParser = new SignatureValidatingSAMLDocumentParserDecorator(
                samlDocumentParser,
                XPathWrapper::new,
                SAMLWebAuthStrategyAdapter::createXmlSignatureWrapper,
                "/samlp:Response",
                true,
                certificates,
                keys
            );
        }

        // When both flags are set, two signature layers are stacked, and this Assertion-level one
        // wraps the Response-level one. Both share the same certificates and keys.
        if (samlConfig.wantAssertionsSigned()) {
            samlDocumentParser = new SignatureValidatingSAMLDocumentParserDecorator(
                samlDocumentParser,
                XPathWrapper::new,
                SAMLWebAuthStrategyAdapter::createXmlSignatureWrapper,
                "/samlp:Response/saml:Assertion",
                false,
                certificates,
                keys
            );
        }

        // The deserializer sits on top of the whole decorator chain and binds the parsed document
        // to `ResponseType` using the protocol JAXB context.
        final SAMLDeserializer<ResponseType> samlDeserializer =
            new SAMLDeserializerImpl<>(samlDocumentParser, jaxbContext, ResponseType.class);

        // The configured entity ID is handed unchanged to whichever response factory is chosen
        // below.
        final String entityId = samlConfig.getEntityId();

        // Mirrors the SSO switch, but keyed on the ACS binding. Both supported factories take the
        // same clock, deserializer and entity ID.
        final SAMLHttpResponseFactory samlHttpResponseFactory;
        //noinspection EnumSwitchStatementWhichMissesCases
        switch (acsBinding) {
            case HTTP_REDIRECT: {
                samlHttpResponseFactory = new SAMLHttpRedirectResponseFactory(
                    clock,
                    samlDeserializer,
                    entityId
                );

                break;
            }
            case HTTP_POST: {
                samlHttpResponseFactory = new SAMLHttpPostResponseFactory(
                    clock,
                    samlDeserializer,
                    entityId
                );

                break;
            }
            default: {
                throw new WebAuthStrategyAdapterException(String.format("Unsupported ACS binding %s", acsBinding));
            }
        }

        // The strategy holds only this wrapper, so the request and response factories always
        // travel as a matched pair.
        final SAMLHttpFactoryWrapper samlHttpFactoryWrapper =
            new SAMLHttpFactoryWrapper(samlHttpRequestFactory, samlHttpResponseFactory);

        return new SAMLWebAuthStrategy(samlHttpFactoryWrapper);
    }

    /**
     * Picks the message source by whether the request has a body. With no entity, the SAML
     * response is parsed from the request URI; otherwise it is parsed from the body text. Parse
     * failures from either source, and a message with no RelayState, all become
     * `WebAuthStrategyAdapterException`. The relay state string is what this method returns.
     */
    @Nonnull
    @Override
    public String parseState(@Nonnull HttpRequest request) throws WebAuthStrategyAdapterException {
        final SAMLResponseHttpBindingMessage samlResponse;
        final Optional<String> requestEntity = request.getEntity();
        if (requestEntity.isPresent() == false) {
            try {
                samlResponse = SAMLResponseHttpBindingMessage.parse(request.getUri());
            } catch (ParseFromUriException e) {
                throw new WebAuthStrategyAdapterException("Unable to parse the SAML Response from the request URI", e);
            }
        } else {
            try {
                samlResponse = SAMLResponseHttpBindingMessage.parse(requestEntity.get());
            } catch (ParseFromUriException e) {
                throw new WebAuthStrategyAdapterException("Unable to parse the SAML Response from the request entity", e);
            }
        }

        // For example, a message that parses but carries no RelayState still fails here with
        // "RelayState is empty".
        return samlResponse.getRelayState()
            .orElseThrow(() -> new WebAuthStrategyAdapterException("RelayState is empty"));
    }

    /**
     * Builds a new metadata parser chain on every call: plain parse, schema validation against the
     * metadata schema, then ID tagging, with no signature checking. It deserializes the text into
     * the requested class. The returned wrapper carries both the bound object and its DOM
     * `Document`, and `importProviderMetadata` runs its key XPath over that DOM.
     */
    @Nonnull
    private static <T> DeserializedObjectWrapper<T> deserialize(
        @Nonnull String serializedMetadata,
        @Nonnull Class<T> clazz) throws WebAuthStrategyAdapterException {

        final JAXBContext jaxbContext;
        try {
            jaxbContext = SAMLWebAuthStrategyAdapter.SAML_METADATA_HELPER.getJaxbContext();
        } catch (JAXBException e) {
            throw new WebAuthStrategyAdapterException("Unable to get the SAML Metadata JAXB Context", e);
        }

        final DocumentBuilder documentBuilder;
        try {
            documentBuilder = SAMLWebAuthStrategyAdapter.createSafeDocumentBuilder();
        } catch (ParserConfigurationException e) {
            throw new WebAuthStrategyAdapterException("Unable to create the SAML Document Builder", e);
        }

        SAMLDocumentParser samlDocumentParser = new SAMLDocumentParserImpl(documentBuilder);

        final Schema schema;
        try {
            schema = SAMLWebAuthStrategyAdapter.SAML_METADATA_HELPER.getSchema();
        } catch (SAXException e) {
            throw new WebAuthStrategyAdapterException("Unable to get the SAML Metadata Schema", e);
        }

        samlDocumentParser = new SchemaValidatingSAMLDocumentParser(
            samlDocumentParser,
            schema
        );

        samlDocumentParser = new IdTaggingSAMLDocumentParserDecorator(samlDocumentParser, XPathWrapper::new);

        final SAMLDeserializer<T> samlDeserializer =
            new SAMLDeserializerImpl<>(samlDocumentParser, jaxbContext, clazz);

        final DeserializedObjectWrapper<T> deserializedObjectWrapper;
        try {
            deserializedObjectWrapper = samlDeserializer.deserialize(serializedMetadata);
        } catch (SAMLDeserializerException e) {
            throw new WebAuthStrategyAdapterException("Unable to deserialize the SAML Metadata", e);
        }

        return deserializedObjectWrapper;
    }

    /**
     * Converts provider metadata into a stored SAML setting. It reads all text, deserializes it as
     * a multi- or single-entity document, and requires exactly one EntityDescriptor and within it
     * exactly one IDPSSODescriptor. It picks the sign-on endpoint, collects signing certificates
     * and public keys from the KeyInfo elements, and fills the remaining settings with fixed
     * defaults. Malformed endpoints and key entries are skipped with a debug log rather than
     * failing the import.
     */
    @SuppressWarnings("ConstantConditions")
    @Nonnull
    @Override
    public WebAuthStrategyConfig importProviderMetadata(@Nonnull Reader metadataReader) throws WebAuthStrategyAdapterException {
        final String serializedMetadata;
        try {
            // The whole reader is drained into memory, because the text is needed twice: for the
            // substring test and for deserialization.
            serializedMetadata = IOUtils.toString(metadataReader);
        } catch (IOException e) {
            throw new WebAuthStrategyAdapterException("Unable to read the SAML Metadata from the Reader", e);
        }

        // The choice rests on a plain substring search, not on parsing. Any occurrence of the word
        // selects the EntitiesDescriptor path, and the same flag later selects the multi-entity
        // KeyInfo XPath.
        final boolean hasMultipleEntityDescriptors = StringUtils.contains(serializedMetadata, "EntitiesDescriptor");

        final Document metadataDocument;
        final EntityDescriptorType entityDescriptor;
        if (hasMultipleEntityDescriptors) {

            final DeserializedObjectWrapper<EntitiesDescriptorType> deserializedObjectWrapper =
                deserialize(serializedMetadata, EntitiesDescriptorType.class);
            metadataDocument = deserializedObjectWrapper.getDocument();
            final EntitiesDescriptorType entitiesDescriptor = deserializedObjectWrapper.getDeserializedObject();
            @SuppressWarnings("unchecked")
            final List<Object> potentialEntityDescriptors = entitiesDescriptor.getEntityDescriptorOrEntitiesDescriptor();

            // The list from the EntitiesDescriptor is checked for null before streaming.
            if (potentialEntityDescriptors == null) {
                throw new WebAuthStrategyAdapterException("The list of Entity Descriptors is null");
            }

            // Nested EntitiesDescriptor children are dropped, so only direct EntityDescriptor
            // children count toward the one-entity rule.
            final ImmutableList<EntityDescriptorType> entityDescriptors = potentialEntityDescriptors.stream()
                .filter(o -> o instanceof EntityDescriptorType)
                .map(o -> (EntityDescriptorType) o)
                .collect(ImmutableList.toImmutableList());

            final int entityDescriptorsCount = entityDescriptors.size();
            // For example, a wrapper holding two EntityDescriptors fails with "Expected exactly
            // one Entity Descriptor but got 2", and one holding only nested EntitiesDescriptors
            // fails with "got 0".
            if (entityDescriptorsCount != 1) {
                throw new WebAuthStrategyAdapterException(
                    String.format("Expected exactly one Entity Descriptor but got %d", entityDescriptorsCount));
            }

            entityDescriptor = entityDescriptors.get(0);

        } else {

            final DeserializedObjectWrapper<EntityDescriptorType> deserializedObjectWrapper =
                deserialize(serializedMetadata, EntityDescriptorType.class);
            metadataDocument = deserializedObjectWrapper.getDocument();
            entityDescriptor = deserializedObjectWrapper.getDeserializedObject();
        }

        // Role descriptors of other kinds, such as SP descriptors, are filtered out before the
        // count check.
        final List<IDPSSODescriptorType> idpssoDescriptors = entityDescriptor.
            getRoleDescriptorOrIDPSSODescriptorOrSPSSODescriptor().stream()
            .filter(roleDescriptorType -> roleDescriptorType instanceof IDPSSODescriptorType)
            .map(o -> (IDPSSODescriptorType) o)
            .collect(Collectors.toList());

        // There must be exactly one IDP SSO descriptor
        if (idpssoDescriptors.size() != 1) {
            throw new WebAuthStrategyAdapterException("There must be exactly one IDP SSO Descriptor");
        }

        final IDPSSODescriptorType idpssoDescriptorType = idpssoDescriptors.get(0);

        // This entity ID becomes the `entityId` setting that `create` later hands to the response
        // factory.
        final String entityId = entityDescriptor.getEntityID();

        // `ImmutableMultimap` keeps insertion order per key, so `findFirst` below returns the
        // first endpoint of a binding in document order.
        final ImmutableMultimap.Builder<SAMLBinding, SAMLServiceConfig> ssoServiceConfigMultimapBuilder =
            ImmutableMultimap.builder();
        for (EndpointType endPointType : idpssoDescriptorType.getSingleSignOnService()) {
            final String uriString = endPointType.getLocation();
            final URI uri;
            try {
                // A Location that is not a valid URI drops only that endpoint; the import
                // continues with the rest.
                uri = new URI(uriString);
            } catch (URISyntaxException e) {
                LOG.debugf("Unable to parse URI \"%s\" from SSO Service Location", uriString, e);
                continue;
            }

            final String bindingId = endPointType.getBinding();
            final SAMLBinding binding;
            try {
                // A binding identifier that `SAMLBinding.fromId` rejects drops only that endpoint
                // as well.
                binding = SAMLBinding.fromId(bindingId);
            } catch (IllegalArgumentException e) {
                LOG.debugf("Unable to parse the SSO Service Binding for \"%s\"", bindingId, e);
                continue;
            }

            final SAMLServiceConfig ssoServiceConfig = SAMLServiceConfig.of(uri, binding);
            ssoServiceConfigMultimapBuilder.put(binding, ssoServiceConfig);
        }

        final ImmutableMultimap<SAMLBinding, SAMLServiceConfig> ssoServiceConfigs = ssoServiceConfigMultimapBuilder.build();

        // POST is preferred regardless of document order. For example, metadata listing a Redirect
        // endpoint and then a POST endpoint yields the POST one. Only when no POST endpoint
        // survived parsing is the first Redirect endpoint taken, and with neither the import
        // fails.
        SAMLServiceConfig ssoServiceConfig = ssoServiceConfigs.get(SAMLBinding.HTTP_POST)
            .stream().findFirst()
            .orElse(null);

        if (ssoServiceConfig == null) {
            ssoServiceConfig = ssoServiceConfigs.get(SAMLBinding.HTTP_REDIRECT)
                .stream().findFirst()
                .orElseThrow(() -> new WebAuthStrategyAdapterException(
                    "IDP SSO Service does not support HTTP POST or REDIRECT bindings"));
        }

        // Logout endpoints are parsed under the same rules as sign-on endpoints: bad URIs and
        // unknown bindings are skipped with a debug log.
        final ImmutableMultimap.Builder<SAMLBinding, SAMLServiceConfig> sloServiceConfigMultimapBuilder =
            ImmutableMultimap.builder();
        for (EndpointType endPointType : idpssoDescriptorType.getSingleLogoutService()) {
            final String uriString = endPointType.getLocation();
            final URI uri;
            try {
                uri = new URI(uriString);
            } catch (URISyntaxException e) {
                LOG.debugf("Unable to parse URI \"%s\" from SLO Service Location", uriString, e);
                continue;
            }

            final String bindingId = endPointType.getBinding();
            final SAMLBinding binding;
            try {
                binding = SAMLBinding.fromId(bindingId);
            } catch (IllegalArgumentException e) {
                LOG.debugf("Unable to parse the SLO Service Binding for \"%s\"", bindingId, e);
                continue;
            }

            final SAMLServiceConfig sloServiceConfig = SAMLServiceConfig.of(uri, binding);
            sloServiceConfigMultimapBuilder.put(binding, sloServiceConfig);
        }

        // The XPath runs over the DOM produced by the same deserialization, so the keys are read
        // from exactly the document that passed schema validation.
        final XPathWrapper xPathWrapper = new XPathWrapper(metadataDocument, new SAMLNamespaceContext());

        final NodeList keyInfoNodes;
        try {
            final String keyInfoXpath;
            // The root element differs between the two metadata shapes, so the XPath must match
            // the branch taken above.
            if (hasMultipleEntityDescriptors) {
                keyInfoXpath = METADATA_MULTI_ENTITY_KEY_INFO_XPATH;
            } else {
                keyInfoXpath = METADATA_SINGLE_ENTITY_KEY_INFO_XPATH;
            }
            keyInfoNodes = (NodeList) xPathWrapper.execute(
                keyInfoXpath,
                XPathConstants.NODESET,
                NodeList.class);
        } catch (XPathExpressionException e) {
            throw new WebAuthStrategyAdapterException("", e);
        }

        final ImmutableList.Builder<SAMLCertificateConfig> samlSignatureVerifyingCertificateConfigBuilder = ImmutableList.builder();
        final ImmutableList.Builder<SAMLKeyConfig> samlSignatureVerifyingKeyBuilder = ImmutableList.builder();
        // Each KeyInfo is handled on its own. Any failure for one item logs at debug level and
        // moves on, so a single bad entry never aborts the import.
        for (int keyInfoIndex = 0; keyInfoIndex < keyInfoNodes.getLength(); keyInfoIndex++) {
            final Node keyInfoNode = keyInfoNodes.item(keyInfoIndex);

            final Element keyInfoElement;
            final String samlKeyTypeString;

            // The `use` attribute is read from the parent KeyDescriptor. When it is absent, the
            // key counts as signing; when it parses to any type other than SIGNING, or does not
            // parse at all, this KeyInfo is skipped.
            final Node samlKeyTypeNode = keyInfoNode.getParentNode()
                .getAttributes()
                .getNamedItem("use");

            if (samlKeyTypeNode == null) {
                LOG.debugf("KeyInfo %d has omitted key usage - treating as 'signing'", keyInfoIndex);
            } else {
                samlKeyTypeString = samlKeyTypeNode.getTextContent();
                final SAMLKeyType samlKeyType;
                try {
                    samlKeyType = SAMLKeyType.parse(samlKeyTypeString);
                } catch (IllegalArgumentException e) {
                    LOG.debugf("KeyInfo %d has unsupported key usage %s", keyInfoIndex, samlKeyTypeString, e);
                    continue;
                }

                if (samlKeyType != SAMLKeyType.SIGNING) {
                    LOG.debugf("KeyInfo %d has unsupported key usage %s", keyInfoIndex, samlKeyType);
                    continue;
                }
            }

            // The `KeyInfo` constructor needs a DOM `Element`, so any other node type is skipped.
            if (keyInfoNode instanceof Element == false) {
                LOG.debugf("KeyInfo %d DOM Node is not an instance of a DOM Element", keyInfoIndex);
                continue;
            }

            keyInfoElement = (Element) keyInfoNode;

            final KeyInfo keyInfo;
            try {
                keyInfo = new KeyInfo(keyInfoElement, "");
            } catch (XMLSecurityException e) {
                LOG.debugf("Unable to create the KeyInfo %d from the DOM Element", keyInfoIndex, e);
                continue;
            }

            // Every certificate in every X509Data entry is collected and turned back into a
            // `SAMLCertificateConfig`, the form `create` later converts with `toCertificate`.
            for (int x509DataIndex = 0; x509DataIndex < keyInfo.lengthX509Data(); x509DataIndex++) {
                final X509Data x509Data;
                try {
                    x509Data = keyInfo.itemX509Data(x509DataIndex);
                } catch (XMLSecurityException e) {
                    LOG.debugf("Unable to get X509Data item %d from KeyInfo %d", x509DataIndex, keyInfoIndex, e);
                    continue;
                }

                for (int certificateIndex = 0; certificateIndex < x509Data.lengthCertificate(); certificateIndex++) {
                    final XMLX509Certificate xmlX509Certificate;
                    try {
                        xmlX509Certificate = x509Data.itemCertificate(certificateIndex);
                    } catch (XMLSecurityException e) {
                        LOG.debugf(
                            "Unable to get XMLX509Certificate %d from X509Data %d from KeyInfo %d",
                            certificateIndex, x509DataIndex, keyInfoIndex, e);
                        continue;
                    }

                    final X509Certificate x509Certificate;
                    try {
                        x509Certificate = xmlX509Certificate.getX509Certificate();
                    } catch (XMLSecurityException e) {
                        LOG.debugf(
                            "Unable to get X509Certificate from XMLX509Certificate %d from X509Data %d from KeyInfo %d",
                            certificateIndex, x509DataIndex, keyInfoIndex, e);
                        continue;
                    }

                    final SAMLCertificateConfig certificateConfig;
                    try {
                        certificateConfig = SAMLCertificateConfig.fromCertificate(x509Certificate);
                    } catch (CertificateEncodingException e) {
                        LOG.debugf(
                            "Unable to create SAMLCertificateConfig from X509Certificate %d from X509Data %d from KeyInfo %d",
                            certificateIndex, x509DataIndex, keyInfoIndex, e);
                        continue;
                    }

                    samlSignatureVerifyingCertificateConfigBuilder.add(certificateConfig);
                }
            }

            // Each KeyValue contributes its public key, stored as a `SAMLKeyConfig` for `create`
            // to rebuild with `toKey`.
            for (int keyValueIndex = 0; keyValueIndex < keyInfo.lengthKeyValue(); keyValueIndex++) {
                final KeyValue keyValue;
                try {
                    keyValue = keyInfo.itemKeyValue(keyValueIndex);
                } catch (XMLSecurityException e) {
                    LOG.debugf(
                        "Unable to get KeyValue %d from KeyInfo %d", keyValueIndex, keyInfoIndex, e);
                    continue;
                }

                final Key key;
                try {
                    key = keyValue.getPublicKey();
                } catch (XMLSecurityException e) {
                    LOG.debugf(
                        "Unable to get Key from KeyValue %d from KeyInfo %d", keyValueIndex, keyInfoIndex, e);
                    continue;
                }

                final SAMLKeyConfig keyConfig = SAMLKeyConfig.fromKey(key);
                samlSignatureVerifyingKeyBuilder.add(keyConfig);
            }
        }

        // Both lists may be empty if no usable signing material was found; the import still
        // succeeds.
        final ImmutableList<SAMLCertificateConfig> samlSignatureVerifyingCertificateConfigs =
            samlSignatureVerifyingCertificateConfigBuilder.build();
        final ImmutableList<SAMLKeyConfig> samlSignatureVerifyingKeyConfigs =
            samlSignatureVerifyingKeyBuilder.build();

        // The fixed defaults are ACS binding POST, name-ID format UNSPECIFIED, forceAuthn off,
        // Response signature checking on and Assertion signature checking off. Under these
        // settings `create` adds only the Response-level signature decorator, using the extracted
        // certificates and keys.
        final SAMLWebAuthStrategyConfig samlWebAuthStrategyConfig =
            SAMLWebAuthStrategyConfig.builder()
                .entityId(entityId)
                .acsBinding(SAMLBinding.HTTP_POST)
                .nameIdFormat(SAMLNameIDFormat.UNSPECIFIED)
                .ssoServiceConfig(ssoServiceConfig)
                .forceAuthn(false)
                .validateSignature(true)
                .wantAssertionsSigned(false)
                .signatureVerifyingCertificates(samlSignatureVerifyingCertificateConfigs)
                .signatureVerifyingKeys(samlSignatureVerifyingKeyConfigs)
                .build();

        // Encoded with the same `GSON` that `create` and `onConfigChange` decode with, so the
        // stored tree round-trips through the registered adapters.
        final JsonElement webAuthStrategyJsonConfig =
            GSON.toJsonTree(samlWebAuthStrategyConfig, SAMLWebAuthStrategyConfig.class);

        return new WebAuthStrategyConfig(TYPE_ID, webAuthStrategyJsonConfig);
    }

    /**
     * The same direct-mapping config, reading the Subject NameID, is passed as both arguments to
     * the builder.
     */
    @Nonnull
    @Override
    public UserAttributeMapperConfig defaultUserAttributeMapperConfig() {
        final AttributeMapperConfig attributeMapperConfig = new AttributeMapperConfig(
            "direct",
            new DirectAttributeMapperConfig(SUBJECT_NAME_ID_XPATH).toJsonTree()
        );

        return UserAttributeMapperConfig.builder(attributeMapperConfig, attributeMapperConfig).build();
    }

    /**
     * Decodes and re-encodes the config through the registered adapters. The returned tree is the
     * form those adapters write, which is the form `create` decodes.
     */
    @Nonnull
    @Override
    public JsonElement onConfigChange(@Nonnull JsonElement config) {
        final SAMLWebAuthStrategyConfig samlConfig = GSON.fromJson(config, SAMLWebAuthStrategyConfig.class);
        return GSON.toJsonTree(samlConfig, SAMLWebAuthStrategyConfig.class);
    }

    /**
     * Supplied to the adapter's constructor and passed on only to the HTTP POST request factory.
     * It maps a current URI string to a `URI` and may throw `URISyntaxException`.
     */
    @FunctionalInterface
    public interface BrokerUriCreator {

        URI create(@Nonnull String currentUri) throws URISyntaxException;

    }
}
