package com.garvozo.ignition.gateway.auth.saml.parsing;

import com.google.common.collect.ImmutableList;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.auth.saml.XPathWrapper;
import com.garvozo.ignition.gateway.auth.saml.namespace.SAMLNamespaceContext;

import java.security.Key;
import java.security.cert.X509Certificate;
import java.util.stream.IntStream;

import javax.annotation.Nonnull;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import org.apache.commons.lang3.StringUtils;
import org.apache.xml.security.Init;
import org.apache.xml.security.exceptions.XMLSecurityException;
import org.apache.xml.security.signature.XMLSignature;
import org.apache.xml.security.signature.XMLSignatureException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SignatureValidatingSAMLDocumentParserDecorator extends SAMLDocumentParserDecorator {

    private static final LoggerEx LOG = LoggerEx.newBuilder().build("gateway.SignatureValidatingSAMLDocumentParserDecorator");
    private final XPathWrapper.Creator xPathWrapperCreator;
    private final XMLSignatureWrapperCreator xmlSignatureWrapperCreator;

    private static final String ORG_APACHE_XML_SECURITY_IGNORE_LINE_BREAKS_PROPERTY =
        "org.apache.xml.security.ignoreLineBreaks";

    /**
     * Tells the apache XML security library to ignore line-breaks, then initializes the library.
     */
    static {
        // This property must be set before Init.init runs in the same static block, so
        // initialization sees it.
        System.setProperty(ORG_APACHE_XML_SECURITY_IGNORE_LINE_BREAKS_PROPERTY, Boolean.toString(true));

        // Initialize the apache XML security library
        Init.init();
    }

    private final String xPathToSignedNode;
    private final boolean expectExactlyOneSignedNode;
    private final ImmutableList<X509Certificate> signingCertificates;
    private final ImmutableList<Key> signingKeys;

    public SignatureValidatingSAMLDocumentParserDecorator(
        @Nonnull SAMLDocumentParser delegate,
        @Nonnull XPathWrapper.Creator xPathWrapperCreator,
        @Nonnull XMLSignatureWrapperCreator xmlSigWrapperCreator,
        @Nonnull String xPathToSignedNode,
        boolean expectExactlyOneSignedNode,
        @Nonnull ImmutableList<X509Certificate> signingCertificates,
        @Nonnull ImmutableList<Key> signingKeys
    ) {
        super(delegate);
        this.xPathWrapperCreator = xPathWrapperCreator;
        this.xmlSignatureWrapperCreator = xmlSigWrapperCreator;
        this.xPathToSignedNode = xPathToSignedNode;
        this.expectExactlyOneSignedNode = expectExactlyOneSignedNode;
        this.signingCertificates = signingCertificates;
        this.signingKeys = signingKeys;
    }

    /**
     * Whether the signature is valid for any of the values from {@code values} using the check method defined by
     * {@code signatureVerifier}.
     *
     * @return true if the signature is valid for any value from {@code values}, false otherwise
     */
    private static <T> boolean isSignatureValid(
        @Nonnull ImmutableList<T> values, @Nonnull XMLSignatureVerifier<T> signatureVerifier
    ) {
        for (T value : values) {
            boolean isSignatureValid;
            try {
                isSignatureValid = signatureVerifier.verify(value);
            }
            catch (XMLSignatureException e) {
                LOG.debug("Unable to check the XML signature value", e);
                continue;
            }

            if (isSignatureValid) {
                return true;
            }
        }

        return false;
    }

    @Nonnull
    private Node getOnlyChild(int signedNodeIndex, @Nonnull Node parent, @Nonnull String childName)
        throws SAMLDocumentParserException {
        // Get all the child nodes that match the given "childName"
        NodeList nodeList = parent.getChildNodes();
        ImmutableList<Node> candidates = IntStream.range(0, nodeList.getLength())
            .mapToObj(nodeList::item)
            .filter(node -> StringUtils.equals(childName, node.getLocalName()))
            .collect(ImmutableList.toImmutableList());

        // Assert that there is really only one child
        int count = candidates.size();
        if (count != 1) {
            throw new SAMLDocumentParserException(
                String.format(
                    "Expected one %s candidate for signed node %d and xPath %s but got %d",
                    childName,
                    signedNodeIndex,
                    xPathToSignedNode,
                    count
                )
            );
        }

        return candidates.get(0);
    }

    private void validate(@Nonnull Document document, int signedNodeIndex, @Nonnull Node signedNode)
        throws SAMLDocumentParserException {

        // Get the child node that matches the "Signature" name and ensure this child exists only once
        Node signatureNode = getOnlyChild(signedNodeIndex, signedNode, "Signature");

        // Get the SignedInfo node of the Signature node and ensure it exists only once
        Node signedInfoNode = getOnlyChild(signedNodeIndex, signatureNode, "SignedInfo");

        // Get the Reference child node of the SignedInfo node and ensure it exists only once
        Node referenceNode = getOnlyChild(signedNodeIndex, signedInfoNode, "Reference");

        // Get the URI attribute of the Reference node
        // Note that it has the form 'URI="#$id"', referencing a signed component, who's "ID" is set to $id
        String referenceId = referenceNode.getAttributes().getNamedItem("URI").getTextContent();

        // Remove the initial '#' from the 'URI' attribute value which gives us the tagged "ID" value
        referenceId = StringUtils.replace(referenceId, "#", "");

        // Get the node that has the expected tagged "ID" value, ensure it is the exact same node we are expecting
        Node onFailureSignedNode = signedNode;
        // getElementById finds only IDs registered as ID attributes, so this depends on the
        // ID-tagging step having run on this document. An unknown ID gives null and fails the
        // same-node check.
        Node onSuccessSignedNode = document.getElementById(referenceId);
        // Requiring the referenced node to be the node selected by the XPath prevents a valid
        // signature over a different element from being accepted for this one.
        if (!onFailureSignedNode.isSameNode(onSuccessSignedNode)) {
            throw new SAMLDocumentParserException(
                String.format(
                    "The XML Signature reference node is not the same node as the expected signed node %d for xPath %s",
                    signedNodeIndex,
                    xPathToSignedNode
                )
            );
        }

        // Check that the Signature node is truly an XML element
        if (!(signatureNode instanceof Element)) {
            throw new SAMLDocumentParserException(
                String.format("Signature Node %d for xPath %s is not an Element", signedNodeIndex, xPathToSignedNode)
            );
        }
        Element sigElement = (Element) signatureNode;

        // Create the XML Signature object for verification
        XMLSignatureWrapper xmlSignature;
        try {
            // We want to secure validate per the XML Signature specifications
            xmlSignature = xmlSignatureWrapperCreator.create(sigElement, "", true);
        }
        catch (XMLSecurityException e) {
            throw new SAMLDocumentParserException(
                String.format(
                    "Unable to create the XML Signature object for signed node %d and xPath %s",
                    signedNodeIndex,
                    xPathToSignedNode
                ),
                e
            );
        }

        // if the signature is valid for any X509 signing certificates, then we assume the signature follows
        if (isSignatureValid(signingCertificates, xmlSignature::checkSignatureValue)) {
            return;
        }

        // if the signature is valid for any signing keys, then we assume the signature follows
        if (isSignatureValid(signingKeys, xmlSignature::checkSignatureValue)) {
            return;
        }

        // The signature is not valid for any X509 signing certificates or any signing keys, fail!
        throw new SAMLDocumentParserException(
            String.format(
                "Signature is invalid for each signing certificate and key for signed node %d and xPath %s",
                signedNodeIndex,
                xPathToSignedNode
            )
        );
    }

    @Nonnull
    @Override
    public Document parse(@Nonnull String xml) throws SAMLDocumentParserException {
        // The delegate chain runs first, so the document the XPath sees is already fully built by
        // earlier decorators.
        Document document = super.parse(xml);
        XPathWrapper wrapper =
            xPathWrapperCreator.create(document, new SAMLNamespaceContext());

        // Get the signed nodes to check
        NodeList nodeList;
        try {
            nodeList =
                wrapper.execute(xPathToSignedNode, XPathConstants.NODESET, NodeList.class);
        }
        catch (XPathExpressionException e) {
            throw new SAMLDocumentParserException("Unable to get the Signature Node", e);
        }

        // Ensure there is at least one signed node to verify
        int signedNodeCount = nodeList.getLength();
        // A document with no signed node is rejected instead of passing unverified.
        if (signedNodeCount < 1) {
            throw new SAMLDocumentParserException(
                String.format(
                    "Expected one or more signed nodes for xPath %s but got %d",
                    xPathToSignedNode,
                    signedNodeCount
                )
            );
        }

        // Ensure there is exactly one signed node if that is expected
        if (expectExactlyOneSignedNode && signedNodeCount != 1) {
            throw new SAMLDocumentParserException(
                String.format(
                    "Expected exactly one signed node for xPath %s but got %d",
                    xPathToSignedNode,
                    signedNodeCount
                )
            );
        }

        // Every selected node must pass; the first failure throws and the index i identifies it in
        // the message.
        for (int i = 0; i < nodeList.getLength(); i++) {
            Node signedNode = nodeList.item(i);
            validate(document, i, signedNode);
        }

        return document;
    }

    /**
     * Lets isSignatureValid try either certificates or keys through one method reference.
     */
    @FunctionalInterface
    private interface XMLSignatureVerifier<T> {
        /**
         * Verifies T's signature value.
         */
        boolean verify(@Nonnull T value) throws XMLSignatureException;
    }

    /**
     * Simple wrapper exposing only what we need and forming a common interface between
     * {@code checkSignatureValue(X509Certificate)} and {@code checkSignatureValue(Key)}.
     */
    public static class XMLSignatureWrapper {

        private final XMLSignature xmlSignature;

        public XMLSignatureWrapper(@Nonnull XMLSignature xmlSignature) {
            this.xmlSignature = xmlSignature;
        }

        boolean checkSignatureValue(@Nonnull X509Certificate x509Certificate) throws XMLSignatureException {
            return xmlSignature.checkSignatureValue(x509Certificate);
        }

        boolean checkSignatureValue(@Nonnull Key key) throws XMLSignatureException {
            return xmlSignature.checkSignatureValue(key);
        }
    }

    /**
     * Factory so the XMLSignature construction can be replaced; it may throw XMLSecurityException
     * for a malformed Signature element.
     */
    @FunctionalInterface
    public interface XMLSignatureWrapperCreator {
        @Nonnull
        XMLSignatureWrapper create(
            @Nonnull Element signatureElement, @Nonnull String baseUri, boolean secureValidation
        ) throws XMLSecurityException;
    }
}
