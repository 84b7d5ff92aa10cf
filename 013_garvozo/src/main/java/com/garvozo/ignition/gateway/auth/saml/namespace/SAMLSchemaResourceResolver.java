/*
 * A schema loader calls resolveResource for each import or include it meets. The method first
 * tries the file name at the end of the given location, then the namespace table. It wraps a
 * classpath URL it finds in ClasspathSchemaInput, which opens the bytes only when they are read.
 * The resolver keeps no per-call state, and its only table is an immutable map, so one instance
 * can serve repeated loads.
 */
package com.garvozo.ignition.gateway.auth.saml.namespace;

import java.io.InputStream;
import java.io.Reader;
import java.net.URL;
import java.util.Map;

import org.w3c.dom.ls.LSInput;
import org.w3c.dom.ls.LSResourceResolver;

/**
 * Resolves the schemas that the bundled SAML and WS-Federation schemas import or include from the
 * classpath under {@code /saml/schema}, so that building or using a schema never reads a file or
 * the network. A schema location is matched by its file name; without one, the imported namespace
 * names the bundled schema. Anything else is left unresolved (null), which the callers' "no
 * external access" settings then refuse.
 */
public class SAMLSchemaResourceResolver implements LSResourceResolver {

    /**
     * The leading slash makes getResource look from the classpath root instead of this class's
     * package. The trailing slash lets a bare file name be appended.
     */
    private static final String SCHEMA_ROOT = "/saml/schema/";

    /**
     * This is the fallback used when a location gives no bundled file. Map.ofEntries makes the map
     * immutable and throws IllegalArgumentException at class load on a duplicate namespace.
     */
    private static final Map<String, String> SCHEMA_BY_NAMESPACE = Map.ofEntries(
        Map.entry("urn:oasis:names:tc:SAML:2.0:ac", "saml-schema-authn-context-2.0.xsd"),
        Map.entry("urn:oasis:names:tc:SAML:2.0:assertion", "saml-schema-assertion-2.0.xsd"),
        Map.entry("urn:oasis:names:tc:SAML:2.0:metadata", "saml-schema-metadata-2.0.xsd"),
        Map.entry("urn:oasis:names:tc:SAML:2.0:protocol", "saml-schema-protocol-2.0.xsd"),
        Map.entry("http://www.w3.org/2000/09/xmldsig#", "xmldsig-core-schema.xsd"),
        Map.entry("http://www.w3.org/2001/04/xmlenc#", "xenc-schema.xsd"),
        Map.entry("http://www.w3.org/XML/1998/namespace", "xml.xsd"),
        Map.entry("http://www.w3.org/2005/08/addressing", "ws-addr.xsd"),
        Map.entry("http://docs.oasis-open.org/wsfed/federation/200706", "ws-fed-federation.xsd"),
        Map.entry("http://docs.oasis-open.org/wsfed/authorization/200706", "ws-fed-authorization.xsd"),
        Map.entry("http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702", "ws-securitypolicy-1.2.xsd")
    );

    @Override
    public LSInput resolveResource(
        String type,
        String namespaceURI,
        String publicId,
        String systemId,
        String baseURI
    ) {
        // This stays null until one of the two lookups below finds a bundled schema.
        URL resource = null;
        if (systemId != null && !systemId.isBlank()) {
            // Only the text after the last slash is kept, so "a/b/xml.xsd" and "../xml.xsd" both
            // become "xml.xsd". With no slash, lastIndexOf gives -1 and the whole id is used.
            final String fileName = systemId.substring(systemId.lastIndexOf('/') + 1);
            // A location ending in a slash yields an empty name, which would otherwise look up the
            // schema folder itself.
            if (!fileName.isEmpty()) {
                resource = getClass().getResource(SCHEMA_ROOT + fileName);
            }
        }
        // This also runs when a location was given but named no bundled file, so a known namespace
        // still resolves.
        if (resource == null && namespaceURI != null) {
            // For example, "urn:oasis:names:tc:SAML:2.0:assertion" gives
            // "saml-schema-assertion-2.0.xsd". An unlisted namespace gives null.
            final String fileName = SCHEMA_BY_NAMESPACE.get(namespaceURI);
            if (fileName != null) {
                resource = getClass().getResource(SCHEMA_ROOT + fileName);
            }
        }
        if (resource == null) {
            // Under the LSResourceResolver contract, null leaves resolution of the location to the
            // caller.
            return null;
        }
        // The requested systemId is not kept. The input reports the resource URL instead, while
        // publicId and baseURI pass through.
        return new ClasspathSchemaInput(resource, publicId, baseURI);
    }

    /**
     * A schema read from the classpath. Its system id is the resource's own URL, so that the
     * relative locations inside it resolve through this resolver again.
     */
    private static class ClasspathSchemaInput implements LSInput {

        /**
         * Only the URL is held, not an open stream, so each read starts from the beginning of the
         * resource.
         */
        private final URL resource;
        /**
         * These two are mutable because their setters are honored. The other setters throw, since
         * their values come from the resource.
         */
        private String publicId;
        private String baseURI;

        private ClasspathSchemaInput(URL resource, String publicId, String baseURI) {
            this.resource = resource;
            this.publicId = publicId;
            this.baseURI = baseURI;
        }

        @Override
        public Reader getCharacterStream() {
            // With no character stream or string data, the byte stream is the only source, and the
            // parser works out the encoding from the bytes.
            return null;
        }

        @Override
        public void setCharacterStream(Reader characterStream) {
            throw new UnsupportedOperationException();
        }

        @Override
        public InputStream getByteStream() {
            try {
                // Each call opens a new stream, which the reader must close.
                return resource.openStream();
            } catch (Exception e) {
                // The exception is wrapped as unchecked because getByteStream cannot declare
                // checked exceptions.
                throw new IllegalStateException("Unable to read schema " + resource, e);
            }
        }

        @Override
        public void setByteStream(InputStream byteStream) {
            throw new UnsupportedOperationException();
        }

        @Override
        public String getStringData() {
            return null;
        }

        @Override
        public void setStringData(String stringData) {
            throw new UnsupportedOperationException();
        }

        @Override
        public String getSystemId() {
            // Relative imports inside the schema are resolved against this URL, which brings them
            // back through resolveResource.
            return resource.toExternalForm();
        }

        @Override
        public void setSystemId(String systemId) {
            throw new UnsupportedOperationException();
        }

        @Override
        public String getPublicId() {
            return publicId;
        }

        @Override
        public void setPublicId(String publicId) {
            this.publicId = publicId;
        }

        @Override
        public String getBaseURI() {
            return baseURI;
        }

        @Override
        public void setBaseURI(String baseURI) {
            this.baseURI = baseURI;
        }

        @Override
        public String getEncoding() {
            // Null lets the parser detect the encoding rather than forcing one.
            return null;
        }

        @Override
        public void setEncoding(String encoding) {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean getCertifiedText() {
            // False makes no claim that the text is already normalized.
            return false;
        }

        @Override
        public void setCertifiedText(boolean certifiedText) {
            throw new UnsupportedOperationException();
        }
    }
}
