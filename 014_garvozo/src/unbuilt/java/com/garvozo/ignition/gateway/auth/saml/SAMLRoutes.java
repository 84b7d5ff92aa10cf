/*
 * Serves two gateway HTTP routes for SAML sign-in, which mount registers under a route group. The
 * sso handler finds a pending web-auth callback by its relay state and returns an HTML form that
 * posts the serialized AuthnRequest to its destination. The metadata handler builds
 * service-provider metadata XML from the incoming request's scheme, host and port. createBrokerUri
 * builds the sso path for a relay state. Failures go through error or internalServerError, which
 * send an HTTP error and return null so a handler can end in one return.
 */
package com.garvozo.ignition.gateway.auth.saml;

import com.google.common.collect.ImmutableMultimap;
import com.garvozo.ignition.common.auth.redirect.FormClientRedirect;
import com.garvozo.ignition.common.util.LoggerEx;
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
import com.garvozo.ignition.gateway.auth.web.strategy.saml.SAMLWebAuthStrategyAdapter;
import com.garvozo.ignition.gateway.dataroutes.HttpMethod;
import com.garvozo.ignition.gateway.dataroutes.RequestContext;
import com.garvozo.ignition.gateway.dataroutes.RouteGroup;

import java.io.IOException;
import java.io.StringWriter;
import java.net.URI;
import java.net.URISyntaxException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.servlet.http.HttpServletResponse;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.PropertyException;
import javax.xml.validation.Schema;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.utils.URIBuilder;
import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.consumer.InvalidJwtException;
import org.xml.sax.SAXException;

import static java.lang.String.format;

/**
 * Gateway Scoped Data Routes for SAML
 */
public class SAMLRoutes {

    /**
     * Also used by createBrokerUri to build the sso path, so changing it changes both the route
     * group key and that path.
     */
    public static final String ROUTE_GROUP_KEY = "saml";

    /**
     * Filled with ":relayState" when mounting the route and with a real relay state in
     * createBrokerUri.
     */
    private static final String SSO_ROUTE = "/sso/%s";
    private static final String SP_METADATA_ROUTE = "/metadata/sp";

    private static final LoggerEx LOG = LoggerEx.newBuilder()
        .build("gateway.SAMLRoutes");

    private static final ObjectFactory METADATA_OBJECT_FACTORY = new ObjectFactory();

    private static final String SAML_METADATA_MIME_TYPE = "application/samlmetadata+xml";

    /**
     * Typed as Void and always returning null so a handler can write return this.error(...) once
     * sendError has been called.
     */
    private @Nullable Void error(@Nonnull HttpServletResponse response, int code, @Nonnull String message) throws IOException {
        response.sendError(code, message);
        return null;
    }

    /**
     * Puts the specific cause only in the debug log and sends the client a fixed 500 message.
     */
    private @Nullable Void internalServerError(@Nonnull HttpServletResponse response, @Nonnull String logMessage, @Nonnull Object... logMessageArgs) throws IOException {
        LOG.debugf(logMessage, logMessageArgs);
        return this.error(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Internal Server Error - Check Logs");
    }

    /**
     * Reads the relay state as a JWT and takes its uri claim as the redirect target; a non-string
     * claim throws ClassCastException and a missing one makes new URI throw, both caught by sso.
     */
    private static @Nonnull URI parseErrorUri(@Nonnull String state) throws InvalidJwtException, URISyntaxException {
        JwtClaims jwtClaims = AuthUtil.deserializeJwt(state);
        String uri = (String) jwtClaims.getClaimValue("uri");
        return new URI(uri);
    }

    /**
     * Handles GET /sso/{relayState}; returns null after an error or redirect, otherwise the HTML
     * of a form carrying SAMLRequest and RelayState.
     */
    private Object sso(RequestContext req, HttpServletResponse res) throws IOException {
        String relayState = req.getParameter("relayState");
        // A missing or whitespace-only relay state is rejected with 400 before any state lookup.
        if (StringUtils.isBlank(relayState)) {
            return this.error(res, HttpServletResponse.SC_BAD_REQUEST, "Bad relay state");
        }

        // Pending callbacks are keyed by relay state in a collection tied to the request;
        // getOrCreate gives an empty collection rather than null when none exists yet.
        WebAuthRequestCollection webAuthRequests = WebAuthRequestCollection.getOrCreate(req);
        WebAuthRequestCollection.WebAuthCallback webAuthCallback = webAuthRequests.get(relayState).orElse(null);
        // No pending callback: the relay state is treated as a JWT naming an error URI and the
        // browser is redirected there; any parse failure gives 400 instead.
        if (webAuthCallback == null) {
            URI redirectUri;
            try {
                redirectUri = parseErrorUri(relayState);
            } catch (Exception e) {
                LOG.debug("Unable to parse the error redirect URI from the relay state JWT", e);
                return this.error(res, HttpServletResponse.SC_BAD_REQUEST, "Unknown or expired state");
            }
            res.sendRedirect(redirectUri.toString());
            return null;
        }

        AuthnRequestType authnRequest;
        try {
            // The state holds the AuthnRequest under "auth-request"; a stored value of another
            // type surfaces as ClassCastException and becomes a 500.
            authnRequest = webAuthCallback.webAuthState.get("auth-request", AuthnRequestType.class).orElse(null);
        } catch (ClassCastException e) {
            return this.internalServerError(res, "Unable to get the AuthnRequest from the state object", e);
        }
        if (authnRequest == null) {
            return this.internalServerError(res, "AuthnRequest does not exist in the state");
        }

        SAMLHttpPostRequestFactory.AuthnRequestSerializer authnRequestSerializer;
        try {
            // The serializer comes from the same state object as the AuthnRequest; both must be
            // present, and either one missing ends in a 500.
            authnRequestSerializer =
                webAuthCallback.webAuthState.get(
                        "saml-authn-request-serializer",
                        SAMLHttpPostRequestFactory.AuthnRequestSerializer.class
                ).orElse(null);
        } catch (ClassCastException e) {
            return this.internalServerError(res, "Unable to get the AuthnRequest Serializer from the state object", e);
        }
        if (authnRequestSerializer == null) {
            return this.internalServerError(res, "AuthnRequest does not exist in the state");
        }

        String serializedAuthnRequest;
        try {
            serializedAuthnRequest = authnRequestSerializer.serialize(authnRequest);
        } catch (SAMLSerializerException e) {
            return this.internalServerError(res, "Unable to serialize the AuthnRequest", e);
        }

        URI destination;
        try {
            // The form posts to the AuthnRequest's own Destination, so an unparseable destination
            // is a 500 rather than a client error.
            destination = new URI(authnRequest.getDestination());
        } catch (URISyntaxException e) {
            return this.internalServerError(res, "Unable to create the destination URI", e);
        }

        // Builds the binding message from relay state and serialized request and flattens it to
        // url-encoded name/value pairs that become the form fields.
        ImmutableMultimap<String, String> parameters =
            SAMLRequestHttpBindingMessage.builder()
                .relayState(relayState)
                .samlRequest(serializedAuthnRequest)
                .build()
                .toUrlEncodedData()
                .getAll();

        return FormClientRedirect.builder()
            .setTitle("Redirecting to SAML IdP for Authentication")
            .setAction(destination)
            .setMethod("post")
            .setParameters(parameters)
            .build()
            .toHtml();
    }

    /**
     * Handles GET /metadata/sp; every URI in the returned EntityDescriptor comes from the request
     * that fetched it, so fetching through another host or port names that host or port.
     */
    private Object spMetadata(RequestContext req, HttpServletResponse res) throws IOException {
        URI incomingRequestUri = req.getRequestUri();

        String acsUri;
        try {
            acsUri = new URIBuilder()
                .setScheme(incomingRequestUri.getScheme())
                .setHost(incomingRequestUri.getHost())
                .setPort(incomingRequestUri.getPort())
                .setPath("/data/federate/callback/saml")
                .build()
                .toString();
        } catch (URISyntaxException e) {
            return this.internalServerError(res, "Unable to generate the Assertion Consumer Service URI", e);
        }

        // Only the text "true", in any case, enables signed assertions; a missing parameter gives
        // false.
        boolean wantAssertionsSigned = Boolean.parseBoolean(req.getParameter("wantAssertionsSigned"));

        // Both bindings point at the same ACS URI, only the POST entry gets the extra true
        // argument, and the only NameID format offered is unspecified.
        SPSSODescriptorType spSsoDescriptor =
            new SPSSODescriptorTypeBuilder()
                .wantAssertionsSigned(wantAssertionsSigned)
                .addAssertionConsumerService(SAMLBinding.HTTP_POST, acsUri, true)
                .addAssertionConsumerService(SAMLBinding.HTTP_REDIRECT, acsUri)
                .addNameIdFormat(SAMLNameIDFormat.UNSPECIFIED)
                .build();

        String entityId;
        try {
            // The entity ID is the origin alone, the ACS URI without its path.
            entityId = new URIBuilder()
                .setScheme(incomingRequestUri.getScheme())
                .setHost(incomingRequestUri.getHost())
                .setPort(incomingRequestUri.getPort())
                .build()
                .toString();
        } catch (URISyntaxException e) {
            return this.internalServerError(res, "Unable to generate the Entity ID", e);
        }

        EntityDescriptorType entityDescriptor =
            new EntityDescriptorTypeBuilder()
                .entityId(entityId)
                .spSsoDescriptor(spSsoDescriptor)
                .build();

        JAXBContext jaxbContext;
        try {
            jaxbContext = SAMLWebAuthStrategyAdapter.SAML_METADATA_HELPER.getJaxbContext();
        } catch (JAXBException e) {
            return this.internalServerError(res, "Unable to get the SAML Metadata JAXB Context", e);
        }

        Marshaller marshaller;
        try {
            marshaller = jaxbContext.createMarshaller();
        } catch (JAXBException e) {
            return this.internalServerError(res, "Unable to create the SAML Metadata Marshaller", e);
        }

        Schema schema;
        try {
            schema = SAMLWebAuthStrategyAdapter.SAML_METADATA_HELPER.getSchema();
        } catch (SAXException e) {
            return this.internalServerError(res, "Unable to get the SAML Metadata Schema", e);
        }

        // With a schema set, marshal validates the output and fails with JAXBException when the
        // document does not conform, which becomes a 500.
        marshaller.setSchema(schema);
        try {
            // This property name belongs to the JAXB reference implementation; when it is
            // accepted, the mapper chooses the namespace prefixes.
            marshaller.setProperty("com.sun.xml.bind.namespacePrefixMapper", new SAMLNameSpacePrefixMapper());
        } catch (PropertyException ignored) {
            // Not all marshallers support the prefix mapper
        }

        JAXBElement<EntityDescriptorType> jaxbElement = METADATA_OBJECT_FACTORY.createEntityDescriptor(entityDescriptor);

        StringWriter sw = new StringWriter();
        try {
            marshaller.marshal(jaxbElement, sw);
        } catch (JAXBException e) {
            return this.internalServerError(res, "Unable to marshal the SAML SP Metadata", e);
        }

        // The string becomes the response body, sent with the SAML metadata MIME type set in
        // mount.
        return sw.toString();
    }

    /**
     * Registers both GET routes with caching disabled; the sso path keeps :relayState as a
     * placeholder segment.
     */
    public void mount(@Nonnull RouteGroup routes) {
        routes.newRoute(format(SSO_ROUTE, ":relayState"))
            .method(HttpMethod.GET)
            .type("text/html")
            .handler(this::sso)
            .nocache()
            .mount();

        routes.newRoute(SP_METADATA_ROUTE)
            .method(HttpMethod.GET)
            .type(SAML_METADATA_MIME_TYPE)
            .handler(this::spMetadata)
            .nocache()
            .mount();
    }

    /**
     * Builds the relative URI that leads to sso, e.g. relay state abc gives /data/saml/sso/abc;
     * the relay state is inserted unescaped, so characters illegal in a URI make the constructor
     * throw URISyntaxException.
     */
    public static @Nonnull URI createBrokerUri(@Nonnull String relayState) throws URISyntaxException {
        return new URI("/data" + "/" + ROUTE_GROUP_KEY + format(SSO_ROUTE, relayState));
    }
}
