/*
 * Serves the SAML web routes. One route turns a pending sign-in's relay state into an HTML form
 * that POSTs the serialized AuthnRequest to the identity provider's Destination. Two routes return
 * service-provider metadata XML. `mount` registers all three as open, uncached GET routes, and
 * `createBrokerUri` builds the path to the first. The SSO handler reads the AuthnRequest and its
 * serializer from the web-auth state stored under the relay state, so both must be stored there
 * before the browser arrives. Metadata uses the incoming request's scheme, host and port, plus the
 * named SAML identity provider's settings when a name is given.
 */
package com.garvozo.ignition.gateway.auth.saml;

import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.ListMultimap;
import com.garvozo.ignition.common.auth.redirect.FormClientRedirect;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.auth.idp.ManagedIdentityProvider;
import com.garvozo.ignition.gateway.auth.idp.saml.SAMLIdentityProviderConfig;
import com.garvozo.ignition.gateway.auth.idp.saml.SAMLIdentityProviderType;
import com.garvozo.ignition.gateway.auth.saml.binding.SAMLBinding;
import com.garvozo.ignition.gateway.auth.saml.binding.http.request.SAMLHttpPostRequestFactory;
import com.garvozo.ignition.gateway.auth.saml.binding.message.SAMLRequestHttpBindingMessage;
import com.garvozo.ignition.gateway.auth.saml.metadata.EntityDescriptorType;
import com.garvozo.ignition.gateway.auth.saml.metadata.EntityDescriptorTypeBuilder;
import com.garvozo.ignition.gateway.auth.saml.metadata.ObjectFactory;
import com.garvozo.ignition.gateway.auth.saml.metadata.SPSSODescriptorType;
import com.garvozo.ignition.gateway.auth.saml.metadata.SPSSODescriptorTypeBuilder;
import com.garvozo.ignition.gateway.auth.saml.namespace.SAMLNameSpacePrefixMapper;
import com.garvozo.ignition.gateway.auth.saml.protocol.AuthnRequestType;
import com.garvozo.ignition.gateway.auth.saml.serialization.SAMLSerializerException;
import com.garvozo.ignition.gateway.auth.util.AuthUtil;
import com.garvozo.ignition.gateway.auth.web.WebAuthRequestCollection;
import com.garvozo.ignition.gateway.dataroutes.AccessControlStrategy;
import com.garvozo.ignition.gateway.dataroutes.HttpMethod;
import com.garvozo.ignition.gateway.dataroutes.RequestContext;
import com.garvozo.ignition.gateway.dataroutes.RouteGroup;

import jakarta.servlet.http.HttpServletResponse;
import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBElement;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Marshaller;
import jakarta.xml.bind.PropertyException;

import java.io.IOException;
import java.io.StringWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import javax.xml.validation.Schema;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.utils.URIBuilder;
import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.consumer.InvalidJwtException;
import org.xml.sax.SAXException;

public class SAMLRoutes {
    /**
     * `createBrokerUri` puts this key after "/data/". The path it returns reaches the sso route
     * only when the route group is served under this same key.
     */
    public static final String ROUTE_GROUP_KEY = "saml";
    /**
     * A format template. `mount` fills it with ":relayState" to declare a route parameter, and
     * `createBrokerUri` fills it with an actual relay-state value.
     */
    private static final String SSO_ROUTE = "/sso/%s";
    private static final String SP_METADATA_ROUTE = "/metadata/sp";
    /**
     * Shares the `spMetadata` handler with SP_METADATA_ROUTE. `spMetadata` takes its
     * identity-provider branch only when a "name" parameter is present.
     */
    private static final String NAMED_SP_METADATA_ROUTE = "/metadata/sp/:name";
    private static final LoggerEx LOG = LoggerEx.newBuilder().build("gateway.SAMLRoutes");
    private static final ObjectFactory METADATA_OBJECT_FACTORY = new ObjectFactory();
    /**
     * Response type set by `mount` on both metadata routes.
     */
    private static final String SAML_METADATA_MIME_TYPE = "application/samlmetadata+xml";

    /**
     * Returns null so a handler can send the error and end in one `return` statement. After
     * `sendError` the response is committed, so the caller must write nothing more.
     */
    private static Void error(HttpServletResponse response, int code, String message) throws IOException {
        response.sendError(code, message);

        return null;
    }

    /**
     * The detailed cause goes only to the debug log. The client always gets the same generic 500
     * message.
     */
    private static Void internalServerError(HttpServletResponse response, String logMessage, Object... logMessageArgs) throws IOException {
        LOG.debugf(logMessage, logMessageArgs);

        return SAMLRoutes.error(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Internal Server Error - Check Logs");
    }

    /**
     * Used when the relay state matches no pending callback: the relay state is then read as a JWT
     * with a "uri" claim. A bad JWT throws InvalidJwtException. A missing or non-string claim
     * makes the cast or `new URI` throw. `sso` catches all of these and answers 400.
     */
    private static URI parseErrorUri(String state) throws InvalidJwtException, URISyntaxException {
        JwtClaims jwtClaims = AuthUtil.deserializeJwt(state);

        String uri = (String) jwtClaims.getClaimValue("uri");

        return new URI(uri);
    }

    /**
     * Looks up the relay state among this request's pending web-auth callbacks. With no match it
     * falls back to the error-JWT redirect. Otherwise it serializes the stored AuthnRequest and
     * returns HTML for a POST form to the request's Destination. Every failure after a callback is
     * found is a 500.
     */
    private Object sso(RequestContext req, HttpServletResponse res) throws IOException {
        String relayState = req.getParameter("relayState");
        // A null, empty or whitespace-only relay state is a 400 before any lookup.
        if (StringUtils.isBlank(relayState)) {
            return SAMLRoutes.error(res, HttpServletResponse.SC_BAD_REQUEST, "Bad relay state");
        }

        // Both a missing callback collection and a missing entry for this relay state become null
        // here.
        WebAuthRequestCollection.WebAuthCallback webAuthCallback = WebAuthRequestCollection.get(req)
                .flatMap(webAuthRequests -> webAuthRequests.get(relayState)).orElse(null);

        if (webAuthCallback == null) {
            // Check if this state was an error state
            URI redirectUri;
            try {
                // Try to parse the JWT. If successful, then it is an error and we are handled.
                // If unsuccessful, then this may not be an error so we return a 400.
                redirectUri = parseErrorUri(relayState);
            } catch (Exception e) {
                LOG.debug("Unable to parse the error redirect URI from the relay state JWT", e);

                return SAMLRoutes.error(res, HttpServletResponse.SC_BAD_REQUEST, "Unknown or expired state");
            }

            // An error-state relay state ends with a browser redirect, not a form.
            res.sendRedirect(redirectUri.toString());

            return null;
        }

        // The AuthnRequest from the state object
        AuthnRequestType authnRequest;
        try {
            // The catch covers a value stored under "auth-request" that has another type.
            authnRequest = webAuthCallback.webAuthState.get("auth-request", AuthnRequestType.class).orElse(null);
        } catch (ClassCastException e) {
            return SAMLRoutes.internalServerError(res, "Unable to get the AuthnRequest from the state object", e);
        }

        // An empty Optional, meaning nothing stored under the key, also ends in a 500.
        if (authnRequest == null) {
            return SAMLRoutes.internalServerError(res, "AuthnRequest does not exist in the state");
        }

        // The AuthnRequest serializer from the state object
        SAMLHttpPostRequestFactory.AuthnRequestSerializer authnRequestSerializer;
        try {
            // This key must match the one used when the serializer is put into the web-auth state,
            // or the lookup below comes back empty.
            authnRequestSerializer = webAuthCallback.webAuthState.get(
                    "saml-authn-request-serializer",
                    SAMLHttpPostRequestFactory.AuthnRequestSerializer.class
            ).orElse(null);
        } catch (ClassCastException e) {
            return SAMLRoutes.internalServerError(res, "Unable to get the AuthnRequest Serializer from the state object", e);
        }

        if (authnRequestSerializer == null) {
            return SAMLRoutes.internalServerError(res, "AuthnRequest Serializer does not exist in the state");
        }

        // The serialized AuthnRequest
        String serializedAuthnRequest;
        try {
            // Serialization happens here on each hit of the route, using whatever serializer was
            // stored with the request.
            serializedAuthnRequest = authnRequestSerializer.serialize(authnRequest);
        } catch (SAMLSerializerException e) {
            return SAMLRoutes.internalServerError(res, "Unable to serialize the AuthnRequest", e);
        }

        // Create the destination URI
        URI destination;
        try {
            // The form target comes from the stored AuthnRequest itself. A malformed Destination
            // gives a 500.
            destination = new URI(authnRequest.getDestination());
        } catch (URISyntaxException e) {
            return SAMLRoutes.internalServerError(res, "Unable to create the destination URI", e);
        }

        // The parameters of the HTTP POST request
        ListMultimap<String, String> parameters = SAMLRequestHttpBindingMessage.builder()
                .relayState(relayState)
                .samlRequest(serializedAuthnRequest)
                .build()
                .toUrlEncodedData()
                .getAll();

        // The returned HTML holds a form with method post, action set to the destination, and the
        // relay state and serialized request as fields. `copyOf` passes the form an immutable
        // multimap.
        return FormClientRedirect.builder()
                .setTitle("Redirecting to SAML IdP for Authentication")
                .setAction(destination)
                .setMethod("post")
                .setParameters(ImmutableListMultimap.copyOf(parameters))
                .build()
                .toHtml();
    }

    /**
     * Returns a value only if the provider exists, its config type is exactly "saml"
     * (case-sensitive), and its settings are a SAMLIdentityProviderConfig. Any miss gives empty,
     * which `spMetadata` turns into a 404.
     */
    private static Optional<SAMLIdentityProviderConfig> getConfig(String name) {
        return IgnitionGateway
                .get()
                .getIdentityProviderManager()
                .getIdentityProvider(name)
                .map(ManagedIdentityProvider::resource)
                .filter(resource -> "saml".equals(resource.config().type()))
                .flatMap(resource -> resource.config().settings())
                .filter(SAMLIdentityProviderConfig.class::isInstance)
                .map(SAMLIdentityProviderConfig.class::cast);
    }

    /**
     * Builds SP metadata for the gateway as the client reached it. The ACS URL and the default
     * entity ID come from the request's scheme, host and port, so reaching the same gateway
     * through a different host name gives different metadata.
     */
    private Object spMetadata(RequestContext req, HttpServletResponse res) throws IOException {
        URI incomingRequestUri = req.getRequestUri();

        // The acs URI
        String acsUri;
        try {
            // `getPort` returns -1 when the request URI has no explicit port, and URIBuilder then
            // builds the URL without one. The path is fixed, whatever path the request used.
            acsUri = new URIBuilder()
                    .setScheme(incomingRequestUri.getScheme())
                    .setHost(incomingRequestUri.getHost())
                    .setPort(incomingRequestUri.getPort())
                    .setPath("/data/federate/callback/saml")
                    .build()
                    .toString();
        } catch (URISyntaxException e) {
            return SAMLRoutes.internalServerError(res, "Unable to generate the Assertion Consumer Service URI", e);
        }

        // The optional configuration
        String spEntityId = null;
        String idpName = req.getParameter("name");
        boolean wantAssertionsSigned;
        SAMLBinding defaultAcsBinding;
        List<SAMLBinding> otherAcsBindings;

        // If there is no idp name specified, use the generic configuration.
        if (idpName == null) {
            // Generic branch. `parseBoolean` makes any value except a case-insensitive "true",
            // including an absent one, false. HTTP_POST is advertised as the default ACS binding,
            // with HTTP_REDIRECT as the only extra.
            wantAssertionsSigned = Boolean.parseBoolean(req.getParameter("wantAssertionsSigned"));
            defaultAcsBinding = SAMLBinding.HTTP_POST;
            otherAcsBindings = Collections.singletonList(SAMLBinding.HTTP_REDIRECT);
        } else {
            // If the idp name is specified, it must exist
            Optional<SAMLIdentityProviderConfig> optConfig = SAMLRoutes.getConfig(idpName);
            // An unknown name, or a provider that is not SAML, gives a 404 with no message.
            if (optConfig.isEmpty()) {
                res.sendError(HttpServletResponse.SC_NOT_FOUND);
                return null;
            }

            // Set up the various parameters
            SAMLIdentityProviderConfig config = optConfig.get();
            wantAssertionsSigned = config.areAssertionSignaturesRequired();
            boolean spEntityIdEnabled = config.isSpEntityIdEnabled();

            // The configured entity ID is used only when it is both enabled and present. Otherwise
            // `spEntityId` stays null and is derived below.
            if (spEntityIdEnabled) {
                Optional<String> optSpEntityId = config.getSpEntityId();
                if (optSpEntityId.isPresent()) {
                    spEntityId = optSpEntityId.get();
                }
            }

            defaultAcsBinding = config.getAcsBinding();
            // A named provider advertises only its one configured binding.
            otherAcsBindings = Collections.emptyList();
        }

        if (spEntityId == null) {
            // Build the Entity ID
            try {
                spEntityId = new URIBuilder()
                        .setScheme(incomingRequestUri.getScheme())
                        .setHost(incomingRequestUri.getHost())
                        .setPort(incomingRequestUri.getPort())
                        .build()
                        .toString();

            } catch (URISyntaxException e) {
                return SAMLRoutes.internalServerError(res, "Unable to generate the Entity ID", e);
            }
        }

        // Build the SPSSODescriptor
        SPSSODescriptorTypeBuilder spSsoDescriptorBuilder = new SPSSODescriptorTypeBuilder()
                .wantAssertionsSigned(wantAssertionsSigned)
                .addNameIdFormat(SAMLNameIDFormat.UNSPECIFIED)
                .addAssertionConsumerService(defaultAcsBinding, acsUri, true);

        // Each extra binding gets its own ACS entry with the same `acsUri`. Unlike the default
        // entry above, it is added without the third argument.
        otherAcsBindings.forEach(acsBinding -> spSsoDescriptorBuilder.addAssertionConsumerService(acsBinding, acsUri));

        SPSSODescriptorType spSsoDescriptor = spSsoDescriptorBuilder.build();

        // Build the EntityDescriptor
        EntityDescriptorType entityDescriptor = new EntityDescriptorTypeBuilder()
                .entityId(spEntityId)
                .spSsoDescriptor(spSsoDescriptor)
                .build();

        // Get the Marshaller
        JAXBContext jaxbContext;
        try {
            // The JAXB context and the schema come from the same shared helper, so the marshaller
            // and the validation schema describe the same metadata model.
            jaxbContext = SAMLIdentityProviderType.SAML_METADATA_HELPER.getJaxbContext();
        } catch (JAXBException e) {
            return SAMLRoutes.internalServerError(res, "Unable to get the SAML Metadata JAXB Context", e);
        }

        Marshaller marshaller;
        try {
            marshaller = jaxbContext.createMarshaller();
        } catch (JAXBException e) {
            return SAMLRoutes.internalServerError(res, "Unable to create the SAML Metadata Marshaller", e);
        }

        // Set the schema on the marshaller
        Schema schema;
        try {
            schema = SAMLIdentityProviderType.SAML_METADATA_HELPER.getSchema();
        } catch (SAXException e) {
            return SAMLRoutes.internalServerError(res, "Unable to get the SAML Metadata Schema", e);
        }

        // With a schema set, `marshal` validates its output. A descriptor that breaks the metadata
        // schema fails with JAXBException and becomes a 500.
        marshaller.setSchema(schema);

        // Set the namespace mapper on the marshaller
        try {
            // Only the GlassFish JAXB runtime recognizes this property name. Other runtimes throw
            // PropertyException, so prefix mapping applies only where that runtime is in use.
            marshaller.setProperty(
                    "org.glassfish.jaxb.namespacePrefixMapper",
                    new SAMLNameSpacePrefixMapper()
            );
        } catch (PropertyException e) {
            // Ignored; the marshaller keeps its default namespace prefixes
        }

        // Wrap the EntityDescriptor in a JAXBElement
        JAXBElement<EntityDescriptorType> jaxbElement = METADATA_OBJECT_FACTORY.createEntityDescriptor(entityDescriptor);

        // Marshal the EntityDescriptor
        StringWriter sw = new StringWriter();
        try {
            // The XML is built fully in memory, so a failure here still leaves the response
            // unwritten and the 500 can be sent.
            marshaller.marshal(jaxbElement, sw);

        } catch (JAXBException e) {
            return SAMLRoutes.internalServerError(res, "Unable to marshal the SAML SP Metadata", e);
        }

        // The returned string becomes the body, served as SAML_METADATA_MIME_TYPE.
        return sw.toString();
    }

    /**
     * Registers all three routes as open, GET-only and uncached. Both metadata paths use
     * `spMetadata`, which tells them apart only by the "name" parameter.
     */
    public void mount(RouteGroup routes) {
        routes.newRoute(String.format(SSO_ROUTE, ":relayState"))
                .method(HttpMethod.GET)
                .accessControl(AccessControlStrategy.OPEN_ROUTE)
                .type("text/html")
                .handler(this::sso)
                .nocache()
                .mount();

        routes.newRoute(SP_METADATA_ROUTE)
                .method(HttpMethod.GET)
                .accessControl(AccessControlStrategy.OPEN_ROUTE)
                .type(SAML_METADATA_MIME_TYPE)
                .handler(this::spMetadata)
                .nocache()
                .mount();

        routes.newRoute(NAMED_SP_METADATA_ROUTE)
                .method(HttpMethod.GET)
                .accessControl(AccessControlStrategy.OPEN_ROUTE)
                .type(SAML_METADATA_MIME_TYPE)
                .handler(this::spMetadata)
                .nocache()
                .mount();
    }


    /**
     * For relay state "abc" this gives "/data/saml/sso/abc". The relay state is inserted without
     * encoding, so a character not allowed in a URI, such as a space, makes `URI.create` throw
     * IllegalArgumentException.
     */
    public static URI createBrokerUri(String relayState) {
        return URI.create("/data/%s%s".formatted(ROUTE_GROUP_KEY, SSO_ROUTE.formatted(relayState)));
    }
}
