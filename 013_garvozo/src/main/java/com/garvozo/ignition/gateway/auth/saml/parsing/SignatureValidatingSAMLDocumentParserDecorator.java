/*
 * Parses through the delegate, selects the signed nodes with a configured XPath, and requires each
 * one to hold a Signature child that references that same node and is accepted by the trust lists.
 * parse checks the node count, then validate walks Signature, SignedInfo and Reference beneath
 * each node, matches the Reference URI through getElementById, and passes the signature to the
 * trust lists manager. The document must already have its ID attributes tagged, or the URI match
 * fails.
 */
package com.garvozo.ignition.gateway.auth.saml.parsing;

import com.google.common.collect.ImmutableList;
import com.garvozo.ignition.gateway.auth.saml.XPathWrapper;
import com.garvozo.ignition.gateway.auth.saml.namespace.SAMLNamespaceContext;
import com.garvozo.ignition.gateway.auth.saml.trust.SAMLTrustListsManager;
import com.garvozo.ignition.gateway.auth.saml.trust.XMLSignatureWrapper;

import java.util.Objects;
import java.util.stream.IntStream;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import org.apache.commons.lang3.StringUtils;
import org.apache.xml.security.Init;
import org.apache.xml.security.exceptions.XMLSecurityException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class will verify the signature of the document and only signatures with the appropriate trusted certificates
 * will be verified.
 */
public class SignatureValidatingSAMLDocumentParserDecorator extends SAMLDocumentParserDecorator {

    // We want to ignore line breaks when decoding
    static {
        // A JVM-wide system property, set before Init.init so it is in place when the XML security
        // library starts.
        System.setProperty("org.apache.xml.security.ignoreLineBreaks", "true");
        Init.init();
    }

    private final XPathWrapper.Creator xPathWrapperCreator;

    private final XMLSignatureWrapper.Creator xmlSignatureWrapperCreator;

    /**
     * Evaluated with SAMLNamespaceContext, so it may use any SAMLNameSpace prefix, as in
     * //saml:Assertion.
     */
    private final String xPathToSignedNode;

    /**
     * When false, one or more matching nodes are accepted and every one must pass validation.
     */
    private final boolean expectExactlyOneSignedNode;

    private final SAMLTrustListsManager trustListsManager;


    public SignatureValidatingSAMLDocumentParserDecorator(
        SAMLDocumentParser delegate,
        XPathWrapper.Creator xPathWrapperCreator,
        XMLSignatureWrapper.Creator xmlSignatureWrapperCreator,
        String xPathToSignedNode,
        boolean expectExactlyOneSignedNode,
        SAMLTrustListsManager trustListsManager
    ) {
        super(delegate);

        this.xPathWrapperCreator = Objects.requireNonNull(
            xPathWrapperCreator,
            "xPathWrapperCreator cannot be null"
        );

        this.xmlSignatureWrapperCreator = Objects.requireNonNull(
            xmlSignatureWrapperCreator,
            "xmlSignatureWrapperCreator cannot be null"
        );

        this.xPathToSignedNode = Objects.requireNonNull(
            xPathToSignedNode,
            "xPathToSignedNode cannot be null"
        );

        this.expectExactlyOneSignedNode = expectExactlyOneSignedNode;

        this.trustListsManager = Objects.requireNonNull(
            trustListsManager,
            "trustListsManager cannot be null"
        );
    }

    private Node getOnlyChild(
        int signedNodeIndex,
        Node parent,
        String childName
    ) throws SAMLDocumentParserException {
        final NodeList nodeList = parent.getChildNodes();
        // Looks only at direct children and compares local names, so the namespace is not checked;
        // text nodes and other nodes without a local name are skipped by the null-safe equals.
        final ImmutableList<Node> candidates = IntStream.range(0, nodeList.getLength())
            .mapToObj(nodeList::item)
            .filter(node -> StringUtils.equals(childName, node.getLocalName()))
            .collect(ImmutableList.toImmutableList());
        final int count = candidates.size();
        // Zero or several matches both fail, e.g. two Signature children of one signed node give
        // count 2.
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

    private void validate(
        Document document,
        int signedNodeIndex,
        Node signedNode
    ) throws SAMLDocumentParserException {
        // Signature, SignedInfo and Reference must each appear exactly once at their level, so a
        // signature with several references is rejected.
        final Node signatureNode = getOnlyChild(signedNodeIndex, signedNode, "Signature");

        final Node signedInfoNode = getOnlyChild(signedNodeIndex, signatureNode, "SignedInfo");

        final Node referenceNode = getOnlyChild(signedNodeIndex, signedInfoNode, "Reference");

        String referenceId = referenceNode.getAttributes().getNamedItem("URI").getTextContent();
        // Removes every '#', so a same-document reference such as #_abc123 becomes the ID _abc123.
        referenceId = StringUtils.replace(referenceId, "#", "");

        // Ties the signature to the node found by the XPath, so a signature over some other
        // element of the document fails here; getElementById sees only attributes tagged as IDs.
        if (signedNode.isSameNode(document.getElementById(referenceId)) == false) {
            throw new SAMLDocumentParserException(
                String.format("The XML Signature reference node is not the same node as the expected signed node %d for xPath %s", signedNodeIndex, xPathToSignedNode)
            );
        }
        // The pattern match binds the Element that the signature wrapper needs.
        if (!(signatureNode instanceof final Element sigElement)) {
            throw new SAMLDocumentParserException(
                String.format("Signature Node %d for xPath %s is not an Element", signedNodeIndex, xPathToSignedNode)
            );
        }
        final XMLSignatureWrapper xmlSignatureWrapper;
        try {
            xmlSignatureWrapper = xmlSignatureWrapperCreator.create(
                sigElement,
                "",
                true
            );

        } catch (XMLSecurityException e) {
            throw new SAMLDocumentParserException(
                String.format(
                    "Unable to create the XML Signature object for signed node %d and xPath %s",
                    signedNodeIndex,
                    xPathToSignedNode
                ),
                e
            );
        }

        // The trust lists manager decides validity; a false result rejects the whole document.
        if (trustListsManager.isSignatureValid(xmlSignatureWrapper) == false) {
            throw new SAMLDocumentParserException(
                String.format(
                    "Signature is invalid for each signing certificate and key for signed node %d and xPath %s",
                    signedNodeIndex,
                    xPathToSignedNode
                )
            );
        }
    }

    @Override
    public Document parse(String xml) throws SAMLDocumentParserException {
        final Document document = super.parse(xml);

        final XPathWrapper xPath = xPathWrapperCreator.create(
            document,
            new SAMLNamespaceContext()
        );

        final NodeList nodeList;
        try {
            // Any XPath error, including a malformed expression, aborts the parse.
            nodeList = xPath.execute(xPathToSignedNode, XPathConstants.NODESET, NodeList.class);

        } catch (XPathExpressionException e) {
            throw new SAMLDocumentParserException("Unable to get the Signature Node", e);
        }

        final int signedNodeCount = nodeList.getLength();
        // With no matching node there is nothing to verify, so the document is rejected rather
        // than passed through.
        if (signedNodeCount < 1) {
            throw new SAMLDocumentParserException(
                String.format(
                    "Expected one or more signed nodes for xPath %s but got %d",
                    xPathToSignedNode,
                    signedNodeCount
                )
            );
        }
        if (expectExactlyOneSignedNode && signedNodeCount != 1) {
            throw new SAMLDocumentParserException(
                String.format(
                    "Expected exactly one signed node for xPath %s but got %d",
                    xPathToSignedNode,
                    signedNodeCount
                )
            );
        }
        // Stops at the first node that fails, so the document is returned only when every signed
        // node verifies.
        for (int signedNodeIndex = 0 ; signedNodeIndex < nodeList.getLength() ; signedNodeIndex++) {

            final Node signedNode = nodeList.item(signedNodeIndex);

            validate(document, signedNodeIndex, signedNode);
        }

        return document;
    }

}
